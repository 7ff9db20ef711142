/* Stand-in for the host platform: the metadata registry. It reads metadata/<id>.json from the class path
 * (see README for the shape) and builds each design's entity type; run-time entities are registered too. */
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

public final class Meta {
    /** A design: a form or an entity, with its plug-ins, controls and operations. */
    public static final class Form {
        public String id;
        public String kind;
        public String caption;
        public String appId = "psa";
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        public Map<String, Op> operations = new LinkedHashMap<>();
        public MainEntityType type;
        public JSONObject raw = new JSONObject();

        public boolean isEntity() {
            return "bill".equals(kind) || "base".equals(kind);
        }
    }

    /** An operation of a design: its kind and the operation plug-ins run inside it. */
    public static final class Op {
        public String key;
        public String kind;
        public List<String> plugins = new ArrayList<>();
    }

    private static final Map<String, Form> forms = new HashMap<>();

    private Meta() {
    }

    public static synchronized Form get(String id) {
        if (id == null) {
            return null;
        }
        if (!forms.containsKey(id)) {
            forms.put(id, read(id));
        }
        return forms.get(id);
    }

    public static Form require(String id) {
        Form f = get(id);
        if (f == null) {
            throw new KDBizException("no design found for " + id);
        }
        return f;
    }

    public static synchronized void register(Form form) {
        forms.put(form.id, form);
    }

    /** Forgets every design, so run-time entities go and files are read again. */
    public static synchronized void clear() {
        forms.clear();
    }

    public static synchronized void unregister(String id) {
        forms.put(id, null);
    }

    private static Form read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
            return build(json);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Form build(JSONObject json) {
        Form f = new Form();
        f.raw = json;
        f.id = json.getString("id");
        f.kind = json.getString("kind");
        f.caption = json.containsKey("caption") ? json.getString("caption") : f.id;
        if (json.containsKey("appId")) {
            f.appId = json.getString("appId");
        }
        addAll(f.plugins, json.getJSONArray("plugins"));
        addAll(f.listPlugins, json.getJSONArray("listPlugins"));
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((k, v) -> f.controls.put(k, String.valueOf(v)));
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> {
                Op op = new Op();
                op.key = k;
                if (v instanceof JSONObject) {
                    op.kind = ((JSONObject) v).getString("kind");
                    addAll(op.plugins, ((JSONObject) v).getJSONArray("plugins"));
                } else {
                    op.kind = String.valueOf(v);
                }
                f.operations.put(k, op);
            });
        }
        // a form on another design's entity ("entity") edits that entity's data
        if (json.containsKey("entity")) {
            f.type = require(json.getString("entity")).type;
            return f;
        }
        f.type = new MainEntityType(f.id);
        f.type.setAppId(f.appId);
        f.type.addProperty(prop("id", json.containsKey("pk") ? json.getString("pk") : "long"));
        addFields(f.type, json.getJSONObject("fields"));
        JSONObject captions = json.getJSONObject("captions");
        if (captions != null) {
            captions.forEach((k, v) -> ((DynamicProperty) f.type.getProperty(k)).setDisplayName(new LocaleString(String.valueOf(v))));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((k, v) -> {
                EntryType et = new EntryType(k);
                et.addProperty(prop("id", "long"));
                et.addProperty(prop("seq", "integer"));
                addFields(et, (JSONObject) v);
                EntryProp ep = new EntryProp();
                ep.setName(k);
                f.type.addProperty(ep);
                ep.setItemType(et);
            });
        }
        // a default of a header field, or of an entry's field (found by name)
        JSONObject defaults = json.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> ((DynamicProperty) f.type.findProperty(k)).setDefValue(Store.convertSimple(f.type.findProperty(k), v)));
        }
        return f;
    }

    private static void addAll(List<String> to, JSONArray from) {
        if (from != null) {
            for (Object o : from) {
                to.add(String.valueOf(o));
            }
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            fields.forEach((k, v) -> {
                if (v instanceof JSONObject) {
                    // a sub-entry of an entry: its fields by name
                    EntryType et = new EntryType(k);
                    et.addProperty(prop("id", "long"));
                    et.addProperty(prop("seq", "integer"));
                    addFields(et, (JSONObject) v);
                    EntryProp ep = new EntryProp();
                    ep.setName(k);
                    type.addProperty(ep);
                    ep.setItemType(et);
                } else {
                    type.addProperty(prop(k, String.valueOf(v)));
                }
            });
        }
    }

    /** Makes a field property from its kind, e.g. "text", "basedata:bos_org", "combo:0=Off,1=On". */
    public static DynamicProperty prop(String name, String kind) {
        String base = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : "";
        DynamicProperty p;
        switch (base) {
            case "multilang": p = new MuliLangTextProp(); break;
            case "varchar": p = new VarcharProp(); break;
            case "largetext": p = new LargeTextProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "decimal":
                p = new DecimalProp();
                if (!arg.isEmpty()) {
                    ((DecimalProp) p).setScale(Integer.parseInt(arg));
                }
                break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo":
            case "mulcombo":
                ComboProp cp = "combo".equals(base) ? new ComboProp() : new MulComboProp();
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg.split(",")) {
                    if (!item.isEmpty()) {
                        String[] kv = item.split("=", 2);
                        items.add(new ValueMapItem("", kv[0], new LocaleString(kv.length > 1 ? kv[1] : kv[0])));
                    }
                }
                cp.setComboItems(items);
                p = cp;
                break;
            case "basedata":
            case "group":
                BasedataProp bp = "group".equals(base) ? new GroupProp() : new BasedataProp();
                bp.setBaseEntityId(arg);
                p = bp;
                break;
            case "mulbasedata":
                MulBasedataProp mp = new MulBasedataProp();
                mp.setBaseEntityId(arg);
                mp.setName(name);
                EntryType rows = new EntryType(name);
                rows.addProperty(prop("id", "long"));
                rows.addProperty(prop("pkid", "long"));
                rows.addProperty(prop("fbasedataid", "basedata:" + arg));
                mp.setItemType(rows);
                p = mp;
                break;
            default:
                p = new TextProp();
        }
        p.setName(name);
        return p;
    }
}
