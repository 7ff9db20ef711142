/*
 * Two detail-data origins with string codes "1" and "2", resolvable back from a code.
 */
package kd.fi.psa.common.base.enums;

/**
 * 明细数据的来源（datastatus）：取数得到的源数据，或补录数据
 */
public enum DataStatusEnum {
    SOURCE("1"), SUPPLEMENTARY("2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null when no code matches, including a null argument.
     */
    public static DataStatusEnum getEnum(String code) {
        for (DataStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
