/*
 * Carries the same six codes as DimensionTypeEnum, plus comparison helpers that accept an enum
 * constant, a raw code or a DynamicObject with a dimensiontype field.
 */
package kd.fi.psa.common.base.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度类型（psa_dimension.dimensiontype）
 */
public enum FAFDimensionTypeEnum {
    DATABASE("1"), ASSISTANTDATA("2"), DENUMS("3"), PERIOD("4"), DATE("5"), OTHER("6");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取值来自基础资料（含辅助资料、期间）
     */
    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }

    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 与枚举、编码或维度对象(dimensiontype)比较
     */
    public boolean eq(Object other) {
        if (other instanceof FAFDimensionTypeEnum) {
            return this == other;
        }
        if (other instanceof DynamicObject) {
            return code.equals(((DynamicObject) other).getString("dimensiontype"));
        }
        // Anything else is compared by its string form, so both "4" and the Integer 4 equal
        // PERIOD; null never matches.
        return other != null && code.equals(String.valueOf(other));
    }

    /**
     * 同一取值场景：期间维度的值也取自基础资料（期间），属基础资料场景
     */
    public boolean eqScene(Object other) {
        // Only DATABASE widens: DATABASE.eqScene("4") is true, while PERIOD.eqScene("1") stays
        // false.
        return eq(other) || (this == DATABASE && PERIOD.eq(other));
    }
}
