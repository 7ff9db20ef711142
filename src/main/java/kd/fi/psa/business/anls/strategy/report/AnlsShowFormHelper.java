/*
 * Opens reports in a new main tab from an analysis board and turns an index's stored filter JSON
 * into a QFilter. showForm and showReport both build a ReportShowParameter with the given query
 * parameters; showForm also copies custom parameters into the show parameter and the query
 * parameter, while showReport opens in link-query mode. buildFilterCondition writes its filter
 * into the caller's result map under qFilter.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;

/**
 * 从分析看板打开报表
 */
public class AnlsShowFormHelper {

    /**
     * 在新页签打开报表，带自定义参数与查询参数
     */
    public static void showForm(String formId, Map<String, Object> customParams, ReportQueryParam param, IFormView view) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getCustomParams().putAll(customParams);
        // The same custom parameters go into the query parameter too, so the report's query code
        // sees them without reading the show parameter; customParams must not be null.
        param.getCustomParam().putAll(customParams);
        parameter.setQueryParam(param);
        view.showForm(parameter);
    }

    /**
     * 在新页签以联查方式打开报表
     */
    public static void showReport(String formId, ReportQueryParam param, IFormView view) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setQueryParam(param);
        // Link-query mode, unlike showForm, which passes no custom parameters.
        parameter.setLinkQuery(true);
        view.showForm(parameter);
    }

    /**
     * 指标的维度条件（过滤条件 JSON）转为分析模型数据的过滤，放入 result 的 qFilter；没有条件时不放
     */
    public static void buildFilterCondition(Map<String, Object> result, String dimensionConditionTag, Object modelId) {
        // modelId is only checked for null here; a blank tag or null modelId leaves result
        // untouched.
        if (StringUtils.isBlank(dimensionConditionTag) || modelId == null) {
            return;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(dimensionConditionTag, FilterCondition.class);
        QFilter qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            // The compare type id is mapped to its SQL-like operator through CompareTypeEnum.
            String op = CompareTypeEnum.getById(row.getCompareType()).getOperator();
            java.util.List<Object> values = new java.util.ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            // Operators ending in "in" take the whole value list; any other takes the first value,
            // or null when the row has none.
            QFilter f = new QFilter(row.getFieldName(), op, op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0));
            // Rows are joined left to right and the first row's logic is ignored: rows A, B with
            // logic "1", and C with logic "0" give ((A or B) and C).
            qFilter = qFilter == null ? f : "1".equals(row.getLogic()) ? qFilter.or(f) : qFilter.and(f);
        }
        if (qFilter != null) {
            result.put("qFilter", qFilter);
        }
    }
}
