/*
 * Traces an analysis model's summary rows back to the data behind them. Each instance is bound to
 * one model through the create factories, and the model supplies the summary table, the detail
 * table and the dimension fields used to match rows. buildSummaryDimQFilter turns summary rows
 * into a filter on their dimension values, while queryDetailIdsBySummaryData follows the summaryid
 * link to the detail rows.
 */
package kd.fi.psa.business.base.dataquery;

import java.util.List;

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
     * 与这些汇总行维度取值相同的数据：每行各维度相等，行间为或；没有汇总行时为 null
     */
    public QFilter[] buildSummaryDimQFilter(List<Long> summaryIds) {
        QFilter result = null;
        for (DynamicObject summary : BusinessDataServiceHelper.load(model.getTableNumber(), "", new QFilter("id", "in", summaryIds).toArray())) {
            QFilter same = null;
            for (String dimension : model.getDimensionNecessity().keySet()) {
                Object value = summary.get(dimension);
                // Base data values are compared by their primary key.
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                // Null values use is null, since an equality test against null would match
                // nothing.
                QFilter equal = value == null ? new QFilter(dimension, "is null", null) : new QFilter(dimension, "=", value);
                same = same == null ? equal : same.and(equal);
            }
            result = result == null ? same : result.or(same);
        }
        // E.g. two summary rows give (a = 1 and b = 2) or (a = 3 and b is null).
        return result == null ? null : result.toArray();
    }

    /**
     * 汇总行的明细行 id
     */
    public Object[] queryDetailIdsBySummaryData(DynamicObject summary) {
        // Detail rows point at their summary through summaryid in the model's detail table.
        return QueryServiceHelper.queryPrimaryKeys(model.getTableNumber_d(),
            new QFilter("summaryid", "=", summary.getPkValue()).toArray(), null, -1).toArray();
    }
}
