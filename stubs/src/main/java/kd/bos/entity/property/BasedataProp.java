/* Stand-in for the host platform: a base-data field; an id held in it is read as the referenced row. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends RefProp {
    public String getLayoutId() {
        return null;
    }

    public DynamicObject resolve(Object id) {
        if (id == null || "".equals(id) || "0".equals(String.valueOf(id)) || " ".equals(id)) {
            return null;
        }
        return host.Store.load(getBaseEntityId(), id);
    }
}
