/*
 * Maps the data range codes current and yeartodate to constants. getEnum matches the code exactly
 * and returns null for any other code, including null.
 */
package kd.fi.psa.common.enums;

/**
 * 数据服务映射的取数期间范围（daterange）：当期、本年累计
 */
public enum DateRangeEnum {
    CURRENT("current"), YEARTODATE("yeartodate");

    private final String code;

    DateRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DateRangeEnum getEnum(String code) {
        for (DateRangeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
