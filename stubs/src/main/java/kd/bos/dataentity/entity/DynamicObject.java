/* Stand-in for the host platform: a data entity of a dynamic type. Base-data values may be held as
 * the referenced entity or as its id; an id is resolved from the host's store when read. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty)) {
                Object def = ((DynamicProperty) p).newValue();
                if (def != null) {
                    values.put(p.getName(), def);
                }
            }
        }
    }

    /** The type's name, written with the object so that its design's type is found again when read back. */
    private String typeName;

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        typeName = type == null ? null : type.getName();
        out.defaultWriteObject();
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        host.Meta.Form form = typeName == null ? null : host.Meta.get(typeName);
        if (form != null) {
            bind(form.type);
        }
    }

    /** Sets the type of this object and of its entry rows, as read back. */
    private void bind(DynamicObjectType t) {
        this.type = t;
        for (IDataEntityProperty p : t.getProperties()) {
            Object v = values.get(p.getName());
            if (p instanceof DynamicCollectionProperty && v instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                ((DynamicObjectCollection) v).bind(itemType, this);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.parent = this;
                    if (row.type == null) {
                        row.bind(itemType);
                    }
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** The raw values, with base data as held (entity or id). */
    public Map<String, Object> rawValues() {
        return values;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                Object ref = get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
            }
            int dot = name.indexOf('.');
            if (dot > 0 && containsProperty(name.substring(0, dot))) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return null;
        }
        String key = p.getName();
        Object v = values.get(key);
        if (p instanceof DynamicCollectionProperty && v == null) {
            v = ((DynamicCollectionProperty) p).newCollection(this);
            values.put(key, v);
        } else if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            v = ((BasedataProp) p).resolve(v);
            values.put(key, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        String key = p == null ? name : p.getName();
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = ((DynamicCollectionProperty) p).newCollection(this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        }
        values.put(key, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : values.get(pk.getName());
    }

    public void setPkValue(Object pk) {
        ISimpleProperty p = type.getPrimaryKey();
        values.put(p == null ? "id" : p.getName(), pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : String.valueOf(v));
        if (v != null) {
            values.put(type.getProperty(name) == null ? name : type.getProperty(name).getName(), ls);
        }
        return ls;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(String.valueOf(v).trim()).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
