/*
 * Wraps calls to the GaiRagService business service in the ai app's gai cloud, which create and
 * delete knowledge bases and add or delete knowledge entries; each boolean call maps a null or
 * non-true reply to false. execBatchAddKnowledge builds on addKnowledge. It loads a dimension
 * config's source members, turns each member into one text entry, sends them all in one batch,
 * writes a sync log under the relevance tag, and sets that tag on the config. The config is
 * changed in memory only and is not saved here.
 */
package kd.fi.psa.business.base.vector;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 向量知识库：知识库的创建、删除与知识的增删（AI平台的检索增强服务）
 */
public class VectorSchemaHelper {

    private static final String SERVICE = "GaiRagService";

    public static String createSchema(String name) {
        // Returns the new knowledge base's number; both processors treat an empty reply as a
        // failed create.
        return DispatchServiceHelper.invokeBizService("ai", "gai", SERVICE, "createSchema", name);
    }

    public static boolean delSchema(String schemaNumber) {
        Boolean result = DispatchServiceHelper.invokeBizService("ai", "gai", SERVICE, "deleteSchema", schemaNumber);
        // Boolean.TRUE.equals turns a null reply into false instead of failing on unboxing.
        return Boolean.TRUE.equals(result);
    }

    /**
     * 知识：知识ID -> 文本。知识库异步存入，存完后以关联标识（可为空）回调 VectorSynService
     */
    public static boolean addKnowledge(String schemaNumber, Map<String, String> knowledge, String relevance) {
        // VectorSynService is passed as the callback service name, along with the relevance tag it
        // will receive back.
        Boolean result = DispatchServiceHelper.invokeBizService("ai", "gai", SERVICE, "addKnowledge", schemaNumber, knowledge,
            "VectorSynService", relevance);
        return Boolean.TRUE.equals(result);
    }

    public static boolean deleteKnowledge(String schemaNumber, List<String> knowledgeIds) {
        Boolean result = DispatchServiceHelper.invokeBizService("ai", "gai", SERVICE, "deleteKnowledge", schemaNumber, knowledgeIds);
        return Boolean.TRUE.equals(result);
    }

    /**
     * 将维度向量配置的来源数据（基础资料或辅助资料）批量加入其知识库，并以关联标识记录同步日志（成功、失败的数据ID及同步数量）。
     * 配置记下本次的关联标识。返回 "true"、"false" 或失败原因。
     */
    public static String execBatchAddKnowledge(DynamicObject config, String relevance) {
        String schemaNumber = config.getString("schemanumber");
        String fieldNumber = config.getString("fieldnumber");
        // A missing knowledge base or source returns this localized text, which is neither "true"
        // nor "false", so the caller can show it as the reason.
        if (StringUtils.isBlank(schemaNumber) || StringUtils.isBlank(fieldNumber)) {
            return ResManager.loadKDString("维度配置缺少知识库或来源。", "VectorSchemaHelper_0", "fi-psa-business");
        }
        boolean basedata = "Basedata".equals(config.getString("fieldtype"));
        List<DynamicObject> members = new ArrayList<>();
        // fieldnumber is a comma list. For base data, each item is an entity number and all its
        // rows are queried. Otherwise, each item is an assistant data group id; e.g. "1001,1002"
        // queries the details of two groups.
        for (String field : fieldNumber.trim().split(",")) {
            if (basedata) {
                members.addAll(QueryServiceHelper.query(field, "id,number,name", new QFilter[0]));
            } else {
                members.addAll(QueryServiceHelper.query("bos_assistantdata_detail", "id,number,name",
                    new QFilter("group", "=", Long.parseLong(field)).toArray()));
            }
        }
        List<Long> success = new ArrayList<>();
        List<Long> fail = new ArrayList<>();
        Map<String, String> knowledge = new LinkedHashMap<>();
        for (DynamicObject member : members) {
            String name = member.getString("name");
            // Members lacking a number or a name go to the fail list and are not sent.
            if (StringUtils.isBlank(member.getString("number")) || StringUtils.isBlank(name)) {
                fail.add(member.getLong("id"));
            } else {
                // Keyed by the member id as a string. The text is the trimmed fieldproperty, a
                // full-width colon, the number, a space and the name, e.g. "Customer：C001 Acme".
                knowledge.put(String.valueOf(member.getLong("id")),
                    config.getString("fieldproperty").trim() + "：" + member.getString("number") + " " + name);
                success.add(member.getLong("id"));
            }
        }
        // An empty batch skips the service call but still writes a log; a rejected batch returns
        // "false" before any log is written.
        if (!knowledge.isEmpty() && !addKnowledge(schemaNumber, knowledge, relevance)) {
            return "false";
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("psa_dim_vector_synlog");
        log.set("relevance", relevance);
        log.set("synnum", success.size());
        // Success and fail ids are stored as comma-joined strings; synnum counts only the
        // successes.
        log.set("billsuccess_tag", success.stream().map(String::valueOf).collect(Collectors.joining(",")));
        log.set("billfail_tag", fail.stream().map(String::valueOf).collect(Collectors.joining(",")));
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // Storing the relevance tag on the config links it to the log just saved.
        config.set("relevance", relevance);
        return "true";
    }
}
