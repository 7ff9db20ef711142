/*
 * Handles the droptable and createtable operations on an index model form. For droptable, valid()
 * first requires a saved, unchanged model. Unless the request carries the MessageCallBackType
 * marker, the business wrapper then decides whether to refuse and which tip to show. A
 * confirmation dialog follows, using the callback id dispatchDroptable, which matches the public
 * method that deletes the table and refreshes. For createtable, the request is refused once
 * tablenumber is set; otherwise the create-table form opens, and closedCallBack refreshes when
 * that form returns "success".
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.Objects;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.absplugin.AbstractTaskCallBackPlugin;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

/**
 * 指标模型数据表操作
 */
public class IndexModelOperationPlugin extends AbstractTaskCallBackPlugin {

    private static final Log logger = LogFactory.getLog(IndexModelOperationPlugin.class);

    /**
     * Callback id given to the droptable confirmation dialog; it has the same text as the
     * dispatchDroptable() method name.
     */
    public static final String DISPATCH_DROPTABLE = "dispatchDroptable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("droptable".equals(operate.getOperateKey())) {
            // Refused when the model is unsaved or has unsaved edits; valid() has already shown
            // the tip.
            if (!valid()) {
                args.setCancel(true);
                return;
            }
            // Generic tip, replaced below when the model already holds data.
            String tips = ResManager.loadKDString("请确认是否删除？", "FAFIndexModelOperationPlugin_0", "fi-psa-formplugin", new Object[]{});
            if (!"MessageCallBackType".equals(operate.getParameter().get("sourceName"))) {
                try {
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    // The wrapper can veto the drop, which cancels without showing a dialog from
                    // this method.
                    if (dynamic.cancelDeleteTable()) {
                        args.setCancel(true);
                        return;
                    }
                    if (dynamic.exsitData()) {
                        // The ishasright variable is removed only on the existing-data path.
                        operate.getOption().removeVariable("ishasright");
                        tips = ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？", "FAFIndexModelOperationPlugin_1", "fi-psa-formplugin", new Object[]{});
                    }
                } catch (Exception ex) {
                    // Any wrapper failure cancels, logs and shows the exception message; the
                    // cancel flag then suppresses the dialog below.
                    args.setCancel(true);
                    logger.error("[faf]plugin,droptable", ex);
                    getView().showErrorNotification(ex.getMessage());
                }
            }
            // Also reached when sourceName carries the marker, so such a request gets the generic
            // tip. The operation itself is not cancelled when the dialog is shown.
            if (!args.isCancel()) {
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(DISPATCH_DROPTABLE, this));
            }
        } else if ("createtable".equals(operate.getOperateKey())) {
            // A non-blank tablenumber means a table already exists for this model.
            if (StringUtils.isNotBlank(getModel().getValue("tablenumber"))) {
                getView().showTipNotification("数据表已创建。");
                args.setCancel(true);
                return;
            }
            // If valid() fails inside showCreateTable, only a tip is shown and the operation is
            // not cancelled.
            showCreateTable();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // Results of the droptabletaskcallback action are handed to the inherited taskCallBack.
        if (StringUtils.equals(key, "droptabletaskcallback")) {
            taskCallBack(e);
        } else if (StringUtils.equals(key, "psa_indexmodelcreatetable") && Objects.equals("success", e.getReturnData())) {
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(String.format(ResManager.loadKDString("数据表“%s”创建成功。", "FAFIndexModelOperationPlugin_2", "fi-psa-formplugin", new Object[0]), getModel().getValue("tablename")));
        }
    }

    private boolean valid() {
        // The id is unboxed for the comparison, so the field must hold a Long; an id of 0 means
        // the model was never saved.
        Long id = (Long) getModel().getValue("id");
        if (id == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先保存指标模型。", "FAFIndexModelOperationPlugin_3", "fi-psa-formplugin", new Object[]{}));
            return false;
        }
        if (getModel().getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存指标模型。", "FAFIndexModelOperationPlugin_4", "fi-psa-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    private void showCreateTable() {
        if (!valid()) {
            return;
        }
        // The model's id, number and Chinese (zh_CN) name become the key, table number and table
        // name passed to the create-table form.
        String modelPkId = String.valueOf(getModel().getValue("id"));
        String tablenumber = (String) getModel().getValue("number");
        String tablename = ((OrmLocaleValue) getModel().getValue("name")).get("zh_CN");
        IndexModelCreateTablePlugin.openBy(this, modelPkId, tablenumber, tablename);
    }

    public void dispatchDroptable() {
        try {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
            dynamic.deleteTable();
            getView().showSuccessNotification(ResManager.loadKDString("删除数据表成功。", "FAFIndexModelOperationPlugin_5", "fi-psa-formplugin", new Object[]{}));
            getView().invokeOperation("refresh");
        } catch (Exception ex) {
            // Failures go to ViewHelper with an empty string and the exception, and the view is
            // not refreshed.
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

}
