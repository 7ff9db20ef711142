/* Stand-in for the host platform: the in-memory data store, a table per entity id. Rows are kept in
 * their stored form (base data as ids); readers get live copies. Seed files (JSON) load it. */
package host;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class Store {
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private static long seq = 4_000_000_000L;

    private Store() {
    }

    public static synchronized long newId() {
        return ++seq;
    }

    public static synchronized void clear() {
        Meta.clear();
        tables = new HashMap<>();
        preset();
    }

    /** The project's preinstalled rows (classpath data/preset.json), as a fresh store holds them. */
    public static synchronized void preset() {
        try (java.io.InputStream in = Store.class.getClassLoader().getResourceAsStream("data/preset.json")) {
            if (in != null) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                seedRows(JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Normalises a primary key: numbers to Long, numeric text to Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : copy(row, false);
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Meta.Form design = Meta.get(entity);
        String base = design == null ? null : design.raw.getString("viewOf");
        for (DynamicObject row : table(base == null ? entity : base).values()) {
            DynamicObject c = copy(row, false);
            if (base != null) {
                // a view entity shows its base table's rows under its own type
                DynamicObject v = new DynamicObject(design.type);
                v.rawValues().clear();
                v.rawValues().putAll(c.rawValues());
                c = v;
            }
            list.add(c);
        }
        return list;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    /** Writes an entity: new ids for the entity and its entry rows where missing. */
    public static synchronized Object save(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            obj.setPkValue(newId());
        }
        assignEntryIds(obj);
        obj.getDataEntityState().setFromDatabase(true);
        // Rows live only in this in-memory map, which clear and restore replace. Unlike a save to
        // the platform's database, nothing written here outlives the process.
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj, true));
        return obj.getPkValue();
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seqNo = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    if (row.getPkValue() == null || row.getPkValue() instanceof Number && ((Number) row.getPkValue()).longValue() == 0L) {
                        row.setPkValue(newId());
                    }
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seqNo++);
                    }
                    assignEntryIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** Whether a row of any entity refers to the entity's row through a base-data field. */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : tables.entrySet()) {
            for (DynamicObject row : t.getValue().values()) {
                if (refers(row, entity, key(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The rows that refer to an entity's row: entity id to their ids. */
    public static synchronized Map<String, List<Object>> references(String entity, Object pk) {
        Map<String, List<Object>> refs = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : tables.entrySet()) {
            for (DynamicObject row : t.getValue().values()) {
                if (refers(row, entity, key(pk))) {
                    refs.computeIfAbsent(t.getKey(), k -> new ArrayList<>()).add(row.getPkValue());
                }
            }
        }
        return refs;
    }

    private static boolean refers(DynamicObject row, String entity, Object pk) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.rawValues().get(p.getName());
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId()) && pk.equals(key(v))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (refers(r, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static synchronized void dropTable(String entity) {
        tables.remove(entity);
    }

    /** Copies an entity; the stored form holds base data as ids. */
    public static DynamicObject copy(DynamicObject src, boolean stored) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        dst.rawValues().clear();
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            IDataEntityProperty p = src.getDataEntityType().getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).newCollection(dst)
                    : new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject c = copy(row, stored);
                    c.setParent(dst);
                    rows.add(c);
                }
                v = rows;
            } else if (v instanceof DynamicObject && stored && p instanceof BasedataProp) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
                text.putAll((LocaleString) v);
                v = text;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof Number && stored && (p instanceof kd.bos.entity.property.TextProp
                && !(p instanceof MuliLangTextProp) || p instanceof kd.bos.entity.property.ComboProp)) {
                // a number kept in a text column is read back as its text
                v = String.valueOf(v);
            }
            dst.rawValues().put(e.getKey(), v);
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase() || stored);
        return dst;
    }

    /** A transaction's save point. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> snap = new HashMap<>();
        tables.forEach((k, v) -> snap.put(k, new LinkedHashMap<>(v)));
        return new Object[]{snap, seq};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) ((Object[]) snapshot)[0];
    }

    /** Loads a seed file: {"$designs": [designs of its run-time entities], "entity": [ {field: value, ...}, ... ], ...}. */
    public static void seed(File file) throws java.io.IOException {
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONArray designs = json.getJSONArray("$designs");
        for (int i = 0; designs != null && i < designs.size(); i++) {
            Meta.register(Meta.build(designs.getJSONObject(i)));
        }
        seedRows(json);
        Settings.load(json.getJSONObject("$settings"));
        GraphService.start();
    }

    private static void seedRows(JSONObject json) {
        for (String entity : json.keySet()) {
            if (entity.startsWith("$")) {
                continue;
            }
            MainEntityType type = Meta.require(entity).type;
            for (Object o : json.getJSONArray(entity)) {
                save(fromJson(type, (JSONObject) o));
            }
        }
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String k : json.keySet()) {
            obj.set(k, convert(type.getProperty(k), json.get(k), obj));
        }
        return obj;
    }

    /** Converts a JSON value to the type a property holds. */
    public static Object convert(IDataEntityProperty p, Object v, DynamicObject owner) {
        if (v == null || p == null) {
            return v;
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = ((MulBasedataProp) p).newCollection(owner);
            for (Object id : (JSONArray) v) {
                rows.addNew().set("fbasedataid", key(id));
            }
            return rows;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), owner);
            for (Object r : (JSONArray) v) {
                DynamicObject row = fromJson(rows.getDynamicObjectType(), (JSONObject) r);
                row.setParent(owner);
                rows.add(row);
            }
            return rows;
        }
        return convertSimple(p, v);
    }

    public static Object convertSimple(IDataEntityProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        String s = String.valueOf(v);
        if (p instanceof BasedataProp) {
            return v instanceof DynamicObject ? v : key(v);
        } else if (p instanceof LongProp) {
            return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
        } else if (p instanceof IntegerProp) {
            return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
        } else if (p instanceof DecimalProp) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } else if (p instanceof BooleanProp) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (p instanceof DateProp) {
            return v instanceof Date ? v : parseDate(s);
        } else if (p instanceof MuliLangTextProp) {
            if (v instanceof kd.bos.dataentity.entity.OrmLocaleValue) {
                return v;
            }
            kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
            if (v instanceof LocaleString) {
                text.putAll((LocaleString) v);
            } else {
                text.setLocaleValue(s);
            }
            return text;
        }
        return v instanceof String ? v : s;
    }

    public static Date parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
