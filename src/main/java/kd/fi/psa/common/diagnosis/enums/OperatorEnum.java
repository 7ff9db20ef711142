/*
 * Maps the four arithmetic symbols to constants with fixed display names. getOperatorEnum matches
 * the symbol exactly, so + gives PLUS, and returns null for any other text, including null.
 */
package kd.fi.psa.common.diagnosis.enums;

/**
 * 指标关系的运算符
 */
public enum OperatorEnum {
    PLUS("+", "加"), MINUS("-", "减"), MULTIPLY("*", "乘"), DIVIDE("/", "除");

    private final String operator;
    private final String name;

    OperatorEnum(String operator, String name) {
        this.operator = operator;
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public String getName() {
        return name;
    }

    public static OperatorEnum getOperatorEnum(String operator) {
        for (OperatorEnum e : values()) {
            if (e.operator.equals(operator)) {
                return e;
            }
        }
        return null;
    }
}
