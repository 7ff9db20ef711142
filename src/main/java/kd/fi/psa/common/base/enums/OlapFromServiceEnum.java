/*
 * Two OLAP source services whose code also serves as their data-source type code.
 */
package kd.fi.psa.common.base.enums;

/**
 * 多维数据来源服务：预算(epm)、合并(bcm)
 */
public enum OlapFromServiceEnum {
    EPM("epm"), BCM("bcm");

    private final String code;

    OlapFromServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 数据源类型（datasource_type）中的编码
     */
    public String getDatasourcecode() {
        // Returns the same string as getCode, e.g. "bcm" for BCM, which equals the code of
        // DataSourceTypeEnum.BCM.
        return code;
    }

    /**
     * Null for a code with no constant.
     */
    public static OlapFromServiceEnum getEnum(String code) {
        for (OlapFromServiceEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
