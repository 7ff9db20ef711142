/* Stand-in for the host platform: the filter panel of a report; search runs the query. */
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.control.Control;
import kd.bos.report.IReportView;

public class ReportFilter extends Control {
    private String title;
    private IDataModel model;
    private Object reportFilterFieldConfig;
    private List<String> defaultHiddenFields = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();

    public void search() {
        ((IReportView) view).refresh();
    }

    /** Loads a saved filter scheme into the filter fields. */
    public void loadQuerySchemeData(DynamicObject scheme, FilterInfo filterInfo) {
        for (kd.bos.entity.report.FilterItemInfo item : filterInfo.getFilterItems()) {
            view.getModel().setValue(item.getPropName(), item.getValue());
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public IDataModel getModel() {
        return model == null ? view.getModel() : model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public Object getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public void setReportFilterFieldConfig(Object reportFilterFieldConfig) {
        this.reportFilterFieldConfig = reportFilterFieldConfig;
    }

    public List<String> getDefaultHiddenFields() {
        return defaultHiddenFields;
    }

    public void setDefaultHiddenFields(List<String> defaultHiddenFields) {
        this.defaultHiddenFields = defaultHiddenFields;
    }

    public List<Object> getItems() {
        return items;
    }
}
