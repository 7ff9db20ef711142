/*
 * Describes a field reached through a reference property, such as a field on the org referenced by
 * an entity. The constructor resolves both properties and rejects a key that is not a reference or
 * a name missing from the referenced type. The name and display name join the two parts with a
 * dot.
 */
package kd.fi.psa.business.base.designer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;

/**
 * 实体字段的引用属性全路径（如 org.name）：取引用实体上的属性，显示名为“字段.属性”
 */
public class EntityProppertyFullPath {

    private final IDataEntityProperty keyProperty;
    private final IDataEntityProperty property;
    private final String key;
    private final String refName;

    public EntityProppertyFullPath(MainEntityType entityType, String key, String refName) {
        this.key = key;
        this.refName = refName;
        // The key must name a reference property, otherwise IllegalArgumentException is thrown.
        this.keyProperty = entityType.getProperty(key);
        if (!(keyProperty instanceof RefProp)) {
            throw new IllegalArgumentException(entityType.getName() + "." + key + " is not a reference field");
        }
        // refName is resolved on the referenced entity's type, not on entityType.
        this.property = ((RefProp) keyProperty).getComplexType().getProperty(refName);
        if (property == null) {
            throw new IllegalArgumentException(((RefProp) keyProperty).getBaseEntityId() + " has no field " + refName);
        }
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public String getName() {
        return key + "." + refName;
    }

    public LocaleString getDisplayName() {
        // Display names "Org" and "Name" give "Org.Name".
        return new LocaleString(keyProperty.getDisplayName() + "." + property.getDisplayName());
    }
}
