package kd.fi.psa.business.base.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * 汇总数据到其明细的追溯
 */
public class ModelDataTracer {

    private final ModelBusinessDynamic model;

    private ModelDataTracer(ModelBusinessDynamic model) {
        this.model = model;
    }

    public static ModelDataTracer create(Long modelId) {
        return new ModelDataTracer(ModelBusinessDynamic.create(modelId));
    }

    public static ModelDataTracer create(DynamicObject model) {
        return new ModelDataTracer(ModelBusinessDynamic.create(model));
    }

    /**
     * 汇总表中的行；selectFields 为空时取全部字段
     */
    public DynamicObject querySummaryData(Long summaryId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(summaryId, model.getTableNumber());
    }

    /**
     * 汇总行的明细行 id
     */
    public Object[] queryDetailIdsBySummaryData(DynamicObject summary) {
        return QueryServiceHelper.queryPrimaryKeys(model.getTableNumber_d(),
            new QFilter("summaryid", "=", summary.getPkValue()).toArray(), null, -1).toArray();
    }
}
