/*
 * Wraps a measure record and answers whether it is a calculated measure, judged by its measuretype
 * code.
 */
package kd.fi.psa.business.base.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.MeasureTypeEnum;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * 分析体系的度量（psa_measure）
 */
public class Measure extends BusinessDynamic {

    public Measure(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * 计算度量
     */
    public boolean isCalc() {
        // Compared by identity, so only a code that getEnum resolves to CALCULATION gives true.
        return MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(dynamic.getString("measuretype"));
    }
}
