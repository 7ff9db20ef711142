/*
 * Serializes one analysis system record and every dimension and measure row that points to it into
 * a single pretty-printed JSON text. toJson walks each entity property recursively, replacing
 * references with the referenced record's number, collections with nested arrays and dates with
 * formatted text, so the text carries no internal ids. AnalysisSystemImportParser reads this
 * layout back, sharing SYSTEM and MEMBERS with it.
 */
package kd.fi.psa.business.base.export.sys;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出分析体系：体系、维度、度量写为一个 JSON 文本；引用的基础资料记其编码
 */
public class AnalysisSystemExportBuilder {

    static final String SYSTEM = "psa_anasystemsetting";
    /**
     * Pairs of JSON key and member entity; the importer iterates the same array, so dimensions are
     * always written and restored before measures.
     */
    static final String[][] MEMBERS = {{"dimensions", "psa_dimension"}, {"measures", "psa_measure"}};

    private final DynamicObject system;

    public AnalysisSystemExportBuilder(Object primaryKeyValue) {
        system = BusinessDataServiceHelper.loadSingle(primaryKeyValue, SYSTEM);
        if (system == null) {
            throw new KDBizException("analysis system not found: " + primaryKeyValue);
        }
    }

    public String getExportFileName() {
        // E.g. system number "S01" gives "S01_anasystem.json".
        return system.getString("number") + "_anasystem.json";
    }

    public String build() {
        JSONObject json = new JSONObject(true);
        json.put("system", toJson(system));
        for (String[] member : MEMBERS) {
            JSONArray rows = new JSONArray();
            // Loads the member rows whose system field is this system, ordered by id.
            for (DynamicObject row : BusinessDataServiceHelper.load(member[1], "", new QFilter("system", "=", system.getPkValue()).toArray(), "id")) {
                rows.add(toJson(row));
            }
            json.put(member[0], rows);
        }
        return JSON.toJSONString(json, SerializerFeature.PrettyFormat);
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            // Ids and the owning system link are dropped; the importer creates new ids and
            // attaches rows to the newly created system.
            if ("id".equals(name) || "system".equals(name)) {
                continue;
            }
            Object v = obj.get(name);
            if (p instanceof BasedataProp) {
                // A single reference is written as the referenced record's number, or left null
                // when empty.
                v = v == null ? null : ((DynamicObject) v).getString("number");
            } else if (p instanceof MulBasedataProp) {
                JSONArray numbers = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    // A multi-reference becomes an array of the numbers held in each row's
                    // fbasedataid.
                    numbers.add(row.getDynamicObject("fbasedataid").getString("number"));
                }
                v = numbers;
            } else if (p instanceof DynamicCollectionProperty) {
                // Entry collections are written recursively as arrays of objects.
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) {
                v = obj.getString(name);
            }
            // Null values are omitted, so absent keys in the file mean empty fields.
            if (v != null) {
                json.put(name, v);
            }
        }
        return json;
    }
}
