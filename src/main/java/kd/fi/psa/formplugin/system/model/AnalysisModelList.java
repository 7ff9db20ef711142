/*
 * Drives the analysis-model list. When the list is opened with a nonzero anaSystemId custom
 * parameter, it shows only the models of that analysis system and passes that id to any bill form
 * it opens. A delete first shows a confirmation whose wording depends on whether the model already
 * has data. The real delete runs only when the operation comes back with sourceName set to
 * MessageCallBackType. After a successful delete, a parent psa_anasystemconfig view is refreshed.
 */
package kd.fi.psa.formplugin.system.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * 分析模型
 */
public class AnalysisModelList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // A null or zero anaSystemId means no system scope, so the list is left unfiltered.
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && !anaSystemId.equals(0L)) {
            QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && !anaSystemId.equals(0L)) {
            // Under the key analysis_system, so a model opened or created from here starts bound
            // to the same system the list is filtered by.
            e.getParameter().setCustomParam("analysis_system", anaSystemId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 删除时提示用户
        if ("delete".equals(operate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // A null or empty selection, or more than one selected row, is rejected, because the
            // confirm text and the data check below concern a single record.
            if (listSelectedData == null || listSelectedData.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u6761\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002", "FAFAnalysisModelList_0", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                Object source = operate.getParameter().get("sourceName");
                // Only the first pass shows the confirmation. The pass that comes back with
                // sourceName MessageCallBackType skips this block and lets the delete run.
                if (!"MessageCallBackType".equals(source)) {
                    ModelBusinessDynamic dynamic =ModelBusinessDynamic.create(listSelectedData.get(0).getPrimaryKeyValue());
                    String text ;
                    // anyDbExsitData decides which of the two confirm texts is shown, so a model
                    // with data gets the warning under key FAFAnalysisModelList_1.
                    if(dynamic.anyDbExsitData()) {
                        text = ResManager.loadKDString("\u5220\u9664\u5206\u6790\u6a21\u578b\u4f1a\u5220\u9664\u5df2\u540c\u6b65\u6570\u636e\u4e14\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5220\u9664\uff1f", "FAFAnalysisModelList_1", "fi-psa-formplugin", new Object[0]);
                    }else {
                        text = ResManager.loadKDString("\u5220\u9664\u9009\u4e2d\u76841\u6761\u8bb0\u5f55\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u8981\u5220\u9664\u8be5\u8bb0\u5f55\u5417\uff1f", "FAFAnalysisModelList_2", "fi-psa-formplugin", new Object[0]);
                    }
                    operate.getOption().removeVariable("ishasright");
                    // The confirm listener carries the operate object, so confirming re-invokes
                    // this same delete.
                    getView().showConfirm(text, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", operate));
                    // Cancelling here only defers the delete until the user answers the dialog.
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentFormView = this.getView().getParentView();
            // Only refreshes a parent of entity psa_anasystemconfig. For any other parent, or
            // none, nothing is pushed.
            if (parentFormView != null && "psa_anasystemconfig".equals(parentFormView.getEntityId())) {
                parentFormView.updateView();
                // updateView alone only queues the parent's changes; sendFormAction pushes them to
                // the client.
                this.getView().sendFormAction(parentFormView);
            }
        }
    }
}
