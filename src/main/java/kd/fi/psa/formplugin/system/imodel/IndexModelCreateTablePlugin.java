/*
 * Runs a modal dialog that collects a business table number and name for an index model, then
 * creates and saves that table. openBy opens the dialog from a parent plugin, passing the model id
 * and a suggested number and name as custom parameters. afterCreateNewData copies those parameters
 * into the fields and borrows the field captions from the parent index model form. It also runs
 * the checks early so tips show at once. Clicking btnok checks the fields again, builds the table
 * on the loaded model, and returns "success" to the parent.
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 *  指标模型 创建业务表 插件
 */
public class IndexModelCreateTablePlugin extends AbstractFormPlugin {

    /**
     * The same key is both the form id opened and the close callback action id, so the parent can
     * match this dialog's return by that key.
     */
    public static final String closecallback = "psa_indexmodelcreatetable";
    private static final Log logger = LogFactory.getLog(IndexModelCreateTablePlugin.class);

    /**
     * modelPkId must be a decimal long string, because createTable parses it with Long.parseLong.
     */
    public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, Object tablename){
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(closecallback);
        fsp.setCustomParam("modelid", modelPkId);
        fsp.setCustomParam("tablenumber", tablenumber);
        fsp.setCustomParam("tablename", tablename);
        // The callback targets the calling plugin, so its close callback receives what this dialog
        // returns.
        fsp.setCloseCallBack(new CloseCallBack(plugin, closecallback));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();

        // Prefills from the opener's parameters; the user may still edit both fields before
        // confirming.
        getModel().setValue("number", fsp.getCustomParam("tablenumber"));
        getModel().setValue("name", fsp.getCustomParam("tablename"));

        // 更换表编码 表名称 标题
        this.changeTextCaption();

        // 信息有效性校验并提示
        this.valid();
    }

    private void changeTextCaption() {

        try {
            // Captions change only when the parent is the psa_indexmodel form; otherwise the
            // fields keep their default captions.
            if (this.getView().getParentView() == null) {
                return;
            }
            if (this.getView().getParentView().getFormShowParameter() == null) {
                return;
            }
            if (!"psa_indexmodel".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
                return;
            }
            // Both views' controls are cast to TextEdit; any failure here, including a missing
            // control, is logged and swallowed so the dialog still opens.
            TextEdit parentTbNumber = (TextEdit) this.getView().getParentView().getControl("tablenumberview");
            TextEdit parentTbName = (TextEdit) this.getView().getParentView().getControl("tablenameview");

            TextEdit control = (TextEdit) this.getView().getControl("number");
            control.setCaption(parentTbNumber.getDisplayName());

            TextEdit name = (TextEdit) this.getView().getControl("name");
            name.setCaption(parentTbName.getDisplayName());
        } catch (Exception e) {
            logger.error("[changeTextCaption] error!", e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            // 创建并关闭
            createTable();
        }
    }

    /**
     * Stops at the first failing rule and shows one tip for it; an empty number gets the
     * character-rule tip.
     */
    private boolean valid() {
        String number = (String) getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编号只能包含小写字母、数字和下划线，且字符数小于等于15，请重新输入。", "FAFIndexModelCreateTablePlugin_1", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        // A 16-character number fails here before the character check runs.
        if (number.length() > 15) {
            this.getView().showTipNotification(ResManager.loadKDString("编号长度超过15个字符，请手动修改。", "FAFIndexModelCreateTablePlugin_0", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        // "sales_01" passes, while "Sales" fails on the uppercase S; the empty match is already
        // excluded above.
        if (!number.matches("[0-9a-z_]*")) {
            this.getView().showTipNotification(ResManager.loadKDString("编号只能包含小写字母、数字和下划线，且字符数小于等于15，请重新输入。", "FAFIndexModelCreateTablePlugin_1", "fi-psa-formplugin", new Object[0]));
            return false;
        }

        String name = (String) getModel().getValue("name");
        // An empty name or one longer than 19 characters fails; exactly 19 is accepted.
        if (StringUtils.isEmpty(name) || name.length() > 19) {
            this.getView().showTipNotification(ResManager.loadKDString("表名称长度需要小于19，请重新输入。", "FAFIndexModelCreateTablePlugin_2", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void createTable() {
        // Checks again because the user may have edited the fields after the tips shown on open.
        if (!this.valid()) {
            return;
        }
        try {

            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
            // A null or non-numeric modelid throws here; the catch below reports it and leaves the
            // dialog open.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(modelId)), "psa_indexmodel");
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(dynamicObject);


            dynamic.setTableNumber((String) this.getModel().getValue("number"));
            dynamic.setTableName((String) this.getModel().getValue("name"));
            // The number and name must be set before createTable, and saveChange runs only after
            // the table is created.
            dynamic.createTable();

            dynamic.saveChange();

            // 回传
            this.getView().returnDataToParent("success");
            this.getView().close();
        } catch (Exception ex) {
            logger.error("[faf][plugin] createtable", ex);
            this.getView().showErrorNotification(FAFUtils.getExceptionTipMessage(ex));
        }
    }
}
