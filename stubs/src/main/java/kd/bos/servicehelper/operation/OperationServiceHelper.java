/* Stand-in for the host platform: runs a design's operation, with its operation plug-ins, on entities. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        return host.Operations.execute(operationKey, entity, objs, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return host.Operations.execute(operationKey, entity,
            BusinessDataServiceHelper.loadFromCache(pks, entity).values().toArray(new DynamicObject[0]), option);
    }
}
