/*
 * Callback run after the knowledge base stores a batch. It moves synstatus forward only for rows
 * still in the expected earlier state, so rows in any other state are left as they are.
 */
package kd.fi.psa.business.base.vector;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.vector.processor.AgentIndexVectorProcessor;

/**
 * 向量同步回调（fi/psa/VectorSynService）：知识库异步存入一批知识后，其中同步中（B）的AI语义指标置为已同步（C），
 * 该批（关联标识）同步中（A）的维度同步日志置为已结束（B）
 */
public class VectorSynService {

    public void afterAddKnowledge(String schemaNumber, String relevance, List<String> knowledgeIds) {
        // Only batches for the index knowledge base touch psa_agentindex; their knowledge ids are
        // index pks and are parsed to Long.
        if (schemaNumber.equals(AgentIndexVectorProcessor.getAgentParam().get("indexvectornumber"))) {
            List<Long> ids = knowledgeIds.stream().map(Long::valueOf).collect(Collectors.toList());
            setStatus("psa_agentindex", new QFilter("id", "in", ids), "B", "C");
        }
        // Batches added with a blank relevance, such as the index sync that passes null, skip the
        // log update.
        if (StringUtils.isNotEmpty(relevance)) {
            setStatus("psa_dim_vector_synlog", new QFilter("relevance", "=", relevance), "A", "B");
        }
    }

    private static void setStatus(String entity, QFilter filter, String from, String to) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,synstatus",
            new QFilter[]{filter, new QFilter("synstatus", "=", from)});
        for (DynamicObject row : rows) {
            row.set("synstatus", to);
        }
        // Also runs when no row matched; only rows that were in the from state when loaded are
        // changed.
        SaveServiceHelper.update(rows);
    }
}
