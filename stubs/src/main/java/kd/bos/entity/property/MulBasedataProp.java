/* Stand-in for the host platform: a multi-select base-data field; rows hold fbasedataid. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    @Override
    public kd.bos.dataentity.entity.DynamicObjectCollection newCollection(Object owner) {
        return new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
