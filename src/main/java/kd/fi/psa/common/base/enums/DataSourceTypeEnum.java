/*
 * Maps each data-source kind to its lower-case string code and back.
 */
package kd.fi.psa.common.base.enums;

/**
 * 数据源类型（datasource_type）
 */
public enum DataSourceTypeEnum {
    ENTITY("entity"), INV_PERIODBALANCE("inv_periodbalance"), BIZVOUCHER("bizvoucher"), BCM("bcm"), EPM("epm");

    private final String code;

    DataSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match on code; an unknown code or null gives null.
     */
    public static DataSourceTypeEnum getEnum(String code) {
        for (DataSourceTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
