/*
 * Shows a modal dialog for choosing a match variable and returns the chosen "systemvariable" value
 * to the caller as a plain String, not a DTO. openBy sets the form, the modal style, an optional
 * "predata" string and a close callback keyed by actionId. afterCreateNewData prefills the field
 * from predata, and btnok reads the field, returns it to the parent and closes the view.
 */
package kd.fi.psa.formplugin.dataservice;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DialogMatchVariablePlugin extends AbstractFormPlugin {

    private static final Log            logger                  = LogFactory.getLog(DialogMatchVariablePlugin.class);
    /**
     * 匹配变量弹窗表单标识
     */
    private static final String FORMID                  = "psa_fasdialogmvariable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String predata = (String) this.getView().getFormShowParameter().getCustomParam("predata");
        // A null or empty predata skips prefilling entirely.
        if (StringUtils.isNotEmpty(predata)){
            // 默认值解析
            try{
                // Only the first comma-separated segment is used, so "a,b" prefills "a". Any
                // exception while setting the value is logged as a warning, so the dialog still
                // opens.
                String[] _daterange = predata.split(",");
                this.getModel().setValue("systemvariable", _daterange[0]);
            }catch (Exception ex){
                logger.warn("参数解析错误：" + predata, ex);
            }
        }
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

        String systemvariable = (String) getModel().getValue("systemvariable");
        // Returning before close lets the parent's close callback for the given actionId read the
        // value.
        this.getView().returnDataToParent(systemvariable);
        this.getView().close();

    }

    public static void openBy(AbstractFormPlugin plugin, String predata, String actionId){

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.setCaption(ResManager.loadKDString("匹配变量", "FAFDialogMatchVariablePlugin_0", "fi-psa-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("predata", predata);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

}
