/* Stand-in for the host platform: a property holding a collection of rows (entries, multi-select base data). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        itemType.setParent((DynamicObjectType) getParent());
    }

    /** A new, empty collection of this property's rows. */
    public DynamicObjectCollection newCollection(Object owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
