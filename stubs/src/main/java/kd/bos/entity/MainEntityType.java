/* Stand-in for the host platform: the main type of a design, with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId = "psa";

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The database route of the entity: its app's. */
    public String getDBRouteKey() {
        return appId;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            }
        }
        return all;
    }

    /** Finds a field of the header or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        return findInEntries(this, name);
    }

    /** Finds a field of an entry or sub-entry of the type. */
    private static IDataEntityProperty findInEntries(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String name) {
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = ((DynamicCollectionProperty) e).getDynamicCollectionItemPropertyType();
                IDataEntityProperty p = rowType.getProperty(name);
                if (p == null) {
                    p = findInEntries(rowType, name);
                }
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The fields of the header and of every entry, by name (entries themselves left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    all.putIfAbsent(f.getName(), f);
                }
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        host.Meta.Form f = host.Meta.get(getName());
        return new kd.bos.dataentity.entity.LocaleString(f == null ? getName() : f.caption);
    }

    /** A copy whose entries get their own row types, so fields added to the copy stay out of the design. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAppId(appId);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                EntryType rows = new EntryType(p.getName());
                rows.getProperties().addAll(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties());
                EntryProp entry = new EntryProp();
                entry.setName(p.getName());
                copy.addProperty(entry);
                entry.setItemType(rows);
            } else {
                copy.getProperties().add(p);
            }
        }
        return copy;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
