/*
 * Queries ai_asstacttype for rows whose enable flag is "1", ordered by id, and returns number to
 * name. The LinkedHashMap keeps query order. If a number repeats, it keeps its first position but
 * ends up with the last row's name.
 */
package kd.fi.psa.business.base.datasync;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据同步的业务查询
 */
public class DataSyncBusinessHelper {

    /**
     * 业务凭证的度量维度字段：可用的辅助核算类型，编码到名称
     */
    public static Map<String, String> getAIasstacttypeMeasureFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_asstacttype", "number,name", new QFilter("enable", "=", "1").toArray(), "id")) {
            fields.put(row.getString("number"), row.getString("name"));
        }
        return fields;
    }
}
