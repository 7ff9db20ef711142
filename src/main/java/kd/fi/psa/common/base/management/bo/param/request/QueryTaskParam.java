/*
 * Serializable request body holding the ids of the tasks to query; the list is stored as given,
 * with no copy.
 */
package kd.fi.psa.common.base.management.bo.param.request;

import java.io.Serializable;
import java.util.List;

/**
 * 查询任务的参数，以 JSON 传给任务管理服务
 */
public class QueryTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> taskIds;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }
}
