/*
 * Builds one summary for an index model, a period and a set of organisations, and writes it to a
 * distributed cache as JSON. The model supplies its table and the names of its org and period
 * columns. Each matching row becomes an ordered map of org, index, value type and value. The cache
 * key joins system, model and period ids.
 */
package kd.fi.psa.business.helper.anls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.designer.enums.FieldLang;

/**
 * 指标物化：把指标模型在某一分析期间、若干组织上同步好的指标值汇成总单（组织、指标、值类型、值），
 * 存入分布式缓存，供分析首页按体系、模型、期间读取
 */
public class IndexMaterializationServiceHelper {

    /**
     * Cache region shared by writers and readers of the summaries.
     */
    public static final String REGION = "psa-index-materialization";

    public static void updateGeneralReceipt(Long systemId, Long modelId, Long periodId, List<Long> orgIds) {
        // Column names come from the model, so the filter and the selected fields match that
        // model's own table.
        IndexModelBusinessDynamic model = IndexModelBusinessDynamic.create(modelId);
        String org = model.getOrgField().getNumber();
        String period = model.getPeriodField().getNumber();
        QFilter filter = new QFilter(period, "=", periodId).and(org, "in", orgIds);
        String fields = String.join(",", org, FieldLang.index_pk.name(), FieldLang.index_valuetype.name(), FieldLang.index_value.name());
        List<Map<String, Object>> receipt = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(model.getTableNumber(), fields, filter.toArray())) {
            // LinkedHashMap keeps the keys in this order in the serialised JSON.
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("org", row.get(org));
            line.put("index", row.get(FieldLang.index_pk.name()));
            line.put("valuetype", row.get(FieldLang.index_valuetype.name()));
            line.put("value", row.get(FieldLang.index_value.name()));
            receipt.add(line);
        }
        // A put replaces any earlier summary under the same system|model|period key. The org list
        // is not part of the key, so a later call with other organisations overwrites the earlier
        // one. A query with no rows stores an empty JSON array.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(true, true))
            .put(systemId + "|" + modelId + "|" + periodId, JSON.toJSONString(receipt));
    }
}
