/* Stand-in for the host platform: a report page. Its filter fields form the query's filter; refresh
 * (the filter panel's search) asks the report plug-ins to verify the query, then runs the report's data
 * plug-in named in the design ("dataPlugin") when it is in the build. */
package host;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends View implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter showParameter, Meta.Form design, View parent) {
        super(showParameter, design, parent);
    }

    @Override
    protected void loadData() {
        super.loadData();
        DynamicObject scheme = model.getDataEntity();
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterSetModelValue(scheme);
            }
        });
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The query of the filter fields' values, with a linked query's custom filters and parameters. */
    private ReportQueryParam buildQueryParam() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                param.getFilter().addFilterItem(p.getName(), data.get(p.getName()));
            }
        }
        if (showParameter instanceof ReportShowParameter && ((ReportShowParameter) showParameter).getReportQueryParam() != null) {
            param.getCustomParam().putAll(((ReportShowParameter) showParameter).getReportQueryParam().getCustomParam());
        }
        param.getFilter().getTableHeadFilterItems().addAll(queryParam.getFilter().getTableHeadFilterItems());
        return param;
    }

    @Override
    public void refresh() {
        ReportQueryParam param = buildQueryParam();
        boolean[] valid = {true};
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin && valid[0]) {
                valid[0] = ((AbstractReportFormPlugin) p).verifyQuery(param);
            }
        });
        if (!valid[0]) {
            Runtime.print("  query refused");
            return;
        }
        queryParam = param;
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        String dataPlugin = design.raw.getString("dataPlugin");
        try {
            Class.forName(dataPlugin == null ? "" : dataPlugin);
            Runtime.print("  query " + getFormId() + " verified");
        } catch (ClassNotFoundException e) {
            Runtime.print("  query " + getFormId() + " verified; its data plug-in " + dataPlugin + " is not in the build yet");
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        });
    }

    @Override
    public void updateView() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }
}
