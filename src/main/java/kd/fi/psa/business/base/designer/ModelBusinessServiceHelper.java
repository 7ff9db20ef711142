/*
 * Static queries over analysis models: a filter for models that have a data table, the model
 * owning a given table, detail table or view, and the period covering today or the latest one
 * before it.
 */
package kd.fi.psa.business.base.designer;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分析模型的查询
 */
public class ModelBusinessServiceHelper {

    /**
     * 已创建数据表的模型，systemId 非空时限于该分析体系
     */
    public static QFilter getAllModelQFilter(Object systemId) {
        // A model without a table number is treated as having no data table.
        QFilter filter = new QFilter("tablenumber", "!=", QEmptyValue.value);
        // Null or "0" means no system restriction.
        if (systemId != null && !"0".equals(String.valueOf(systemId))) {
            filter.and("analysis_system", "=", systemId);
        }
        return filter;
    }

    /**
     * 模型数据表（汇总表、明细表或视图）所属的分析模型
     */
    public static Long queryModelIdByFormId(String formId) {
        // A detail table id ends in "_d", so "psa_x_d" maps to summary table "psa_x". The original
        // id is also tried against the view number.
        String summary = formId.endsWith("_d") ? formId.substring(0, formId.length() - 2) : formId;
        QFilter filter = new QFilter("tablenumber", "=", summary).or("tablenumberview", "=", formId);
        DynamicObject model = QueryServiceHelper.queryOne("psa_analysismodel", "id", filter.toArray());
        return model == null ? null : model.getLong("id");
    }

    /**
     * 当前日期所在的期间，没有时取之前最近的期间
     */
    public static Object getNowPrePeriodId(String periodEntity, QFilter typeFilter) {
        // bd_period keeps its start in begindate; other period entities use startdate.
        String beginField = "bd_period".equals(periodEntity) ? "begindate" : "startdate";
        // Periods starting no later than now are sorted by start date descending and only the
        // first is taken. No such period gives null.
        List<DynamicObject> periods = QueryServiceHelper.query(periodEntity, "id," + beginField,
            new QFilter[]{typeFilter, new QFilter(beginField, "<=", new Date())}, beginField + " desc", 1);
        return periods.isEmpty() ? null : periods.get(0).get("id");
    }
}
