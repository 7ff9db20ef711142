/* Stand-in for the host platform: runs a job's task in process, then hands its TaskInfo (data = the task's
 * custom data as JSON) to the page's close callback under "taskinfo", as the job's progress page does. */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        host.Runtime.print("  job " + info.getCaption() + " started");
        AbstractTask task = host.Runtime.instantiate(info.getJobInfo().getTaskClassname());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(info.getJobInfo().getId());
        try {
            task.execute(RequestContext.get(), info.getJobInfo().getParams());
        } catch (RuntimeException e) {
            Map<String, Object> failed = new HashMap<>();
            failed.put("success", false);
            failed.put("msg", e.getMessage());
            failed.put("msgType", "errorNotice");
            task.feedbackCustomdata(failed);
        }
        taskInfo.setTaskEnd(true);
        taskInfo.setProgress(100);
        taskInfo.setData(SerializationUtils.toJsonString(task.getCustomData()));
        host.Runtime.print("  job " + info.getCaption() + " ended: " + taskInfo.getData());
        if (info.getCloseCallBack() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            host.Runtime.callBack((host.View) view, info.getCloseCallBack(), returnData);
        }
    }
}
