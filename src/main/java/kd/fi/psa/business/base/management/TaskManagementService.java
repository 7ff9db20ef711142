/*
 * Loads task records from psa_taskmanagement by id, either returning them in a successful service
 * result after reading the ids from a JSON request, or setting each loaded task's execstatus to
 * the failed code and saving them. Both methods go through load, which fetches only id and
 * execstatus, ordered by id.
 */
package kd.fi.psa.business.base.management;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;

/**
 * 任务管理服务（fi/psa/TaskManagementService）：queryTask 按 {"taskIds": [...]} 查询后台任务（psa_taskmanagement），
 * manualFail 将任务标记为执行失败
 */
public class TaskManagementService {

    private static final String ENTITY = "psa_taskmanagement";

    /**
     * 执行状态（execstatus）：执行失败
     */
    private static final String FAILED = "3";

    public GenericServiceResult<DynamicObject[]> queryTask(String param) {
        // param must be JSON that maps onto QueryTaskParam; its taskIds feed the in-filter.
        List<Long> taskIds = JSON.parseObject(param, QueryTaskParam.class).getTaskIds();
        return new GenericServiceResult<>(Boolean.TRUE, null, load(taskIds));
    }

    public GenericServiceResult<Void> manualFail(List<Long> taskIds) {
        DynamicObject[] tasks = load(taskIds);
        for (DynamicObject task : tasks) {
            task.set("execstatus", FAILED);
        }
        // Ids that match no record are absent from the loaded array and so are not updated.
        SaveServiceHelper.update(tasks);
        return new GenericServiceResult<>(Boolean.TRUE, null, null);
    }

    private static DynamicObject[] load(List<Long> taskIds) {
        return BusinessDataServiceHelper.load(ENTITY, "id,execstatus", new QFilter("id", "in", taskIds).toArray(), "id");
    }
}
