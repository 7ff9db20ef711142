/*
 * Loads an analysis system setting and counts the records that belong to a system in each
 * dependent entity. The count walks SYSTEM_FIELDS and filters each entity on its own reference
 * field, so adding an entity there adds it to the counts.
 */
package kd.fi.psa.common.base.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分析体系查询
 */
public class FAFAnasystemSettingHelper {

    /**
     * Each entity that belongs to an analysis system, with the field that refers to the system.
     */
    public static final Map<String, String> SYSTEM_FIELDS = new LinkedHashMap<>();

    static {
        SYSTEM_FIELDS.put("psa_dimension", "system");
        SYSTEM_FIELDS.put("psa_measure", "system");
        SYSTEM_FIELDS.put("psa_analysismodel", "analysis_system");
        SYSTEM_FIELDS.put("psa_mappingrelationship", "anasystem");
        SYSTEM_FIELDS.put("psa_syncdataschema", "model");
    }

    public static DynamicObject getAnasystemSettingById(Object anaSystemId) {
        return BusinessDataServiceHelper.loadSingle(anaSystemId, "psa_anasystemsetting");
    }

    /**
     * 分析体系下维度、度量、模型、映射关系、同步方案的数量，按实体标识
     */
    public static Map<String, Integer> getAnaSystemEachPropertyCount(Long anaSystemId) {
        // One key per entity in SYSTEM_FIELDS. A system with no records gets zeros, not missing
        // keys.
        Map<String, Integer> counts = new HashMap<>(8);
        for (Map.Entry<String, String> entry : SYSTEM_FIELDS.entrySet()) {
            QFilter filter = new QFilter(entry.getValue(), "=", anaSystemId);
            // Counts by loading the id of every matching row and taking the collection size.
            counts.put(entry.getKey(), QueryServiceHelper.query(entry.getKey(), "id", filter.toArray()).size());
        }
        return counts;
    }
}
