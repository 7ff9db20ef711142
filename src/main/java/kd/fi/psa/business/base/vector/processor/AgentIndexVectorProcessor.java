/*
 * Manages the single knowledge base for AI semantic indexes, whose name and number live in the psa
 * app parameters of the root org. getAgentParam reads them, and createSchema writes them after a
 * successful create. synData sends or removes one knowledge entry per index, keyed by the index
 * pk. VectorSynService compares each batch's schema number with the indexvectornumber read here,
 * so these keys also steer the callback.
 */
package kd.fi.psa.business.base.vector.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.entity.AppMetadataCache;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;

/**
 * AI语义指标的向量知识库：知识库记在应用参数（根组织）indexvector、indexvectornumber 中，每个指标为一条知识
 */
public class AgentIndexVectorProcessor {

    private static AppParam appParam() {
        // Built anew on each call from the psa app id and the root org id.
        return new AppParam(AppMetadataCache.getAppInfo("psa").getId(), OrgUnitServiceHelper.getRootOrgId());
    }

    public static Map<String, String> getAgentParam() {
        Map<String, String> param = new HashMap<>(4);
        for (String key : new String[]{"indexvector", "indexvectornumber"}) {
            Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam(), key);
            // Missing values become empty strings, so callers test with isEmpty instead of
            // checking for null.
            param.put(key, value == null ? "" : String.valueOf(value));
        }
        return param;
    }

    /**
     * 创建指标知识库，并记入应用参数
     */
    public CreateSchemaResult createSchema(DynamicObject agentParamDy) {
        String name = ResManager.loadKDString("AI语义指标", "AgentIndexVectorProcessor_0", "fi-psa-business");
        String schemaNumber = VectorSchemaHelper.createSchema(name);
        if (StringUtils.isNotEmpty(schemaNumber)) {
            AppParam appParam = appParam();
            // Puts the two keys into the full loaded parameter map, so the save writes the other
            // parameters back as loaded.
            Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            params.put("indexvector", name);
            params.put("indexvectornumber", schemaNumber);
            SystemParamServiceHelper.saveAppParameter(appParam, params);
        }
        return new CreateSchemaResult(schemaNumber);
    }

    /**
     * 同步（deleteVector 为 true 时删除）指标的知识：指标名称及其衍生指标名称
     */
    public boolean synData(DynamicObject[] agentIndexes, Map<String, Object> paramMap) {
        String schemaNumber = getAgentParam().get("indexvectornumber");
        // Without a knowledge base nothing is sent and false is returned.
        if (StringUtils.isEmpty(schemaNumber)) {
            return false;
        }
        // Only a Boolean TRUE selects deletion; a string "true" or a missing key means add.
        if (Boolean.TRUE.equals(paramMap.get("deleteVector"))) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject index : agentIndexes) {
                ids.add(String.valueOf(index.getPkValue()));
            }
            return VectorSchemaHelper.deleteKnowledge(schemaNumber, ids);
        }
        Map<String, String> knowledge = new LinkedHashMap<>();
        for (DynamicObject index : agentIndexes) {
            // Joins the non-blank derived index names from entryentity with the ideographic comma,
            // e.g. A and B give "A、B"; with none, the joined text is empty.
            String derives = index.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("deriveindexname")).filter(StringUtils::isNotBlank).collect(Collectors.joining("、"));
            knowledge.put(String.valueOf(index.getPkValue()), String.format(ResManager.loadKDString("AI语义指标：%1$s；衍生指标：%2$s",
                "AgentIndexVectorProcessor_1", "fi-psa-business"), index.getString("name"), derives));
        }
        // Passes a null relevance, so the callback updates index statuses but no sync log.
        return VectorSchemaHelper.addKnowledge(schemaNumber, knowledge, null);
    }
}
