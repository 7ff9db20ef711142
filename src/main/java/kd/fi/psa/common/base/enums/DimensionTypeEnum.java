/*
 * Six dimension kinds with string codes "1" to "6", resolvable from a code.
 */
package kd.fi.psa.common.base.enums;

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

    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the constant, not a string: it delegates to getEnum, so an unknown code gives null.
     */
    public static DimensionTypeEnum getCode(String code) {
        return getEnum(code);
    }
}
