/*
 * Normalizes the spacing of indicator formulas and turns their indicator codes into indicator
 * names. Both tasks tokenize with FormulaEngine and rebuild the text in join.
 * getVariateNumberInFormula picks the codes out of the same token stream.
 * translateFormulaExpression parses the formula, uses those codes to look up names in psa_fasindex
 * in one query, and then joins again with the name map.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.common.base.fas.exception.FAFFormulaTranslationException;

/**
 * 指标公式的格式化、校验与翻译（编码译为名称）
 */
public class FAFFormulaCalculationDataHelper {

    /**
     * 统一空白：运算符两侧各一个空格，括号内侧、函数名与括号之间、逗号之前不留空格，
     * 如 “( R01+R02 )*offset( R01 ,-1)” 为 “(R01 + R02) * offset(R01, -1)”；空公式原样返回
     */
    public static String formatFormulaExpression(String formula) {
        if (StringUtils.isBlank(formula)) {
            return formula;
        }
        return join(FormulaEngine.tokenize(formula), null);
    }

    /**
     * Rebuilds text from tokens. With names null, every token is written as it stands. Otherwise
     * each token that is not an operator, a number, or a function name directly followed by '(' is
     * replaced by its mapped name. A space goes before each token except the first, a token after
     * '(' or after a unary minus, a ')' or ',', and a '(' that follows a function name.
     */
    private static String join(List<String> tokens, Map<String, String> names) {
        StringBuilder sb = new StringBuilder();
        String prev = null;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // A minus is unary when it starts the formula or follows '(', ',' or another
            // arithmetic sign. For example, in "offset(R01 ,-1)" the '-' after ',' is unary, so
            // the output reads "-1" with no gap.
            boolean unary = "-".equals(token) && (prev == null || "(".equals(prev) || ",".equals(prev) || "+-*/".contains(prev));
            boolean noSpace = prev == null || "(".equals(prev) || ")".equals(token) || ",".equals(token)
                || ("(".equals(token) && FormulaEngine.isFunction(prev)) || isUnaryMinus(tokens, i - 1);
            if (!noSpace) {
                sb.append(' ');
            }
            // A function name that is not followed by '(' is treated as an indicator code and gets
            // a name like any other code.
            boolean variable = names != null && !isOperator(token) && !FormulaEngine.isNumber(token)
                && !(FormulaEngine.isFunction(token) && i + 1 < tokens.size() && "(".equals(tokens.get(i + 1)));
            sb.append(variable ? names.get(token) : unary ? "-" : token);
            prev = token;
        }
        return sb.toString();
    }

    /**
     * Applies the same unary test as join to the token at i, judged by the token before it. An
     * index of -1 (nothing before the first token) gives false.
     */
    private static boolean isUnaryMinus(List<String> tokens, int i) {
        if (i < 0 || !"-".equals(tokens.get(i))) {
            return false;
        }
        String before = i == 0 ? null : tokens.get(i - 1);
        return before == null || "(".equals(before) || ",".equals(before) || "+-*/".contains(before);
    }

    /**
     * Only single-character signs, parentheses and the comma count. Multi-character tokens are
     * codes, numbers or function names.
     */
    private static boolean isOperator(String token) {
        return token.length() == 1 && "+-*/(),".contains(token);
    }

    /**
     * 公式中的指标编码，按出现顺序（重复的也列出）；函数名与数字不算
     */
    public static List<String> getVariateNumberInFormula(String formula) {
        List<String> numbers = new ArrayList<>();
        if (StringUtils.isBlank(formula)) {
            return numbers;
        }
        List<String> tokens = FormulaEngine.tokenize(formula);
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // The same function-name rule as in join, so both methods agree on which tokens are
            // codes.
            boolean function = FormulaEngine.isFunction(token) && i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            if (!isOperator(token) && !FormulaEngine.isNumber(token) && !function) {
                numbers.add(token);
            }
        }
        return numbers;
    }

    /**
     * 校验公式的语法，并把其中的指标编码译为分析体系内的指标名称，如 “R01 + R02” 为 “营业收入 + 营业成本”。
     * 空公式译为空串；语法错误或指标不存在抛出 FAFFormulaTranslationException。
     */
    public static String translateFormulaExpression(String formula, Long systemId) {
        if (StringUtils.isBlank(formula)) {
            return "";
        }
        // Parses before any lookup, so the syntax is checked even for a formula without codes.
        FormulaEngine.parse(formula);
        List<String> numbers = getVariateNumberInFormula(formula);
        Map<String, String> names = new HashMap<>(numbers.size());
        if (!numbers.isEmpty()) {
            // A single query fetches all codes; repeated codes in the list do not change the
            // result. Without systemId a code matches in any system, and if several rows share a
            // code, the last one read wins in the map.
            QFilter filter = new QFilter("number", "in", numbers);
            if (systemId != null) {
                filter.and(new QFilter("system", "=", systemId));
            }
            for (DynamicObject index : QueryServiceHelper.query("psa_fasindex", "number,name", filter.toArray())) {
                names.put(index.getString("number"), index.getString("name"));
            }
        }
        // Every occurrence must have been found. This guarantees that join never looks up a code
        // absent from the map.
        for (String number : numbers) {
            if (!names.containsKey(number)) {
                throw new FAFFormulaTranslationException(String.format("指标“%s”不存在。", number));
            }
        }
        // Tokenizing again gives the same tokens that getVariateNumberInFormula checked, so every
        // variable token has a name.
        return join(FormulaEngine.tokenize(formula), names);
    }
}
