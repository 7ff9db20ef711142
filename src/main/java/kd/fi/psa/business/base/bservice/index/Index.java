/*
 * Common base for basic and composite indexes over a psa_fasindex record. Subclasses decide
 * dimensions, organization and period; this class derives the dimension key set, the system key
 * and the display scale from the record and those results.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * 指标（psa_fasindex）：基础指标 EIndex 从模型取数，复合指标 CIndex 按公式由其他指标算得
 */
public abstract class Index extends BusinessDynamic {

    protected Index(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * 指标可按之分析的维度
     */
    public abstract List<Dimension> getDimensions();

    public abstract Dimension getOrg();

    public abstract Dimension getPeriod();

    /**
     * 维度主键（可修改的新集合）
     */
    public Set<Long> getDimensionPks() {
        Set<Long> pks = new LinkedHashSet<>();
        for (Dimension dimension : getDimensions()) {
            // Keys are cast to Long, so dimensions must have Long primary keys; the linked set
            // keeps order and drops repeats.
            pks.add((Long) dimension.getPkValue());
        }
        return pks;
    }

    public Long getSystemPk() {
        DynamicObject system = dynamic.getDynamicObject("system");
        // Null when the index has no system.
        return system == null ? null : (Long) system.getPkValue();
    }

    /**
     * 精度，未设时为 2
     */
    public int getScale() {
        Object precision = dynamic.get("precision");
        // Values outside 0 to 10 also fall back: 4 gives 4, 12 gives 2, -1 gives 2.
        return precision == null || ((Number) precision).intValue() < 0 || ((Number) precision).intValue() > 10 ? 2 : ((Number) precision).intValue();
    }
}
