/*
 * Holds the single comparison code C_00 used when fetching index values.
 */
package kd.fi.psa.common.diagnosis.enums;

/**
 * 指标取数的比较类型：C_00 本期值
 */
public enum FasIndexComparisonEnum {
    C_00("C_00");

    private final String code;

    FasIndexComparisonEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
