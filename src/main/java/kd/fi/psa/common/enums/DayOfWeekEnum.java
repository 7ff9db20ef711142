/*
 * Gives localized weekday names by code. For a Calendar Monday, DAY_OF_WEEK 2 minus 1 is code 1,
 * and getName loads its text under the key DayOfWeekEnum_1. A code outside 0 to 6 gives an empty
 * string.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 星期：编码为 Calendar.DAY_OF_WEEK - 1（0 为星期日）
 */
public enum DayOfWeekEnum {
    SUNDAY(0, "星期日"), MONDAY(1, "星期一"), TUESDAY(2, "星期二"), WEDNESDAY(3, "星期三"),
    THURSDAY(4, "星期四"), FRIDAY(5, "星期五"), SATURDAY(6, "星期六");

    private final int code;
    private final String name;

    DayOfWeekEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public static String getName(int code) {
        for (DayOfWeekEnum e : values()) {
            if (e.code == code) {
                return ResManager.loadKDString(e.name, "DayOfWeekEnum_" + code, "fi-psa-common");
            }
        }
        return "";
    }
}
