/*
 * Reads data source configuration records and, for OLAP sources, fetches the dimensions of the
 * system named in a parameter setting. Lookups by id return null when the record or the needed
 * field is missing. The system id is read from the JSON in paramsrc_tag.
 */
package kd.fi.psa.common.base.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.ParamBuilder;
import kd.fi.psa.common.base.olap.driver.RequestFactoryBuilder;

/**
 * 数据源配置（psa_datasourceconfig）
 */
public class FAFDataSourceConfigHelper {

    /**
     * 按参数设置（paramsrc_tag）中的体系取多维维度
     */
    public static Collection<OlapServerDimemsionMetaInfo> getDimensionFromParamSetting(OlapFromServiceEnum serviceEnum, String paramSetting) {
        // Parses the module id from the setting once. The callback below sets it on the request
        // parameters and returns the same object.
        Long moduleId = ParamBuilder.getParam(serviceEnum, paramSetting).getModuleId();
        // Copies the values into a new list, so callers can change the list without touching the
        // map it came from.
        return new ArrayList<>(RequestFactoryBuilder.getAllDim(serviceEnum, p -> {
            p.setModuleId(moduleId);
            return p;
        }).values());
    }

    /**
     * 数据源所取数的实体（参数 paramsrc）
     */
    public static String queryEntityById(Object dataSourceId) {
        DynamicObject row = QueryServiceHelper.queryOne("psa_datasourceconfig", "paramsrc", new QFilter("id", "=", dataSourceId).toArray());
        // Null when no record has this id.
        return row == null ? null : row.getString("paramsrc");
    }

    /**
     * 所选数据源中预置数据源的名称
     */
    public static List<String> filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(Object[] primaryKeys) {
        // Keeps only records among the given keys that are flagged issystem. Number is queried but
        // only names are returned.
        QFilter filter = new QFilter("id", "in", primaryKeys).and("issystem", "=", Boolean.TRUE);
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("psa_datasourceconfig", "number,name", filter.toArray())) {
            names.add(row.getString("name"));
        }
        return names;
    }

    /**
     * 数据源：id、编码、参数设置与类型
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryData(QFilter[] filters) {
        return QueryServiceHelper.query("psa_datasourceconfig", "id,number,name,paramsrc_tag,datasource_type", filters);
    }

    public static DynamicObject loadData(long id) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(id, "psa_datasourceconfig");
    }

    /**
     * 数据源参数设置（paramsrc_tag）中的体系 id；没有时为 null
     */
    public static String querySystemId(long id) {
        DynamicObject row = QueryServiceHelper.queryOne("psa_datasourceconfig", "paramsrc_tag", new QFilter("id", "=", id).toArray());
        String tag = row == null ? null : row.getString("paramsrc_tag");
        // A missing record, null tag or blank tag returns null without parsing.
        if (tag == null || tag.trim().isEmpty()) {
            return null;
        }
        // Takes the system key of the JSON object. For example, tag {"system":123} returns "123",
        // and a tag without that key returns null. Text that is not a JSON object makes fastjson
        // throw a parse error.
        Object system = com.alibaba.fastjson.JSON.parseObject(tag).get("system");
        return system == null ? null : String.valueOf(system);
    }
}
