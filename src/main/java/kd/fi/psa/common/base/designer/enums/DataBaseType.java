/*
 * Database kinds for a model's data tables, with stored codes "0" and "1".
 */
package kd.fi.psa.common.base.designer.enums;

/**
 * 分析模型数据表所在的数据库类型（psa_analysismodel.databasetype）
 */
public enum DataBaseType {
    /**
     * 关系型数据库
     */
    RDB("0"),
    /**
     * 列式数据库
     */
    ClickHouse("1");

    private final String code;

    DataBaseType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未设置类型的模型为关系型数据库
     */
    public static DataBaseType getByCode(String code) {
        for (DataBaseType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        // Any unmatched code, null included, yields RDB rather than null.
        return RDB;
    }
}
