/*
 * Source systems with stored codes NEW "0", EPM "2", BCM "3"; no constant uses "1".
 */
package kd.fi.psa.common.base.enums;

/**
 * 来源体系（psa_dimension/psa_measure.systemsource）
 */
public enum ImportSystemSourceTypeEnum {
    NEW("0"), EPM("2"), BCM("3");

    private final String code;

    ImportSystemSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A code without a constant, "1" among them, gives null.
     */
    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        for (ImportSystemSourceTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
