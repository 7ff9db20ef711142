/* Stand-in for the host platform: the data model of a page over one data entity. setValue converts the
 * value to the field's type and raises propertyChanged, except between beginInit and endInit. */
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Model extends kd.bos.entity.datamodel.AbstractFormDataModel {
    private final View view;
    private MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean loaded;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public Model(View view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Builds the model on the type a plug-in handed back in getEntityType. */
    void setType(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        loaded = true;
        changed = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject row = Store.load(type.getName(), pk);
        if (row == null) {
            throw new kd.bos.exception.KDBizException("data not found: " + type.getName() + " " + pk);
        }
        data = row;
        loaded = true;
        changed = false;
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String name) {
        return type.getProperty(name) != null || type.getProperty(base(name)) != null ? null : entryHolding(name);
    }

    /** The field a name reads: "x" for "x_id" (the id of base-data field x). */
    private static String base(String name) {
        return name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
    }

    /** The entry that has a field of that name, or null. */
    private String entryHolding(String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType rowType = p instanceof EntryProp ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
            if (rowType != null && (rowType.getProperty(name) != null || rowType.getProperty(base(name)) != null)) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String name, int row) {
        String entry = row >= 0 ? entryHolding(name) : entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject o = owner(name, row);
        return o == null ? null : o.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = row >= 0 ? entryHolding(name) : entryOf(name);
        int r = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObject o = owner(name, r);
        if (o == null) {
            return;
        }
        IDataEntityProperty p = o.getDataEntityType().getProperty(name);
        Object old = o.get(name);
        Object v = convert(p, value, o);
        if (init == 0 && p != null && !same(old, v)) {
            view.fireBeforePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(r, v, old, o)}));
        }
        o.set(name, v);
        if (same(old, o.get(name))) {
            return;
        }
        changed = true;
        if (init == 0 && p != null) {
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(r, o.get(name), old, o)}));
        }
    }

    /** The host raises no change event when a value is set to what it already is. */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection
                && Render.value(a).equals(Render.value(b));
        }
        return a == null ? b == null : b != null && Filters.plain(a).equals(Filters.plain(b));
    }

    private static Object convert(IDataEntityProperty p, Object value, DynamicObject owner) {
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            return ((BasedataProp) p).resolve(Store.key(value));
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = ((MulBasedataProp) p).newCollection(owner);
            Object[] items = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
                : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : new Object[]{value};
            for (Object item : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) item).get("fbasedataid");
                }
                rows.addNew().set("fbasedataid", item instanceof DynamicObject ? item : Store.key(item));
            }
            return rows;
        }
        return Store.convertSimple(p, value);
    }

    @Override
    public void setItemValueByID(String name, Object id) {
        setValue(name, id);
    }

    @Override
    public void setItemValueByID(String name, Object id, int row) {
        setValue(name, id, row);
    }

    @Override
    public void setItemValueByNumber(String name, String number) {
        setItemValueByNumber(name, number, -1);
    }

    @Override
    public void setItemValueByNumber(String name, String number, int row) {
        BasedataProp p = (BasedataProp) getProperty(name);
        java.util.List<DynamicObject> rows = Query.find(p.getBaseEntityId(), new QFilter("number", "=", number).toArray(), null, 1);
        setValue(name, rows.isEmpty() ? null : rows.get(0), row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (row.getDataEntityType().getProperty("seq") != null) {
            row.set("seq", rows.size());
        }
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        r.setParent(data);
        rows.add(row, r);
        int seq = 1;
        for (DynamicObject each : rows) {
            if (each.getDataEntityType().getProperty("seq") != null) {
                each.set("seq", seq++);
            }
        }
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = insertEntryRow(entryKey, row + 1 + i);
        }
        return idx;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = createNewEntryRow(entryKey);
        }
        return idx;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        init = 1;
    }

    @Override
    public void endInit() {
        init = 0;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    /**
     * Does nothing here, whereas the platform's updateCache writes the model's current data back
     * to the page cache.
     */
    @Override
    public void updateCache() {
    }
}
