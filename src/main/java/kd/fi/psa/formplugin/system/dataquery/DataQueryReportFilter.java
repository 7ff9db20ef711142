/*
 * Wraps an existing report filter into one that checks, before a query runs, that the selected
 * analysis model already has a data table. create copies the source filter's settings and items
 * into a new instance. loadQuerySchemeData moves a lone single period into the multi-period
 * collection before the base class loads the scheme. search validates first, then delegates, and
 * rewraps any failure.
 */
package kd.fi.psa.formplugin.system.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.report.filter.ReportFilter;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.common.base.exception.ReportQueryException;

/**
 * 数据查询报表过滤器：查询前校验分析模型是否已建表。
 */
public class DataQueryReportFilter extends ReportFilter {

    /**
     * The new instance gets its own item list, but the item objects added to it are the source
     * filter's own.
     */
    public static DataQueryReportFilter create(ReportFilter reportFilter) {
        DataQueryReportFilter instance = new DataQueryReportFilter();

        instance.setKey(reportFilter.getKey());
        instance.setTitle(reportFilter.getTitle());
        instance.setView(reportFilter.getView());
        instance.setModel(reportFilter.getModel());
        instance.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
        instance.setDefaultHiddenFields(reportFilter.getDefaultHiddenFields());

        instance.getItems().addAll(reportFilter.getItems());

        return instance;
    }

    @Override
    public void loadQuerySchemeData(DynamicObject scheme, FilterInfo filterInfo) {
        DynamicObjectCollection periodList = scheme.getDynamicObjectCollection("mulbdperiod");
        DynamicObject periodObj = scheme.getDynamicObject("bdperiod");
        // A scheme with a single period and an empty multi-period list gets that period added as
        // one multi-period row.
        boolean isSinglePeriod = null != periodObj && periodList.isEmpty();
        if (isSinglePeriod) {
            DynamicObject row = periodList.addNew();
            // Both the object and its id are set so the row is complete.
            row.set("fbasedataid", periodObj);
            row.set("fbasedataid_id", periodObj.get("id"));
        }
        // Runs after the fill so the added row is part of the loaded scheme.
        super.loadQuerySchemeData(scheme, filterInfo);
    }

    @Override
    public void search() {
        try {
            // On a failed check the tip has already been shown, so the search just stops.
            if (!validateModelTable())
                return;
            super.search();
        } catch (Throwable t) {
            // 元数据不存在时，提示模型已变更或页面缓存失效
            if (t instanceof KDException) {
                KDException kdException = (KDException) t;
                // The message is matched against the localized resource text.
                if (kdException.getMessage() != null && kdException.getMessage().contains(ResManager.loadKDString("元数据不存在", "IBADataQueryReportFilter_0", "fi-psa-formplugin", new Object[0]))) {
                    throw new KDBizException(ResManager.loadKDString("分析模型已变更或者页面缓存失效，请切换模型后重新选择或者请刷新页面或者点击重置按钮。", "IBADataQueryReportFilter_1", "fi-psa-formplugin", new Object[0]));
                }
            }
            // Every other throwable, including errors, is wrapped in a ReportQueryException.
            throw new ReportQueryException(t);
        }
    }

    private boolean validateModelTable() {
        DynamicObject anaModel = (DynamicObject) this.getView().getModel().getValue("anamodel");
        // With no model selected the check passes and the search goes ahead.
        if (anaModel != null && !ModelTableHelper.isTableCreated(anaModel.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "IBADataQueryReportFilter_2", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
