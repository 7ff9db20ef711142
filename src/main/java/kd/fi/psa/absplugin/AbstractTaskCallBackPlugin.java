/*
 * Handles the return data of a closed async-task window. When the returned map holds a serialized
 * TaskInfo for a finished task, it reads "msg" and "msgType" from the task's data JSON and shows a
 * message or notification on the view. It then passes the task's "success" flag to the boolean
 * overload, which refreshes the view when that flag is true. Subclasses call the event overload
 * from their closed callback and may override the boolean overload.
 */
package kd.fi.psa.absplugin;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;

/**
 * 异步任务回调处理通用插件抽象
 */
public abstract class AbstractTaskCallBackPlugin extends AbstractFormPlugin {

    public void taskCallBack(final ClosedCallBackEvent e) {
        final Object customData = e.getReturnData();
        if (customData instanceof Map) {
            final Map<String, Object> result = (Map<String, Object>) customData;
            if (result.containsKey("taskinfo")) {
                final String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // A task that has not ended produces no message and no refresh call; only
                    // finished tasks reach the data handling.
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        final Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        // String.valueOf turns a missing "msgType" into "null", which matches no
                        // case, so no message is shown but the callback below still runs.
                        switch (msgType) {
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            case "successNotice":
                                final Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                            case "errorNotice":
                                view.showErrorNotification(msg);
                        }
                        // The "success" entry must be present as a Boolean, because the cast
                        // unboxes it before the overload is called.
                        this.taskCallBack((boolean) dataMap.get("success"), e);
                    }
                }
            }
        }

    }


    /**
     * Default reaction to a finished task: run the "refresh" operation on success and do nothing
     * on failure.
     */
    public void taskCallBack(boolean success, final ClosedCallBackEvent e) {
        if (success) {
            this.getView().invokeOperation("refresh");
        }
    }
}
