/*
 * Reads data sync schemes and task records. One method gathers the distinct analysis models used
 * by the schemes a list filter selects; the other reads a task's fetch count.
 */
package kd.fi.psa.common.base.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据同步方案（psa_syncdataschema）的查询
 */
public class FAFSyncDataSchemeHelper {

    /**
     * 列表常用过滤的取值：过滤下各方案所用的分析模型，键 "analysismodel"，值为"id,名称"
     */
    public static Map<String, LinkedHashSet<String>> queryCommonFilter(QFilter[] filters) {
        LinkedHashSet<String> models = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("psa_syncdataschema", "analysismodel.id,analysismodel.name", filters,
            "analysismodel.id")) {
            // Schemes with no analysis model come back with id 0 and are skipped. The set keeps
            // each id,name pair once, in the id order of the query, e.g. 1001,Sales.
            if (row.getLong("analysismodel.id") != 0L) {
                models.add(row.getLong("analysismodel.id") + "," + row.getString("analysismodel.name"));
            }
        }
        Map<String, LinkedHashSet<String>> map = new HashMap<>(2);
        map.put("analysismodel", models);
        return map;
    }

    /**
     * 一次取数任务（psa_taskmanagement）获取的数据条数
     */
    public static int getFetchDataCount(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("psa_taskmanagement", "fetchcount", new QFilter("id", "=", taskId).toArray());
        // A missing task yields 0 rather than null.
        return task == null ? 0 : task.getInt("fetchcount");
    }
}
