/* Stand-in for the host platform: the base of report form plug-ins, with the report's events. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** The grid's columns, after the data plug-in made them. */
    public void afterCreateColumn(kd.bos.report.events.CreateColumnEvent event) {
    }

    /** Before a cell of the report grid is shown. */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent event) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** The rows of the report grid as they are shown. */
    public void processRowData(String gridPK, kd.bos.dataentity.entity.DynamicObjectCollection rowDataCol, ReportQueryParam queryParam) {
    }

    public void setTreeReportList(kd.bos.report.events.TreeReportListEvent event) {
    }
}
