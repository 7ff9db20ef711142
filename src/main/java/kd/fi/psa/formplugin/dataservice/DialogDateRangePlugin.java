/*
 * Shows a modal dialog where the user picks a start date and an end date, and hands the range back
 * to the calling form. A caller invokes openBy, which passes an optional "predata" string and
 * registers a close callback under the caller's actionId. When the form opens, afterCreateNewData
 * parses that string with FAFDateRange to prefill the two date fields. Clicking btnok builds a new
 * FAFDateRange from the fields, returns it to the parent and closes the dialog, so the parent
 * receives it through the callback for that actionId.
 */
package kd.fi.psa.formplugin.dataservice;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;

/**
 * 日期范围选择
 *
 */
public class DialogDateRangePlugin extends AbstractFormPlugin {

    /**
     * 日期范围弹窗表单标识
     */
    private static final String FORMID                  = "psa_fasdialogdaterange";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String predata = (String) this.getView().getFormShowParameter().getCustomParam("predata");
        // Only a non-empty predata is parsed; null or empty leaves both dates unset.
        if (StringUtils.isNotEmpty(predata)){
            // 默认值解析
            FAFDateRange dateRange = new FAFDateRange(predata);
            this.getModel().setValue("startdate", dateRange.getStartDate());
            this.getModel().setValue("enddate", dateRange.getEndDate());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            returnText();
        }
    }
    private void returnText(){

        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");

        FAFDateRange dateRange = new FAFDateRange(startdate, enddate);

        // The range is handed over before close so that the callback registered in openBy receives
        // it.
        this.getView().returnDataToParent(dateRange);
        this.getView().close();

    }

    public static void openBy(AbstractFormPlugin plugin, String predata, String actionId){

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.setCaption(ResManager.loadKDString("日期范围", "FAFDialogDateRangePlugin_0", "fi-psa-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("predata", predata);
        // The parent tells this dialog's result apart from others by the actionId given here.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

}
