/*
 * Lookups for joint-query configuration: accounts and report templates of a model for a
 * data-source type, and the account mappings already saved for a data source. Each method returns
 * a new mutable collection and runs one query. The account and template entity names come from
 * entityMap, which holds only the BCM source type, so every other type yields empty results.
 */
package kd.fi.psa.business.helper.anls;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

/**
 * 联查配置（psa_jointqueryconfig）：数据源的体系科目、报表模板与已有的科目映射
 */
public class JointQueryConfigHelper {
    /** 数据源类型 → (科目实体, 报表模板实体) */
    public static final Map<String, Pair<String, String>> entityMap = Collections.singletonMap(
            OlapFromServiceEnum.BCM.getDatasourcecode(), new Pair<>("bcm_accountmembertree", "bcm_templateentity"));

    /**
     * 体系中这些编码的科目：编码 → id
     */
    public static Map<String, Long> getAccounts(String modelType, Long modelId, Set<String> numbers) {
        // Key of the pair is the account entity; getTemplates uses the value, the template entity.
        Pair<String, String> entities = entityMap.get(modelType);
        Map<String, Long> result = new HashMap<>(16);
        // An unknown source type or a null model returns an empty map without querying.
        if (entities == null || modelId == null) {
            return result;
        }
        QFilter filter = new QFilter("model.id", "=", modelId).and("number", "in", numbers);
        for (DynamicObject row : QueryServiceHelper.query(entities.getKey(), "id,number", filter.toArray())) {
            // If two rows in the model share a number, the later row's id wins.
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    /**
     * 体系中的报表模板：编码 → id
     */
    public static Map<String, Long> getTemplates(String modelType, Long modelId) {
        Pair<String, String> entities = entityMap.get(modelType);
        Map<String, Long> result = new HashMap<>(16);
        if (entities == null || modelId == null) {
            return result;
        }
        // The template lookup filters only by model, so every template of the model is returned.
        for (DynamicObject row : QueryServiceHelper.query(entities.getValue(), "id,number",
                new QFilter("model.id", "=", modelId).toArray())) {
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    /**
     * 数据源已有映射的科目 id
     */
    public static Set<Long> queryAccountIds(Long datasourceId) {
        // A set, so an account mapped in several config rows appears once.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("psa_jointqueryconfig", "account",
                new QFilter("datasource", "=", datasourceId).toArray())) {
            ids.add(row.getLong("account"));
        }
        return ids;
    }

    /**
     * 数据源已有的映射：科目 id → 整条联查配置
     */
    public static Map<Long, DynamicObject> queryAccounts(Long datasourceId) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Full objects are loaded, not just queried, because callers get each whole config row.
        for (DynamicObject row : BusinessDataServiceHelper.load("psa_jointqueryconfig",
                "datasource,accounttype,account,templatetype,template", new QFilter("datasource", "=", datasourceId).toArray())) {
            // The account_id property reads the id of the account reference. When two configs
            // point at the same account, the last one loaded replaces the earlier one.
            result.put(row.getLong("account_id"), row);
        }
        return result;
    }
}
