/* Stand-in for the host platform: writes entities straight into the store, as they are (no operation). */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = host.Store.save((DynamicObject) dataEntities[i]);
        }
        return pks;
    }
}
