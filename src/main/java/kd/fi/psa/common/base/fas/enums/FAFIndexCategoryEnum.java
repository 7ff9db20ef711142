/*
 * Index category codes: "0" is elementary and "1" composite. eq compares the string form of any
 * object and returns false for null.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 指标分类（psa_fasindex.category）：基础指标、复合指标
 */
public enum FAFIndexCategoryEnum {
    ELEMENTARY("0"), COMPOSITE("1");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(Object code) {
        return code != null && this.code.equals(String.valueOf(code));
    }
}
