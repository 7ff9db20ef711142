/*
 * Defines the calls a general-report plugin makes on a type's strategy: filter defaults, query
 * checks, the query, row processing, tree display and hyperlink handling. ContractDataStrategy is
 * the one implementation here.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;

/**
 * 通用分析报表（psa_general_report）的取数策略：一种公共分析类型一个
 */
public interface IDataStrategy {
    /** 可联查的列 */
    Set<String> getHyperLinkKey();

    /** 显示的列：有键即显示，值为新标题（null 保留原标题） */
    Map<String, LocaleString> getColumns();

    /**
     * Called for a click on a column returned by getHyperLinkKey.
     */
    void hyperLinkClick(HyperLinkClickEvent event, IDataModel model, IFormView view);

    /** 由打开参数给过滤字段赋值：字段 → 值 */
    Map<String, Object> getFilterControlMap(ReportShowParameter param);

    /**
     * Post-processing of fetched rows, changed in place.
     */
    void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam, IDataModel model);

    void setTreeReportList(TreeReportListEvent event);

    /** 查询前：须在自定义参数中放入 type，取数插件据此选策略 */
    void beforeQuery(ReportQueryParam queryParam, IDataModel model);

    /**
     * False when required filters are missing, so query can rely on them.
     */
    boolean verifyQuery(ReportQueryParam queryParam);

    /**
     * Returns the report data set; runs after beforeQuery has filled the custom parameters.
     */
    DataSet query(ReportQueryParam queryParam, Object selectedObj);
}
