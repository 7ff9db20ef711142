/*
 * Handles the "mark_failed" operation on the async task list in two steps. beforeDoOperation reads
 * the selected tasks through TaskManagementService.queryTask and refuses the whole batch if any
 * task is not waiting or running. Otherwise it shows a Yes/No confirm whose custom value carries
 * the task ids joined by commas. confirmCallBack parses that string back into ids, passes them to
 * manualFail and then refreshes the list. The comma string is the only state carried between the
 * two steps.
 */
package kd.fi.psa.formplugin.bservice.task;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.psa.business.base.management.factory.TaskParamFactory;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;

/**
 * 异步任务管理列表 插件
 *
 */
public class TaskManagementListPlugin extends AbstractListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate, so this assumes every list operation
        // arrives as one.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("mark_failed".equals(operateKey)) {
            // Each primary key is cast to Long, which assumes the task keys are long ids.
            List<Long> taskIds = ((IListView) this.getView()).getSelectedRows()
                    .stream().map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
            queryTaskParam.setTaskIds(taskIds);
            // The query parameter travels to the service as a JSON string, not as an object.
            GenericServiceResult<DynamicObject[]> result = (GenericServiceResult<DynamicObject[]>)
                    DispatchServiceHelper.invokeBizService("fi", "psa", "TaskManagementService",
                            "queryTask", new Object[]{SerializationUtils.toJsonString(queryTaskParam)});
            Boolean success = result.getSuccess();
            if (success) {
                DynamicObject[] tasks = result.getData();
                for (DynamicObject task : tasks) {
                    TaskStatusEnum execStatus = TaskStatusEnum.getEnumByCode(task.getString("execstatus"));
                    if (TaskStatusEnum.TODO == execStatus || TaskStatusEnum.PROCESSING == execStatus) {
                        continue;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。",
                            "FAFTaskManagementListPlugin_0", "fi-psa-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // The confirm is shown only when the query returned tasks. Its message reports
                // tasks.length, and its custom value holds their ids, for example "11,12".
                if(ArrayUtils.isNotEmpty(tasks)){
                    this.getView().showConfirm(String.format(ResManager.loadKDString("系统将选中的%s条任务的状态标记为执行失败，但并不会影响任务的正常执行，后续执行新的任务有可能会导致分析模型/指标模型的数据与预期不符合，请确认是否继续？", "TaskManagementListPlugin_3", "fi-psa-formplugin"), tasks.length),
                            null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("mark_failed", this)
                            , null, Stream.of(tasks).map(t -> t.getString("id")).collect(Collectors.joining(",")));
                }
            } else {
                this.getView().showTipNotification(result.getMessage());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The getter name customVaule is spelled as the platform API defines it.
        String customValue = messageBoxClosedEvent.getCustomVaule();
        // Acts only on the "mark_failed" callback and only when the user answered Yes; No or
        // closing the box does nothing.
        if ("mark_failed".equals(callBackId)
                && MessageBoxResult.Yes.equals(result)) {
            // Parses the confirm's custom value back into ids; for example "11,12" becomes [11,
            // 12].
            List<Long> taskIds = Stream.of(customValue.split(",")).map(Long::parseLong)
                    .collect(Collectors.toList());
            DispatchServiceHelper.invokeBizService("fi", "psa", "TaskManagementService",
                    "manualFail", new Object[]{taskIds});
            // The list is refreshed after manualFail so that the changed statuses are shown.
            this.getView().invokeOperation("refresh");
        }
    }

}
