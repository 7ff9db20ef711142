/*
 * Unit type codes "1" to "3" for indexes. eq compares the string form of any object, so Integer 2
 * matches UNIT_QUANTITY, and null matches nothing.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 指标的单位类型（psa_fasindex.unitcategory）：金额、数量、数值
 */
public enum FAFIndexUnitEnum {
    UNIT_MONEY("1"), UNIT_QUANTITY("2"), UNIT_NUMERICAL("3");

    private final String code;

    FAFIndexUnitEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(Object code) {
        return code != null && this.code.equals(String.valueOf(code));
    }
}
