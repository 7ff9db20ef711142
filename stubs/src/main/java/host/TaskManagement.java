/* Stand-in for the analysis app's task-management service ("fi/psa/TaskManagementService"), which runs
 * in process on the task records (psa_taskmanagement) in the store: queryTask reads the tasks a
 * {"taskIds": [...]} query names, manualFail marks tasks failed. */
package host;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;

public final class TaskManagement {
    private static final String ENTITY = "psa_taskmanagement";
    /** The execution status (execstatus) of a failed task. */
    private static final String FAILED = "3";

    private TaskManagement() {
    }

    public static Object invoke(String methodName, Object[] params) {
        switch (methodName) {
            case "queryTask":
                List<Object> ids = JSON.parseObject((String) params[0]).getJSONArray("taskIds");
                return new GenericServiceResult<>(Boolean.TRUE, null,
                    Query.find(ENTITY, new QFilter("id", "in", ids).toArray(), "id", -1).toArray(new DynamicObject[0]));
            case "manualFail":
                for (DynamicObject task : Query.find(ENTITY, new QFilter("id", "in", params[0]).toArray(), "id", -1)) {
                    task.set("execstatus", FAILED);
                    Store.save(task);
                }
                return new GenericServiceResult<>(Boolean.TRUE, null, null);
            default:
                throw new UnsupportedOperationException("no method TaskManagementService." + methodName);
        }
    }
}
