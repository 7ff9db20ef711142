/*
 * Rebuilds an analysis system with its dimensions and measures from a file produced by
 * AnalysisSystemExportBuilder, all inside one transaction. The system is saved first, then every
 * member row is created and saved with plain values only, and a second pass fills references
 * between members by number from ownRows, because a measure may point to a dimension or measure
 * that is created later. References to any other entity are looked up by number in the database.
 * Any runtime failure rolls back and is returned as an error instead of thrown.
 */
package kd.fi.psa.business.base.export.sys;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 导入 AnalysisSystemExportBuilder 导出的文件：重建体系及其维度、度量。
 * 引用本体系维度、度量的字段按编码在新体系内解析，其他基础资料按编码解析。
 */
public class AnalysisSystemImportParser {

    private final JSONObject json;
    /**
     * Member entity key to rows created in this import, keyed by number; its keys also tell fill
     * which references belong to the new system.
     */
    private final Map<String, Map<String, DynamicObject>> ownRows = new HashMap<>();

    private AnalysisSystemImportParser(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads the uploaded temp file as UTF-8 and parses it; read or parse failures become one
     * business exception with a generic message.
     */
    public static AnalysisSystemImportParser create(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new AnalysisSystemImportParser(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("导入文件不是有效的分析体系文件。", "AnalysisSystemImportParser_0", "fi-psa-business"));
        }
    }

    public OperationResult executeSave() {
        OperationResult result = new OperationResult();
        JSONObject systemJson = json.getJSONObject("system");
        String number = systemJson == null ? null : systemJson.getString("number");
        // A file without system.number is rejected as an error result before anything is written.
        if (number == null) {
            result.addErrorInfo(new OperateErrorInfo(ResManager.loadKDString("导入文件不是有效的分析体系文件。", "AnalysisSystemImportParser_0", "fi-psa-business"), null));
            return result;
        }
        // Importing a system whose number already exists is rejected, not merged.
        if (QueryServiceHelper.exists(AnalysisSystemExportBuilder.SYSTEM, new QFilter("number", "=", number).toArray())) {
            result.addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString("分析体系“%s”已存在。", "AnalysisSystemImportParser_1", "fi-psa-business"), number), null));
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject system = BusinessDataServiceHelper.newDynamicObject(AnalysisSystemExportBuilder.SYSTEM);
                // At this point ownRows has no keys, so every reference of the system record is
                // resolved by a database lookup.
                fill(system, systemJson, false);
                SaveServiceHelper.save(new DynamicObject[]{system});
                result.getSuccessPkIds().add(system.getPkValue());
                // 先建各行，再解析行间引用（度量引用度量、维度）
                List<Object[]> created = new ArrayList<>();
                // The member keys are registered before any row is filled so the first pass skips
                // references to member entities.
                for (String[] member : AnalysisSystemExportBuilder.MEMBERS) {
                    ownRows.put(member[1], new HashMap<>());
                }
                for (String[] member : AnalysisSystemExportBuilder.MEMBERS) {
                    Map<String, DynamicObject> byNumber = ownRows.get(member[1]);
                    JSONArray rows = json.getJSONArray(member[0]);
                    // A missing member array is treated as empty.
                    for (int i = 0; rows != null && i < rows.size(); i++) {
                        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(member[1]);
                        row.set("system", system);
                        fill(row, rows.getJSONObject(i), false);
                        SaveServiceHelper.save(new DynamicObject[]{row});
                        // A row is only findable by number after this put, which is why member
                        // references wait for the second pass.
                        byNumber.put(row.getString("number"), row);
                        created.add(new Object[]{row, rows.getJSONObject(i)});
                    }
                }
                // Second pass: only references to member entities are set, and each row is saved
                // again.
                for (Object[] c : created) {
                    fill((DynamicObject) c[0], (JSONObject) c[1], true);
                    SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) c[0]});
                }
            } catch (RuntimeException e) {
                // Rollback undoes the system and every row saved so far, so the success ids are
                // cleared to match.
                tx.markRollback();
                result.getSuccessPkIds().clear();
                result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
            }
        }
        return result;
    }

    /**
     * 写入字段值；withRefs 为 false 时跳过引用本体系维度、度量的字段
     */
    private void fill(DynamicObject obj, JSONObject values, boolean withRefs) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (String key : values.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            Object v = values.get(key);
            if (p == null) {
                continue;
            }
            if (p instanceof BasedataProp) {
                String entity = ((BasedataProp) p).getBaseEntityId();
                // The first pass (withRefs false) skips references to member entities; the second
                // pass handles only those and skips all others.
                if (ownRows.containsKey(entity) != withRefs) {
                    continue;
                }
                // A number not found yields null, so the field is left empty rather than failing.
                obj.set(key, v == null ? null : find(entity, String.valueOf(v)));
            } else if (p instanceof MulBasedataProp) {
                String entity = ((MulBasedataProp) p).getBaseEntityId();
                if (ownRows.containsKey(entity) != withRefs) {
                    continue;
                }
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object n : (JSONArray) v) {
                    // One new multi-reference row per number in the file.
                    rows.addNew().set("fbasedataid", find(entity, String.valueOf(n)));
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray entries = (JSONArray) v;
                for (int i = 0; i < entries.size(); i++) {
                    // The first pass appends entry rows; the second pass reuses the row at the
                    // same index, which relies on the first pass having created them in file
                    // order.
                    fill(withRefs ? rows.get(i) : rows.addNew(), entries.getJSONObject(i), withRefs);
                }
            } else if (withRefs) {
                // Plain values were already written in the first pass.
                continue;
            } else if (p instanceof MuliLangTextProp) {
                obj.set(key, new LocaleString(String.valueOf(v)));
            } else if (p instanceof BooleanProp) {
                obj.set(key, Boolean.valueOf(String.valueOf(v)));
            } else if (p instanceof DateProp) {
                obj.set(key, TypeUtils.castToDate(v));
            } else if (v instanceof Number || v instanceof String) {
                // Numbers and strings are converted by property type, e.g. 12.5 becomes BigDecimal
                // 12.5 for a decimal and "3" becomes 3L for a long; other properties get the raw
                // value and other JSON value types are ignored.
                obj.set(key, p instanceof DecimalProp ? new BigDecimal(String.valueOf(v)) : p instanceof LongProp ? Long.valueOf(String.valueOf(v))
                    : p instanceof IntegerProp ? Integer.valueOf(String.valueOf(v)) : v);
            }
        }
    }

    private DynamicObject find(String entity, String number) {
        // Member entities resolve only to rows created in this import, returning null for unknown
        // numbers; other entities are loaded by number with only the id field.
        Map<String, DynamicObject> own = ownRows.get(entity);
        if (own != null) {
            return own.get(number);
        }
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("number", "=", number).toArray());
    }
}
