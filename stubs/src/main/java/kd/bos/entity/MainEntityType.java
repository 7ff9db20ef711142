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
        for (IDataEntityProperty e : getProperties()) {
            if (e instanceof EntryProp) {
                p = ((DynamicCollectionProperty) e).getDynamicCollectionItemPropertyType().getProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        host.Meta.Form f = host.Meta.get(getName());
        return new kd.bos.dataentity.entity.LocaleString(f == null ? getName() : f.caption);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
