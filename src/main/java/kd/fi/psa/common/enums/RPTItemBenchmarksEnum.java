/*
 * Ties each benchmark value 1 to 3 to a display name and a comparison code, so PREVIOUS has value
 * 2 and comparison C_02. getName loads the name from resources on each call, under
 * RPTItemBenchmarksEnum_ plus the value.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表项目取数的比较基准：本期、上期、上年同期（值类型 FAFComparisonEnum）
 */
public enum RPTItemBenchmarksEnum {
    CURRENT("1", "本期", "C_00"),
    PREVIOUS("2", "上期", "C_02"),
    LAST_YEAR("3", "上年同期", "C_04");

    private final String value;
    private final String name;
    private final String comparison;

    RPTItemBenchmarksEnum(String value, String name, String comparison) {
        this.value = value;
        this.name = name;
        this.comparison = comparison;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RPTItemBenchmarksEnum_" + value, "fi-psa-common");
    }

    public String getComparison() {
        return comparison;
    }

    public static RPTItemBenchmarksEnum getEnum(String value) {
        for (RPTItemBenchmarksEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Compares against the localized name, so the name must be in the current language. Unmatched
     * or null names give null.
     */
    public static RPTItemBenchmarksEnum getEnumByName(String name) {
        for (RPTItemBenchmarksEnum e : values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
