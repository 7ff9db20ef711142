/* Stand-in for the host platform: a base-data field; an id held in it is read as the referenced row. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends RefProp {
    public DynamicObject resolve(Object id) {
        if (DynamicObject.toLong(id) == 0L && !(id instanceof String && !((String) id).isEmpty() && !"0".equals(id))) {
            return null;
        }
        return host.Store.load(getBaseEntityId(), id);
    }
}
