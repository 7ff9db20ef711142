/*
 * Turns indicator formula text into an ExpressionNode tree with a recursive-descent parser, then
 * walks that tree to expand composite indicators into base ones by querying psa_fasindex, find
 * offset calls, list indicator codes and evaluate with caller-supplied values. tokenize feeds
 * parse, which builds a private instance whose token list and cursor pos are shared by expression,
 * term and factor, so one instance parses exactly one formula. Precedence comes from the call
 * nesting: expression handles + and -, and calls term for * and /, which calls factor for unary
 * minus, brackets, numbers, functions and codes. evaluate relies on parse having checked that
 * every offset period is an integer constant.
 */
package kd.fi.psa.business.base.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode.Type;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;
import kd.fi.psa.common.base.fas.exception.FAFFormulaTranslationException;

/**
 * 指标公式引擎。公式由指标编码、数字、+ - * /、括号与函数 offset(指标,期数)、power(指标,指数) 组成，
 * 如 “(R01 - R02) / offset(R01, -1)”。
 */
public class FormulaEngine {

    public static final String OFFSET = "offset";
    public static final String POWER = "power";

    private final List<String> tokens;
    /**
     * Cursor into tokens; only take moves it forward, and parse checks that it reached the end.
     */
    private int pos;

    private FormulaEngine(List<String> tokens) {
        this.tokens = tokens;
    }

