/*
 * Comparison operators for index fetch parameters. Each has its compare-type code, the primary key
 * of its compare-type record and a display template. eq and getEnum both match on the code, and
 * getEnum returns null for an unknown or null code.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 指标取数参数的比较方式（比较方式资料 psa_comparetype，按编码）
 */
public enum FAFParamsCompareEnum {
    /**
     * String.format(getText(), values) builds the condition text. For example, "A, B" with
     * COMPARE_NOT_IN_2 gives "不包含 A, B".
     */
    COMPARE_IN_0("0", 880101L, "包含 %s"),
    COMPARE_DATE_BETWEEN_AND_1("1", 880102L, "介于 %s"),
    COMPARE_NOT_IN_2("2", 880103L, "不包含 %s"),
    COMPARE_MATCHING_A("A", 880104L, "匹配 %s");

    private final String number;
    private final Long id;
    private final String text;

    FAFParamsCompareEnum(String number, Long id, String text) {
        this.number = number;
        this.id = id;
        this.text = text;
    }

    /**
     * 比较方式资料的主键
     */
    public Long getId() {
        return id;
    }

    /**
     * 比较方式编码（同 getNumber）
     */
    public String getCode() {
        return number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 条件文本的格式，%s 为取值文本
     */
    public String getText() {
        return text;
    }

    /**
     * 与比较方式的编码比较
     */
    public boolean eq(Object number) {
        return number != null && this.number.equals(String.valueOf(number));
    }

    public static FAFParamsCompareEnum getEnum(String number) {
        for (FAFParamsCompareEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
