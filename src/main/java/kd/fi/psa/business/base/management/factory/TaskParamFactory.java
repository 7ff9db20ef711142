/*
 * Builds the request object for a task operation: for QUERY it converts whatever data holds, such
 * as a map or bean, into a QueryTaskParam by a JSON round trip, returns an empty one for null, and
 * rejects any other operation type.
 */
package kd.fi.psa.business.base.management.factory;

import com.alibaba.fastjson.JSON;

import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;

/**
 * 按操作类型构建任务管理服务的参数；data 为已有的参数值（可为空）
 */
public class TaskParamFactory {

    private TaskParamFactory() {
    }

    public static Object get(TaskOptTypeEnum optType, Object data) {
        switch (optType) {
            case QUERY:
                return data == null ? new QueryTaskParam() : JSON.parseObject(JSON.toJSONString(data), QueryTaskParam.class);
            default:
                throw new IllegalArgumentException("unsupported task operation: " + optType);
        }
    }
}
