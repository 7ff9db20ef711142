/*
 * Background task that drops the data table of the analysis model named by the modelId parameter,
 * then reports the outcome through feedbackCustomdata whether the drop succeeded or failed.
 */
package kd.fi.psa.business.base.system;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * 删除分析模型数据表的后台任务；结果 {msg, msgType, success, showTime} 交给等待的页面
 */
public class AnalysisModelDroptableTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Capacity 4 matches the four keys written on success.
        Map<String, Object> result = new HashMap<>(4);
        try {
            ModelBusinessDynamic.create(params.get("modelId")).deleteTable();
            result.put("success", true);
            result.put("msg", ResManager.loadKDString("数据表删除成功。", "AnalysisModelDroptableTask_0", "fi-psa-business"));
            result.put("msgType", "successNotice");
            // showTime is set only on success, so an error result carries three keys.
            result.put("showTime", 3000);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
            result.put("msgType", "errorNotice");
        }
        // Runs after both branches, so the waiting page gets a result in either case.
        feedbackCustomdata(result);
    }
}
