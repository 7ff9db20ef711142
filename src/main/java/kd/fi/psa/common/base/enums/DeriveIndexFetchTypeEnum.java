/*
 * Gives the two fetch modes their stored codes: SYSTEM_CALC is "0", FASINDEX "1".
 */
package kd.fi.psa.common.base.enums;

/**
 * 衍生指标的取数方式：系统计算、指标取值
 */
public enum DeriveIndexFetchTypeEnum {
    SYSTEM_CALC("0"), FASINDEX("1");

    private final String code;

    DeriveIndexFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
