package kd.fi.psa.common.base.fas.enums;

/**
 * 指标取数参数的比较方式（比较方式资料的编码）
 */
public enum FAFParamsCompareEnum {
    COMPARE_IN_0("0", "包含", "包含 %s"),
    COMPARE_DATE_BETWEEN_AND_1("1", "介于", "介于 %s"),
    COMPARE_NOT_IN_2("2", "不包含", "不包含 %s"),
    COMPARE_MATCHING_A("A", "匹配变量", "匹配 %s");

    private final String id;
    private final String name;
    private final String text;

    FAFParamsCompareEnum(String id, String name, String text) {
        this.id = id;
        this.name = name;
        this.text = text;
    }

    /**
     * 比较方式资料的主键，与其编码相同
     */
    public String getId() {
        return id;
    }

    /**
     * 比较方式编码（同主键）
     */
    public String getCode() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 条件文本的格式，%s 为取值文本
     */
    public String getText() {
        return text;
    }

    public boolean eq(Object code) {
        return code != null && id.equals(String.valueOf(code));
    }

    public static FAFParamsCompareEnum getEnum(String id) {
        for (FAFParamsCompareEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
