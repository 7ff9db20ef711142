/*
 * Three time kinds coded "1" for PERIOD, "2" for DATE and "3" for OTHER.
 */
package kd.fi.psa.common.base.enums;

/**
 * 取数时间类型：按期间或按日期
 */
public enum TimeTypeEnum {
    PERIOD("1"), DATE("2"), OTHER("3");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for any code outside that set, and for null.
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
