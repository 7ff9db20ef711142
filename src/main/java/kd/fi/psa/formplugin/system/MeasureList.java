/*
 * Lists measures for one analysis system. Opening is refused without permission on
 * psa_anasystemsetting, rows are filtered by the anaSystemId custom param, and new bills get that
 * id preset. BCM or EPM member import is started from the toolbar. After a successful delete, or
 * when an import dialog returns data, the parent page is refreshed if this list is shown inside
 * psa_anasystemconfig. Deletes also remove the EPM measure mappings for the deleted ids, and an
 * import result comes back as a ResultDTO that is shown in a message before the list reloads.
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.dto.ResultDTO;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.handle.DataImportFactoryBuilder;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.formplugin.param.FAFImportDimMember;

public class MeasureList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "psa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "psa_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "bcm":
            case "epm":
                showMemberSelect(itemKey);
                break;
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            e.getParameter().setCustomParam("system", anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //删除成功后刷新父页面
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            // The parent is refreshed only when it is the psa_anasystemconfig form; updateView
            // followed by sendFormAction sends the change to its client view.
            IFormView anaSystemConfigView = this.getView().getParentView();
            if (anaSystemConfigView != null && "psa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }
            //删除EPM度量映射
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                // Success ids arrive as Objects, so each is turned into a Long through its string
                // form, e.g. "1024" becomes 1024L; when nothing was deleted, no mapping delete is
                // made.
                Set<Long> deleteIdSet = successPkIds.stream().map(p -> Long.parseLong(String.valueOf(p))).collect(Collectors.toSet());
                DataImportFactoryBuilder.deleteMeasureMapping(OlapFromServiceEnum.EPM, deleteIdSet);
            }
        }
    }

    /**
     * 显示维度导入界面
     * @param importTypeKey 导入类型
     */
    private void showMemberSelect(String importTypeKey) {
        FAFImportDimMember.showMember(this,importTypeKey,importTypeKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IFormView view = this.getView();
        if (returnData != null) {
            if ("epm".equals(actionId) || "bcm".equals(actionId))  {
                IFormView parentView = view.getParentView();
                if (parentView != null && "psa_anasystemconfig".equals(parentView.getEntityId())) {
                    parentView.updateView();
                    view.sendFormAction(parentView);
                }
                ResultDTO result = (ResultDTO) returnData;
                // An interrupted import shows only a general error message and no counts.
                if (result.isExceptionInterrupt()) {
                    view.showMessage(ResManager.loadKDString("导入度量发生异常，请联系相关人员排查。", "FAFMeasureList_3", "fi-psa-formplugin"));
                }else {
                    int success = result.getSuccess();
                    int failure = result.getFailure();
                    String message = result.getMessage();
                    // A clean run reports just the saved count, e.g. success 5, failure 0 and a
                    // null message; any failure or non-null message switches to the text with
                    // success count, failure count and reason.
                    if (failure == 0 && message == null) {
                        view.showMessage(String.format(ResManager.loadKDString("成功保存%d条度量", "FAFMeasureList_4", "fi-psa-formplugin"),success));
                    }else {
                        view.showMessage(String.format(ResManager.loadKDString("成功条数：%1$d；失败条数：%2$d；原因：%3$s", "FAFMeasureList_5", "fi-psa-formplugin"),success,failure,message));
                    }
                }
                // The list reloads after every returned import result, whether it was interrupted
                // or not, so rows saved before an interruption also appear.
                view.invokeOperation("refresh");
            }
        }
    }
}
