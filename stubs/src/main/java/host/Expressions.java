/* Stand-in for the host platform: reads the expressions typed in the condition and formula editors. It
 * checks their syntax (operands and operators in turn, brackets closed) and that each field they name is
 * a field of the entity (dotted paths through base data), and translates field ids into captions. A
 * formula takes arithmetic only; a condition also takes comparisons and and/or/not. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;

public final class Expressions {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(>=|<=|<>|!=|==|[-+*/=<>(),]))");
    private static final List<String> COMPARE = Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<=", "and", "or", "like", "in", "is");
    private static final List<String> VALUES = Arrays.asList("null", "true", "false");

    private Expressions() {
    }

    /** The expression with captions for field ids; a syntax error or unknown field is a business error. */
    public static String translate(String entityNumber, String expression, boolean condition) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new KDBizException("表达式不能为空。");
        }
        MainEntityType type = entityNumber == null || entityNumber.isEmpty() ? null : Meta.require(entityNumber).type;
        List<String> out = new ArrayList<>();
        boolean expectOperand = true;
        int depth = 0;
        Matcher m = TOKEN.matcher(expression);
        int pos = 0;
        while (pos < expression.length() && !expression.substring(pos).trim().isEmpty()) {
            if (!m.find(pos) || m.start() != pos) {
                throw error(expression.substring(pos).trim());
            }
            pos = m.end();
            String token = m.group().trim();
            String word = m.group(3) == null ? null : token.toLowerCase();
            boolean binary = COMPARE.contains(word == null ? token : word) || "+-*/".contains(token) && token.length() == 1;
            if (binary && !condition && !"+-*/".contains(token)) {
                throw error(token);
            }
            if (expectOperand) {
                if ("(".equals(token)) {
                    depth++;
                } else if ("not".equals(word) && condition || "-".equals(token)) {
                    out.add(token);
                    continue;
                } else if (m.group(1) != null || m.group(2) != null || word != null && !binary && !"not".equals(word)) {
                    expectOperand = false;
                } else {
                    throw error(token);
                }
            } else if (")".equals(token)) {
                if (--depth < 0) {
                    throw error(token);
                }
            } else if (binary || ",".equals(token) && depth > 0) {
                expectOperand = true;
            } else {
                throw error(token);
            }
            out.add(word != null && !binary && !VALUES.contains(word) ? caption(type, token) : word != null ? word.toUpperCase() : token);
        }
        if (expectOperand || depth != 0) {
            throw new KDBizException("表达式不完整：" + expression);
        }
        return String.join(" ", out);
    }

    private static KDBizException error(String near) {
        return new KDBizException("表达式有语法错误：" + near);
    }

    /** The caption of a field path; with no entity the id is kept. */
    private static String caption(MainEntityType type, String path) {
        if (type == null) {
            return path;
        }
        StringBuilder sb = new StringBuilder();
        MainEntityType current = type;
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = current == null ? null : current.findProperty(seg);
            if (p == null) {
                throw new KDBizException("字段不存在：" + path);
            }
            sb.append(sb.length() == 0 ? "" : ".").append(p.getDisplayName().getLocaleValue());
            current = p instanceof BasedataProp ? Meta.require(((BasedataProp) p).getBaseEntityId()).type : null;
        }
        return sb.toString();
    }
}
