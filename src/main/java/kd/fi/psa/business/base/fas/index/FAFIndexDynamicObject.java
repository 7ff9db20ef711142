/*
 * Checks an indicator's configuration before calculation and hands out FAFIndex objects for it.
 * create loads the indicator through BusinessDynamicFactory and applies one set of checks to base
 * indicators and another to composite ones; getRoot then wraps the checked indicator.
 */
package kd.fi.psa.business.base.fas.index;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;

/**
 * 可计算的指标：创建时校验其配置
 */
public class FAFIndexDynamicObject {

    private final Index index;

    /**
     * Private, so instances exist only through create.
     */
    private FAFIndexDynamicObject(Index index) {
        this.index = index;
    }

    /**
     * 基础指标须有已建数据表的模型与度量（计数除外）；复合指标须有可解析的公式。不满足时抛出 KDBizException。
     */
    public static FAFIndexDynamicObject create(Object pk) {
        if (pk == null) {
            throw new KDBizException("请先选择“指标”。");
        }
        Index index = BusinessDynamicFactory.createIndex(pk);
        // Any indicator that is not an EIndex is handled as a composite and cast to CIndex.
        if (index instanceof EIndex) {
            IndexSourceModel model = ((EIndex) index).getModel();
            // validToUse is called only when the model is a ModelBusinessDynamic.
            if (model instanceof ModelBusinessDynamic) {
                ((ModelBusinessDynamic) model).validToUse();
            }
            // The aggregate is required for every base indicator, count included.
            String aggregate = index.getDynamic().getString("aggregate");
            if (StringUtils.isBlank(aggregate)) {
                throw new KDBizException(String.format("指标“%s”未设置聚合方式。", index.getName()));
            }
        } else {
            // Checks the formula text is not blank, then builds the base expression only so that
            // any exception from it is raised here rather than during calculation.
            if (StringUtils.isBlank(index.getDynamic().getString("indexformula"))) {
                throw new KDBizException(String.format("指标“%s”未设置计算公式。", index.getName()));
            }
            ((CIndex) index).getBaseExpression();
        }
        return new FAFIndexDynamicObject(index);
    }

    /**
     * Each call returns a new FAFIndex with default parameters, so settings made on one are not
     * shared with another.
     */
    public FAFIndex getRoot() {
        return new FAFIndex(index);
    }
}
