/* Stand-in for the host platform: deletes rows from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : host.Query.find(entity, filters, null, -1)) {
            n += host.Store.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += host.Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
