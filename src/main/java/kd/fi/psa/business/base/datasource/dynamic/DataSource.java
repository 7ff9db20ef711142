/*
 * A read-only view of a psa_datasourceconfig record. Each getter reads its field from the wrapped
 * DynamicObject on every call, so later changes to that object show through. getType turns the
 * stored datasource_type code into a DataSourceTypeEnum with getEnum.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

/**
 * 数据源（psa_datasourceconfig）：类型与所取数的实体（paramsrc）
 */
public class DataSource {
    private final DynamicObject config;

    public DataSource(DynamicObject config) {
        this.config = config;
    }

    public String getName() {
        return config.getString("name");
    }

    public DataSourceTypeEnum getType() {
        return DataSourceTypeEnum.getEnum(config.getString("datasource_type"));
    }

    public String getEntityNumber() {
        return config.getString("paramsrc");
    }
}
