/*
 * Clears background records of one analysis model, with the model id and name passed in as custom
 * parameters. The only kind of record handled is the taskmanagement checkbox. beforeDoOperation
 * requires at least one ticked box and a confirmation, then lets the operation run with batch size
 * 1 and async options. After a successful operation, dropLogDetail deletes the matching
 * psa_taskmanagement rows in one transaction. It writes an operation log against the parent view's
 * entity, returns "success" to the parent and closes.
 */
package kd.fi.psa.formplugin.system.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.common.base.common.OpLogProxy;

/**
 * 清除后台记录
 */
public class DropRecordFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DropRecordFormPlugin.class);

    /**
     * Checkbox field names to scan. Each name needs a matching case in dropLogDetail's switch, or
     * ticking it deletes nothing.
     */
    private static final List<String> LOGFIELDLIST = Collections.singletonList("taskmanagement");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("droplog".equals(formOperate.getOperateKey())) {
            boolean tick = false;
            IDataModel model = getModel();
            // Stops at the first ticked box, because one is enough to allow the operation.
            for (String field : LOGFIELDLIST) {
                Object value = model.getValue(field);
                if (Boolean.TRUE.equals(value)) {
                    tick = true;
                    break;
                }
            }
            if(!tick){
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u52fe\u9009\u4e00\u4e2a\u540e\u53f0\u8bb0\u5f55\u3002", "FAFDropRecordFormPlugin_0", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object source = formOperate.getParameter().get("sourceName");
            // The first pass only asks for confirmation. The confirmed re-run, marked by
            // sourceName MessageCallBackType, falls through to set the batch options.
            if (!"MessageCallBackType".equals(source)) {
                formOperate.getOption().removeVariable("ishasright");
                getView().showConfirm(ResManager.loadKDString("\u6e05\u9664\u52fe\u9009\u7684\u540e\u53f0\u8bb0\u5f55\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u3002", "FAFDropRecordFormPlugin_1", "fi-psa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", formOperate));
                args.setCancel(true);
                return;
            }
            FormOperate operate = (FormOperate) args.getSource();
            // These option variables are set only on the confirmed pass, just before the operation
            // really runs.
            operate.getOption().setVariableValue("batchop_batchsize", "1");
            operate.getOption().setVariableValue("bos_bigdata_aysn", "1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The record deletion happens here, only after the droplog operation itself succeeded.
        if ("droplog".equals(operateKey) && operationResult.isSuccess()) {
            this.dropLogDetail();
        }
    }

    public void dropLogDetail() {
        Object analysisModelId = getView().getFormShowParameter().getCustomParam("analysisModelId");
        String analysisModelName = (String)getView().getFormShowParameter().getCustomParam("analysisModelName");
        // A null or zero model id means there is no model to clear, so nothing is deleted.
        if (analysisModelId == null || (Long) analysisModelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("\u5206\u6790\u6a21\u578b\u8bb0\u5f55\u5df2\u4e0d\u5b58\u5728\u3002", "FAFDropRecordFormPlugin_2", "fi-psa-formplugin", new Object[0]));
            return;
        }
        //判断是否已创建物理表
        if (ModelTableHelper.isTableCreated((Long) analysisModelId)) {
            // 给予提示
            getView().showTipNotification(ResManager.loadKDString("\u5df2\u521b\u5efa\u6570\u636e\u8868\u7684\u5206\u6790\u6a21\u578b\u4e0d\u5141\u8bb8\u6e05\u9664\u540e\u53f0\u8bb0\u5f55\u3002", "FAFDropRecordFormPlugin_15", "fi-psa-formplugin", new Object[0]));
            // A model whose physical table exists keeps its records. The user only gets a tip.
            return;
        }
        IDataModel model = getModel();
        // All deletions and the log share one required transaction. On failure the catch marks it
        // for rollback.
        try (TXHandle tx = TX.required("kd.fi.psa.system.FAFDropRecordFormPlugin.dropLogDetail")) {
            try {
                StringBuilder logDetail = new StringBuilder();
                for (String field : LOGFIELDLIST) {
                    Object drop = model.getValue(field);
                    // Only ticked fields are cleared. Each one appends its label and a
                    // one-character separator to logDetail.
                    if(Boolean.TRUE.equals(drop)){
                        switch (field){
                            case "taskmanagement":
                                // Removes every psa_taskmanagement row whose anamodel equals the
                                // model id.
                                DeleteServiceHelper.delete("psa_taskmanagement", new QFilter[]{new QFilter("anamodel", "=", analysisModelId)});
                                logDetail.append(ResManager.loadKDString("\u4efb\u52a1\u7ba1\u7406\u8bb0\u5f55", "FAFDropRecordFormPlugin_9", "fi-psa-formplugin", new Object[0])).append("\u3001");
                                break;
                        }
                    }
                }
                // Tells the parent the clear succeeded before the log is written and the form
                // closes.
                getView().returnDataToParent("success");
                // With nothing ticked, logDetail stays empty and no operation log is written.
                if(logDetail.length() > 0) {
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                            ResManager.loadKDString("\u5206\u6790\u6a21\u578b\uff1a%1$s\uff0c\u6e05\u9664\u7684\u540e\u53f0\u8bb0\u5f55\uff1a%2$s\u3002", "FAFDropRecordFormPlugin_6", "fi-psa-formplugin", new Object[0]),
                            "FAFDropRecordFormPlugin_7", "fi-psa-formplugin");
                    // Drops the trailing separator. For example, one cleared entry of label L
                    // gives "L" plus the separator (two chars), and substring(0, 1) leaves "L".
                    String[] opDescArgs = new String[]{analysisModelName, logDetail.substring(0, logDetail.length() - 1)};

                    // The log is recorded under the parent view's entity id, so this form must
                    // have been opened from a parent view.
                    OpLogProxy.create(getView().getParentView().getEntityId())
                            .setOpName("droplog", new MultiLangEnumBridge(
                                    ResManager.loadKDString("\u6e05\u9664\u540e\u53f0\u8bb0\u5f55", "FAFDropRecordFormPlugin_4", "fi-psa-formplugin", new Object[0]),
                                    "FAFDropRecordFormPlugin_8", "fi-psa-formplugin"
                            ))
                            .setOpDesc(opDescBridge, opDescArgs)
                            .saveLog();
                }
                // The form closes only on success. On failure it stays open with the failure tip.
                getView().close();
            }catch (Exception ex){
                // Logs only the stack trace array, then rolls back so no partial deletion is kept.
                logger.error("[MACC-FAF-FAFDropRecordFormPlugin] dropLogDetail:" + Arrays.toString(ex.getStackTrace()));
                tx.markRollback();
                getView().showTipNotification(ResManager.loadKDString("\u6e05\u9664\u5931\u8d25\u3002", "FAFDropRecordFormPlugin_3", "fi-psa-formplugin", new Object[0]));
            }
        }
    }
}
