/*
 * Holds one node of a parsed formula: its kind, its text and its ordered children (left then right
 * operand, or argument then period or exponent), which FormulaEngine builds while parsing and
 * walks when expanding, collecting or evaluating.
 */
package kd.fi.psa.business.base.formula.node;

import java.util.ArrayList;
import java.util.List;

/**
 * 指标公式的语法树节点：数字、指标（变量）、四则运算、负号与函数（offset、power）
 */
public class ExpressionNode {

    public enum Type {
        NUMBER, VARIABLE, OPERATOR, NEGATE, FUNCTION
    }

    private final Type type;
    /**
     * 数字文本、指标编码、运算符或函数名（小写）
     */
    private final String text;
    private final List<ExpressionNode> children = new ArrayList<>(2);

    public ExpressionNode(Type type, String text, ExpressionNode... children) {
        this.type = type;
        this.text = text;
        for (ExpressionNode child : children) {
            this.children.add(child);
        }
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the live list, not a copy; FormulaEngine.expand replaces entries through it.
     */
    public List<ExpressionNode> getChildren() {
        return children;
    }

    public ExpressionNode getChild(int index) {
        return children.get(index);
    }
}