    /**
     * 把公式切成记号：编码或数字、运算符、括号、逗号；其他字符不合法
     */
    public static List<String> tokenize(String formula) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("+-*/(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int start = i;
                while (i < formula.length() && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_' || formula.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(formula.substring(start, i));
            } else {
                throw new FAFFormulaTranslationException(String.format("语法错误：不能识别的字符“%s”。", c));
            }
        }
        return tokens;
    }

    public static boolean isNumber(String token) {
        // Only unsigned decimals with digits on both sides of an optional point count, so "1." or
        // ".5" are not numbers and, not being functions, end up as indicator codes in factor.
        return token.matches("\\d+(\\.\\d+)?");
    }

    public static boolean isFunction(String token) {
        // Case-insensitive, so "OFFSET" or "Power" qualify; factor stores the lowercased name in
        // the node.
        return OFFSET.equalsIgnoreCase(token) || POWER.equalsIgnoreCase(token);
    }

    /**
     * 解析公式为语法树；语法错误抛出 FAFFormulaTranslationException
     */
    public static ExpressionNode parse(String formula) {
        FormulaEngine engine = new FormulaEngine(tokenize(formula));
        // Empty or whitespace-only text yields no tokens and is rejected before any parsing.
        if (engine.tokens.isEmpty()) {
            throw new FAFFormulaTranslationException("请输入表达式。");
        }
        ExpressionNode node = engine.expression();
        // expression stops at the first token it cannot continue with, so leftovers mean a stray
        // ')' or two operands side by side; "R01 R02" stops at R02.
        if (engine.pos < engine.tokens.size()) {
            throw new FAFFormulaTranslationException(")".equals(engine.tokens.get(engine.pos))
                ? "语法错误：括号不匹配。" : String.format("语法错误：“%s”处缺少运算符。", engine.tokens.get(engine.pos)));
        }
        return node;
    }

    private String peek() {
        // Returning null at the end lets the operator loops and the ')' and ',' checks simply not
        // match instead of throwing.
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String take() {
        // The only place where running out of tokens is reported, e.g. "R01 +" fails when term
        // asks for its second operand.
        if (pos >= tokens.size()) {
            throw new FAFFormulaTranslationException("语法错误：表达式不完整。");
        }
        return tokens.get(pos++);
    }

    private ExpressionNode expression() {
        // The loop builds left-associative trees: "8-3-2" becomes (8-3)-2 and evaluates to 3, not
        // 7.
        ExpressionNode left = term();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = take();
            left = new ExpressionNode(Type.OPERATOR, op, left, term());
        }
        return left;
    }

    private ExpressionNode term() {
        // Each operand of expression is a whole term, so * and / bind tighter: "1+2*3" is 1+(2*3).
        ExpressionNode left = factor();
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = take();
            left = new ExpressionNode(Type.OPERATOR, op, left, factor());
        }
        return left;
    }

    private ExpressionNode factor() {
        String token = take();
        // Unary minus recurses into factor, so it binds tighter than *: "-2*3" is (-2)*3 and "--1"
        // nests two NEGATE nodes; a leading '+' is not accepted and hits the operand check below.
        if ("-".equals(token)) {
            return new ExpressionNode(Type.NEGATE, token, factor());
        }
        if ("(".equals(token)) {
            ExpressionNode inner = expression();
            if (!")".equals(peek())) {
                throw new FAFFormulaTranslationException("语法错误：括号不匹配。");
            }
            take();
            return inner;
        }
        if (isNumber(token)) {
            return new ExpressionNode(Type.NUMBER, token);
        }
        if ("+*/),".contains(token)) {
            throw new FAFFormulaTranslationException(String.format("语法错误：“%s”前缺少运算对象。", token));
        }
        // A function name not followed by '(' falls through and becomes an indicator code named
        // offset or power.
        if (isFunction(token) && "(".equals(peek())) {
            take();
            ExpressionNode arg = expression();
            if (!",".equals(peek())) {
                throw new FAFFormulaTranslationException(String.format("语法错误：函数 %s 需要两个参数。", token));
            }
            take();
            ExpressionNode value = expression();
            if (!")".equals(peek())) {
                throw new FAFFormulaTranslationException("语法错误：括号不匹配。");
            }
            take();
            String name = token.toLowerCase();
            // offset's period must reduce to an integer literal, optionally negated: "offset(R01,
            // -1)" passes, while "offset(R01, 1.5)" or "offset(R01, R02)" is rejected.
            if (OFFSET.equals(name) && constant(value) == null) {
                throw new FAFFormulaTranslationException("语法错误：offset 函数的期数须为整数。");
            }
            return new ExpressionNode(Type.FUNCTION, name, arg, value);
        }
        return new ExpressionNode(Type.VARIABLE, token);
    }

    /**
     * 整数常量（含负号）的值，否则为 null
     */
    private static Integer constant(ExpressionNode node) {
        // Only digit-only NUMBER nodes qualify; digits beyond int range make Integer.valueOf throw
        // NumberFormatException.
        if (node.getType() == Type.NUMBER && node.getText().matches("\\d+")) {
            return Integer.valueOf(node.getText());
        }
        if (node.getType() == Type.NEGATE) {
            // Each NEGATE flips the sign of its child's constant, so "--2" gives 2.
            Integer inner = constant(node.getChild(0));
            return inner == null ? null : -inner;
        }
        return null;
    }

    /**
     * 解析公式，并把其中的复合指标逐层展开为其公式，直到只剩基础指标。
     * 体系内不存在的指标、循环引用抛出 FAFFormulaTranslationException。
     */
    public static ExpressionNode recurseParseToBase(String formula, Long systemId) {
        // Each top-level expansion starts with an empty path of composites being expanded.
        return expand(parse(formula), systemId, new ArrayDeque<>());
    }

    private static ExpressionNode expand(ExpressionNode node, Long systemId, Deque<String> path) {
        // Children are replaced through the live child list, so the parsed tree itself is modified
        // and returned.
        if (node.getType() != Type.VARIABLE) {
            List<ExpressionNode> children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                children.set(i, expand(children.get(i), systemId, path));
            }
            return node;
        }
        String number = node.getText();
        QFilter filter = new QFilter("number", "=", number);
        // Without a systemId the code is matched across all systems and queryOne takes a single
        // row.
        if (systemId != null) {
            filter.and(new QFilter("system", "=", systemId));
        }
        DynamicObject index = QueryServiceHelper.queryOne("psa_fasindex", "id,number,category,indexformula", filter.toArray());
        if (index == null) {
            throw new FAFFormulaTranslationException(String.format("指标“%s”不存在。", number));
        }
        // Base (non-composite) indicators stay as variable nodes.
        if (!FAFIndexCategoryEnum.COMPOSITE.eq(index.getString("category"))) {
            return node;
        }
        // path holds only the chain currently being expanded, so one composite used in two sibling
        // branches expands twice without error; with R03 = R01 + R04 and R04 = R03, expanding R03
        // pushes R03, then R04, then meets R03 again and throws.
        if (path.contains(number)) {
            throw new FAFFormulaTranslationException(String.format("指标“%s”的公式循环引用了自己。", number));
        }
        path.push(number);
        ExpressionNode expanded = expand(parse(index.getString("indexformula")), systemId, path);
        path.pop();
        return expanded;
    }

    public static boolean containsOffSetFunction(ExpressionNode node) {
        // Compares against the lowercase name because parse stores function names lowercased.
        if (node.getType() == Type.FUNCTION && OFFSET.equals(node.getText())) {
            return true;
        }
        for (ExpressionNode child : node.getChildren()) {
            if (containsOffSetFunction(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 语法树中的指标编码，按出现顺序去重
     */
    public static List<String> parseVariableNodes(ExpressionNode node) {
        // LinkedHashSet keeps first-occurrence order of a node-before-children walk: "R02 + R01 *
        // R02" gives [R02, R01].
        Set<String> numbers = new LinkedHashSet<>();
        collect(node, numbers);
        return new ArrayList<>(numbers);
    }

    private static void collect(ExpressionNode node, Set<String> numbers) {
        if (node.getType() == Type.VARIABLE) {
            numbers.add(node.getText());
        }
        for (ExpressionNode child : node.getChildren()) {
            collect(child, numbers);
        }
    }

    /**
     * 变量在某一期间偏移下的取值
     */
    public interface VariableValue {
        /**
         * Receives the code and the accumulated period offset; a null result is treated by
         * evaluate as a missing value.
         */
        BigDecimal get(String number, int periodOffset);
    }

    /**
     * 求值：空值按 0 参与加减乘，除数为 0 或被除的结果为空时为空；offset 让其参数在偏移的期间求值
     */
    public static BigDecimal evaluate(ExpressionNode node, VariableValue values, int periodOffset) {
        switch (node.getType()) {
            case NUMBER:
                return new BigDecimal(node.getText());
            case VARIABLE:
                return values.get(node.getText(), periodOffset);
            case NEGATE: {
                BigDecimal v = evaluate(node.getChild(0), values, periodOffset);
                return v == null ? null : v.negate();
            }
            case FUNCTION: {
                if (OFFSET.equals(node.getText())) {
                    // Offsets add up through nesting: offset(offset(R01,-1),-2) evaluated at 0
                    // asks for R01 at -3; the period child is read as a constant, never evaluated.
                    return evaluate(node.getChild(0), values, periodOffset + constant(node.getChild(1)));
                }
                BigDecimal base = evaluate(node.getChild(0), values, periodOffset);
                BigDecimal exponent = evaluate(node.getChild(1), values, periodOffset);
                if (base == null || exponent == null) {
                    return null;
                }
                // power goes through double, so results carry only double precision; NaN or
                // infinity, e.g. power(-8, 0.5), give null.
                double result = Math.pow(base.doubleValue(), exponent.doubleValue());
                return Double.isNaN(result) || Double.isInfinite(result) ? null : BigDecimal.valueOf(result);
            }
            default: {
                BigDecimal left = evaluate(node.getChild(0), values, periodOffset);
                BigDecimal right = evaluate(node.getChild(1), values, periodOffset);
                // Null handling by example: null+5 = 5, 5-null = 5, null*null = null, null/5 =
                // null, and 5/null = null because the null divisor becomes zero below.
                if (left == null && (right == null || "/".equals(node.getText()))) {
                    return null;
                }
                left = left == null ? BigDecimal.ZERO : left;
                right = right == null ? BigDecimal.ZERO : right;
                switch (node.getText()) {
                    case "+":
                        return left.add(right);
                    case "-":
                        return left.subtract(right);
                    case "*":
                        return left.multiply(right);
                    default:
                        // Division keeps 16 significant digits, rounding half-even, so 1/3 gives
                        // 0.3333333333333333; a zero divisor gives null instead of an exception.
                        return right.signum() == 0 ? null : left.divide(right, MathContext.DECIMAL64);
                }
            }
        }
    }
}
