/*
 * Lists the value kinds of an index. Each code doubles as the result-set column name and is used
 * to build column captions.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 指标的值类型：本期值与其比较值。结果集中以编码为列名。环比、同比为变动率（如 0.125 即 12.5%）。
 */
public enum FAFComparisonEnum {
    C_00("C_00", "本期值"),
    C_01("C_01", "环比"),
    C_02("C_02", "上期值"),
    C_03("C_03", "同比"),
    C_04("C_04", "上年同期值");

    private final String code;
    private final String description;

    FAFComparisonEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the code itself, because column names and codes are the same.
     */
    public String getFieldName() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static FAFComparisonEnum getEnum(String code) {
        for (FAFComparisonEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 值类型列的标题：指标名称-值类型；不是值类型列时为 null
     */
    public static String getCaption(String indexName, String fieldName) {
        // For example, index name "idx" with field "C_03" gives "idx-同比". A field that is not a
        // value-kind code, such as "amount", gives null.
        FAFComparisonEnum e = getEnum(fieldName);
        return e == null ? null : indexName + "-" + e.description;
    }
}
