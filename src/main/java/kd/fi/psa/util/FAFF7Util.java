/*
 * Opens platform forms with preset parameters and a close callback. An instance holds a plugin, a
 * title, an action id and a parameter object. open(f7Number) writes these into one
 * FormShowParameter kept in the instance and shows it modally from the plugin's view. Because of
 * that, setCustomParam calls must come before open, and their values carry into later open calls
 * on the same instance. The static showBusinessExecute separately opens psa_businessexecute in a
 * new main tab, passing five ids as custom parameters.
 */
package kd.fi.psa.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFF7Util {
    public FAFF7Util() {
    }

    public FAFF7Util(AbstractFormPlugin abstractFormPlugin, String title, String actionId, Object paramObject) {
        this.title = title;
        this.paramObject = paramObject;
        this.actionId = actionId;
        this.abstractFormPlugin = abstractFormPlugin;
    }

    String title;

    Object paramObject;

    String actionId;

    AbstractFormPlugin abstractFormPlugin;

    /**
     * A single parameter object is reused by every open and setCustomParam call, so its settings
     * accumulate.
     */
    FormShowParameter formShowParameter = new FormShowParameter();

    /**
     * Key under which open stores paramObject as a custom parameter.
     */
    public static final String PARAM = "F7PARAM";

    public static void showBusinessExecute(IFormView view, Object analysisSystemId, Object analysisModelId, Object orgId, Object businessPlanId, Object businessRuleId,AbstractFormPlugin that) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("psa_businessexecute");
        parameter.setCustomParam("analysis_system",analysisSystemId);
        parameter.setCustomParam("analysis_model",analysisModelId);
        parameter.setCustomParam("org_field",orgId);
        parameter.setCustomParam("business_plan",businessPlanId);
        parameter.setCustomParam("business_rule",businessRuleId);
        // The callback always targets that plugin with action id "closeCallbackExecute", while the
        // form itself is shown from view.
        parameter.setCloseCallBack(new CloseCallBack(that,"closeCallbackExecute"));
        view.showForm(parameter);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getParamObject() {
        return paramObject;
    }

    public void setParamObject(Object paramObject) {
        this.paramObject = paramObject;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public AbstractFormPlugin getAbstractFormPlugin() {
        return abstractFormPlugin;
    }

    public void setAbstractFormPlugin(AbstractFormPlugin abstractFormPlugin) {
        this.abstractFormPlugin = abstractFormPlugin;
    }

    public void open(String f7Number) {
        formShowParameter.setFormId(f7Number);
        String title = getTitle();
        if (StringUtils.isNotBlank(title)) {
            // Formatting with "%s" leaves the title unchanged; a blank title leaves any earlier
            // caption in place.
            formShowParameter.setCaption(String.format("%s", title));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(PARAM, getParamObject());
        // The plugin must be set, by constructor or setter, before open, because it supplies both
        // the callback target and the view.
        CloseCallBack closeCallBack = new CloseCallBack(getAbstractFormPlugin(), getActionId());
        formShowParameter.setCloseCallBack(closeCallBack);
        getAbstractFormPlugin().getView().showForm(formShowParameter);
    }


    public void setCustomParam(String key, Object value) {
        formShowParameter.setCustomParam(key, value);
    }

}
