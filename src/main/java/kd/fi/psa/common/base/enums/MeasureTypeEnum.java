/*
 * Measure kinds coded "1" for ordinary and "2" for calculated, with reverse lookup.
 */
package kd.fi.psa.common.base.enums;

/**
 * 度量类型（psa_measure.measuretype）
 */
public enum MeasureTypeEnum {
    ORDINARY("1"), CALCULATION("2");

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code yields null, so the result must be checked before a switch on it.
     */
    public static MeasureTypeEnum getEnum(String code) {
        for (MeasureTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
