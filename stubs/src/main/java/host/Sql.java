/* Stand-in for the host platform: reads filter text back into QFilters, for data-set expressions
 * (DataSet.filter) and for the raw SQL the DB stand-in serves. That SQL is only the column-store
 * summary statements of the data query: the duplicate check "select 1 from t_<entity> where ...
 * group by f<a>,f<b> having count(1) > 1" and "optimize table t_<entity> final", which merges rows
 * equal in every field but the numbers and sums their numbers. Tables are "t_" + entity, columns
 * "f" + field. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Sql {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|>=|<=|!=|<>|=|>|<|\\(|\\)|,|[\\w.]+)");
    private static final Pattern CHECK = Pattern.compile(
        "(?is)^\\s*select\\s+1\\s+from\\s+t_(\\w+)\\s+where\\s+(.*?)\\s+group\\s+by\\s+(.*?)\\s+having\\s+count\\(1\\)\\s*>\\s*1\\s*$");
    private static final Pattern OPTIMIZE = Pattern.compile("(?is)^\\s*(/\\*dialect\\*/)?\\s*optimize\\s+table\\s+t_(\\w+)\\s+final\\s*$");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Sql(String text) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read filter: " + text);
        }
    }

    /** A condition: comparisons joined by and/or, grouped in brackets. */
    public static QFilter parse(String text) {
        Sql sql = new Sql(text);
        QFilter f = sql.expression();
        if (sql.pos < sql.tokens.size()) {
            throw new IllegalArgumentException("cannot read filter: " + text);
        }
        return f;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private QFilter expression() {
        QFilter f = operand();
        while (peek().equalsIgnoreCase("and") || peek().equalsIgnoreCase("or")) {
            boolean and = tokens.get(pos++).equalsIgnoreCase("and");
            QFilter next = operand();
            f = and ? f.and(next) : f.or(next);
        }
        return f;
    }

    private QFilter operand() {
        if (accept("(")) {
            QFilter f = expression();
            accept(")");
            return f;
        }
        String column = tokens.get(pos++);
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return new QFilter(column, not ? "is not null" : "is null", null);
        }
        boolean not = accept("not");
        String op = tokens.get(pos++).toLowerCase();
        if ("in".equals(op)) {
            List<Object> values = new ArrayList<>();
            accept("(");
            while (!accept(")")) {
                accept(",");
                if (!")".equals(peek())) {
                    values.add(value(tokens.get(pos++)));
                }
            }
            return new QFilter(column, not ? "not in" : "in", values);
        }
        String rhs = tokens.get(pos++);
        if (column.matches("-?\\d+(\\.\\d+)?") && rhs.matches("-?\\d+(\\.\\d+)?")) {
            return QFilter.of(column + " " + op + " " + rhs);
        }
        return new QFilter(column, not ? "not " + op : op, value(rhs));
    }

    private static Object value(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        return "null".equalsIgnoreCase(token) ? null : token;
    }

    /** The filter on fields, from one on "f" + field columns. */
    private static QFilter fields(QFilter f) {
        if (f.getConstant() == null) {
            f.setProperty(column(f.getProperty()));
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            fields(n.getFilter());
        }
        return f;
    }

    private static String column(String name) {
        if (!name.startsWith("f")) {
            throw new IllegalArgumentException("not a column: " + name);
        }
        return name.substring(1);
    }

    /** The duplicate check: a row [1] for each group of the filtered rows that has more than one row. */
    public static MemDataSet query(String sql) {
        Matcher m = CHECK.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("the DB stand-in serves only the column-store summary statements: " + sql);
        }
        Map<List<Object>, Integer> groups = new LinkedHashMap<>();
        for (DynamicObject row : Query.find(m.group(1), new QFilter[]{fields(parse(m.group(2)))}, null, -1)) {
            List<Object> key = new ArrayList<>();
            for (String c : m.group(3).split(",")) {
                key.add(Filters.values(row, column(c.trim())).get(0));
            }
            groups.merge(key, 1, Integer::sum);
        }
        List<Object[]> rows = new ArrayList<>();
        groups.values().stream().filter(n -> n > 1).forEach(n -> rows.add(new Object[]{1}));
        return MemDataSet.of(new String[]{"1"}, rows);
    }

    /** optimize table ... final: rows equal in every field but the numbers become one, with their sums. */
    public static void execute(String sql) {
        Matcher m = OPTIMIZE.matcher(sql);
        // Only optimize table ... final is served here, and any other statement throws. The merge
        // happens at once on the in-memory rows: rows whose non-id fields match become one, and
        // every decimal field is summed.
        if (!m.matches()) {
            throw new UnsupportedOperationException("the DB stand-in serves only the column-store summary statements: " + sql);
        }
        String entity = m.group(2);
        List<String> keys = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (IDataEntityProperty p : Meta.require(entity).type.getProperties()) {
            if (p instanceof DecimalProp) {
                numbers.add(p.getName());
            } else if (p instanceof FieldProp && !"id".equals(p.getName())) {
                keys.add(p.getName());
            }
        }
        Map<List<Object>, DynamicObject> merged = new LinkedHashMap<>();
        for (DynamicObject row : Query.find(entity, null, "id", -1)) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(Filters.values(row, k).get(0));
            }
            DynamicObject first = merged.putIfAbsent(key, row);
            if (first != null) {
                for (String n : numbers) {
                    BigDecimal a = first.getBigDecimal(n);
                    BigDecimal b = row.getBigDecimal(n);
                    first.set(n, (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b));
                }
                Store.save(first);
                Store.delete(entity, row.getPkValue());
            }
        }
    }
}
