/*
 * Maps dimension type codes 1 to 6 to constants. getEnum looks for an exact code match and returns
 * null for unknown or null codes. isDataBaseType is true only for codes 1, 2 and 4.
 */
package kd.fi.psa.common.diagnosis.enums;

/**
 * 维度类型（psa_dimension.dimensiontype）
 */
public enum DimensionTypeEnum {
    DATABASE("1"), ASSISTANTDATA("2"), DENUMS("3"), PERIOD("4"), DATE("5"), OTHER("6");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取值来自基础资料（含辅助资料、期间）
     */
    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }

    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
