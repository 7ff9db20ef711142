/*
 * Aggregation codes for elementary indexes, with lookup by code.
 */
package kd.fi.psa.common.base.fas.enums;

/**
 * 基础指标的聚合方式（psa_fasindex.aggregate）
 */
public enum FAFIndexAggregateEnum {
    SUM("SUM"), AVG("AVG"), MAX("MAX"), MIN("MIN"), COUNT("COUNT"), LIST("LIST");

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(Object code) {
        // Compares String.valueOf of the argument, so any object whose text is "SUM" matches SUM;
        // null never matches.
        return code != null && this.code.equals(String.valueOf(code));
    }

    public static FAFIndexAggregateEnum getEnum(String code) {
        for (FAFIndexAggregateEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
