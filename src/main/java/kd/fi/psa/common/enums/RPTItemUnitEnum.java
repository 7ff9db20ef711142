/*
 * Ties amount unit values 1 to 5 to a localized name and a power-of-ten divisor. Units can be
 * looked up by value or by localized name, and each lookup returns null when nothing matches.
 */
package kd.fi.psa.common.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表项目取数的金额单位
 */
public enum RPTItemUnitEnum {
    YUAN(1, "元", "1"),
    THOUSAND_YUAN(2, "千元", "1000"),
    TEN_THOUSAND_YUAN(3, "万元", "10000"),
    MILLION_YUAN(4, "百万元", "1000000"),
    HUNDRED_MILLION_YUAN(5, "亿元", "100000000");

    private final int value;
    private final String name;
    private final BigDecimal divisor;

    RPTItemUnitEnum(int value, String name, String divisor) {
        this.value = value;
        this.name = name;
        // Built from the string so the BigDecimal is exact: TEN_THOUSAND_YUAN holds 10000, and
        // 1234500 divided by it is 123.45.
        this.divisor = new BigDecimal(divisor);
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RPTItemUnitEnum_" + value, "fi-psa-common");
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public static RPTItemUnitEnum getEnum(int value) {
        for (RPTItemUnitEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matching uses getName, so only names in the current language are found.
     */
    public static RPTItemUnitEnum getEnumByName(String name) {
        for (RPTItemUnitEnum e : values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
