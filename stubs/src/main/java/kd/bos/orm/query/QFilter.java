/* Stand-in for the host platform: a filter condition with and/or nests; the host's store evaluates it
 * on rows (host.Filters). QFilter.of takes "a = ? and b > ?" style text with parameters. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private Boolean constant;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter(boolean constant) {
        this.constant = constant;
        this.property = String.valueOf(constant);
        this.cp = "=";
    }

    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int[] next = {0};
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        for (String part : parts) {
            String join = "and";
            String term = part.trim();
            if (term.toLowerCase().startsWith("and ")) {
                term = term.substring(4).trim();
            } else if (term.toLowerCase().startsWith("or ")) {
                join = "or";
                term = term.substring(3).trim();
            }
            QFilter f = term(term, params, next);
            if (result == null) {
                result = f;
            } else if ("or".equals(join)) {
                result.or(f);
            } else {
                result.and(f);
            }
        }
        return result;
    }

    private static QFilter term(String term, Object[] params, int[] next) {
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(?i)^\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+like|like|not\\s+in|in|is\\s+not\\s+null|is\\s+null)\\s*(.*)$")
            .matcher(term);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + term);
        }
        String lhs = m.group(1);
        String op = m.group(2).replaceAll("\\s+", " ").toLowerCase();
        String rhs = m.group(3).trim();
        Object v;
        if ("?".equals(rhs)) {
            v = params[next[0]++];
        } else if (rhs.startsWith("'") && rhs.endsWith("'") && rhs.length() >= 2) {
            v = rhs.substring(1, rhs.length() - 1);
        } else if (rhs.matches("-?\\d+(\\.\\d+)?")) {
            v = new java.math.BigDecimal(rhs);
        } else {
            v = rhs.isEmpty() ? null : rhs;
        }
        if (lhs.matches("-?\\d+") && v instanceof java.math.BigDecimal) {
            int c = new java.math.BigDecimal(lhs).compareTo((java.math.BigDecimal) v);
            boolean r = "=".equals(op) ? c == 0 : ("!=".equals(op) || "<>".equals(op)) ? c != 0
                : ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            return new QFilter(r);
        }
        return new QFilter(lhs, op, v);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter[] toArray(Collection<QFilter> filters) {
        return filters.toArray(new QFilter[0]);
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.copy().and(b);
    }

    public static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.copy().or(b);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = constant == null ? new QFilter(property, cp, value) : new QFilter(constant);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    /** The filter as a data-set expression ("a = 'x' and (b in (1, 2))"), read back by DataSet.filter. */
    public String tryConvertToAlgoExpression() {
        StringBuilder sb = new StringBuilder();
        if (constant != null) {
            sb.append(constant ? "1 = 1" : "1 = 0");
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is")) {
                sb.append(' ').append(literal(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter().tryConvertToAlgoExpression()).append(')');
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                sb.append(sb.length() > 1 ? ", " : "").append(literal(o));
            }
            return sb.append(')').toString();
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        return "'" + String.valueOf(v instanceof QEmptyValue ? "" : v).replace("'", "''") + "'";
    }

    public Boolean getConstant() {
        return constant;
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(constant != null ? String.valueOf(constant)
            : property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** An and/or joined filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }
    }
}
