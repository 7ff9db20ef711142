/*
 * Handles the create-table and drop-table operations on an analysis-model form. Both require a
 * saved, unchanged model (valid). Drop-table may first ask for confirmation when synced data
 * exists, then dispatches an asynchronous job whose close returns through closedCallBack under
 * droptabletaskcallback. Create-table opens the table-config form when no table exists yet. Its
 * close returns under actionid_psa_tableconfig and triggers a refresh plus a success tip.
 */
package kd.fi.psa.formplugin.system.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.psa.absplugin.AbstractTaskCallBackPlugin;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.system.AnalysisModelDroptableTask;

/**
 * Extends AbstractTaskCallBackPlugin, whose taskCallBack handles the drop-table job result.
 */
public class AnalysisModelOperationPlugin extends AbstractTaskCallBackPlugin {
    private static final Log logger = LogFactory.getLog(AnalysisModelOperationPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("droptable".equals(operate.getOperateKey())) {
            // An unsaved or edited model cannot drop its table, because the job works from the
            // stored model id.
            if (!valid()) {
                args.setCancel(true);
                return;
            }
            Object source = operate.getParameter().get("sourceName");
            // On the first pass this checks and maybe asks. The pass that returns with sourceName
            // MessageCallBackType skips the checks and goes straight to dispatch.
            if (!"MessageCallBackType".equals(source)) {
                try {
                    ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(this.getModel().getDataEntity(true));
                    // cancelDeleteTable returning true stops the operation with no dispatch.
                    if(dynamic.cancelDeleteTable()){
                        args.setCancel(true);
                        return;
                    }
                    // When no synced data exists, no confirmation is shown and the job is
                    // dispatched at once below.
                    if(dynamic.exsitData()){
                        String text = ResManager.loadKDString("\u5220\u9664\u6570\u636e\u8868\u540c\u65f6\u4f1a\u5220\u9664\u5df2\u540c\u6b65\u6570\u636e\u4e14\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5220\u9664\uff1f", "FAFAnalysisModelOperationPlugin_1", "fi-psa-formplugin", new Object[0]);
                        operate.getOption().removeVariable("ishasright");
                        this.getView().showConfirm(text, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", operate));
                        // Cancelling defers the drop until the confirm callback re-runs the
                        // operation, so the job is not dispatched on this pass.
                        args.setCancel(true);
                    }
                }catch (Exception ex){
                    // Any failure in the checks cancels the operation and shows the exception
                    // message, so no job is dispatched.
                    args.setCancel(true);
                    logger.error("[faf]plugin,droptable",ex);
                    getView().showErrorNotification(ex.getMessage());
                }
            }
            // Reached without cancel in two cases: no data existed, or this is the confirmed
            // re-run.
            if(!args.isCancel()) {
                this.dispatchDroptable(this.getModel().getDataEntity());
            }
        } else if ("createtable".equals(operate.getOperateKey())) {
            // tableNumber only acts as a flag: "1" when tablenumberview is filled, meaning a table
            // already exists, otherwise null.
            String tableNumber = StringUtils.isNotBlank(this.getModel().getValue("tablenumberview"))?"1":null;
            if (StringUtils.isNotBlank(tableNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u8868\u5df2\u521b\u5efa\u3002", "FAFAnalysisModelOperationPlugin_6", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            }else {
                this.showCreateTable();
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // This action id is the one given to the CloseCallBack in dispatchDroptable.
        if (StringUtils.equals(key, "droptabletaskcallback")) {
            this.taskCallBack(e);
        }else if (StringUtils.equals(key, "actionid_psa_tableconfig")) {
            // Only the exact return value "success" from the table-config form counts as a created
            // table.
            if(Objects.equals("success",e.getReturnData())) {
                //刷新视图
                this.getView().invokeOperation("refresh");
                // The name is read after the refresh call so the tip shows the tablenameview
                // value.
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("\u6570\u636e\u8868\u201c%s\u201d\u521b\u5efa\u6210\u529f\u3002", "FAFAnalysisModelOperationPlugin_7", "fi-psa-formplugin", new Object[0]),this.getModel().getValue("tablenameview")));
            }
        }
    }

    private boolean valid(){
        Long id = (Long) this.getModel().getValue("id");
        // An id of 0 marks a model that has never been saved.
        if(id.longValue() ==0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u5206\u6790\u6a21\u578b\u3002", "FAFAnalysisModelOperationPlugin_8", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        // Unsaved edits also block, so the operation never runs against stale stored data.
        if (this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u9875\u9762\u914d\u7f6e\u6709\u6539\u52a8\uff0c\u8bf7\u5148\u4fdd\u5b58\u5206\u6790\u6a21\u578b\u3002", "FAFAnalysisModelOperationPlugin_9", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    private void showCreateTable(){
        if (this.valid()) {
            String modelPkId = String.valueOf(this.getModel().getValue("id"));
            String tablenumber = (String)this.getModel().getValue("number");
            // Only the zh_CN text of the multilingual name is passed as the table name.
            String tablename = ((OrmLocaleValue)this.getModel().getValue("name")).get("zh_CN");
            // Opens the table-config form, whose close is handled in closedCallBack under
            // actionid_psa_tableconfig.
            TableconfigFormPlugin.openBy(this,modelPkId,tablenumber,tablename);
        }
    }

    // 调度drop table任务
    private void dispatchDroptable(DynamicObject dataEntity) {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("psa");
            // A REALTIME job running as the current user, organization and language, so the task
            // acts in the caller's context.
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("model-droptabletask job");
            // A fresh random id per dispatch. It is logged so the job can be matched to this
            // request.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("AnalysisModelDroptableTask.dispatchDroptable JobId:{}",jobId);
            jobInfo.setTaskClassname(AnalysisModelDroptableTask.class.getName());
            Map<String, Object> params = new HashMap<>();
            params.put("pageId", this.getPageCache().getPageId());
            // The task receives the page id and the model's primary key as its only inputs.
            params.put("modelId", dataEntity.getPkValue());
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "droptabletaskcallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("\u5220\u9664\u6570\u636e\u8868\u5f02\u6b65\u4efb\u52a1", "FAFAnalysisModelOperationPlugin_2", "fi-psa-formplugin", new Object[0]));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The job cannot be sent to the background or stopped, so the user waits for it to
            // finish and the close callback to fire.
            jobFormInfo.setCanBackground(false);
            jobFormInfo.setCanStop(false);
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception ex) {
            logger.error("dispatchDroptable error", ex);
            // Any dispatch failure is logged and rethrown as a KDBizException carrying the
            // original message.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()), new Object[0]);
        }
    }

}
