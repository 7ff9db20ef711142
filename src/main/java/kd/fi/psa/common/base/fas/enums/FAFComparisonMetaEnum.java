/*
 * Prefixes naming the previous-period and last-year columns of an index during calculation, each
 * with a caption suffix. For index code X, the previous column is P_X.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 计算过程中参与指标的比较值列：前缀加指标编码
 */
public enum FAFComparisonMetaEnum {
    PREVIOUS("P_", "(上期)"),
    LAST_YEAR("Y_", "(上年同期)");

    private final String prefix;
    private final String description;

    FAFComparisonMetaEnum(String prefix, String description) {
        this.prefix = prefix;
        this.description = description;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDescription() {
        return description;
    }
}
