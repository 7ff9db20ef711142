/*
 * Combines QFilter conditions and renders a QFilter tree as SQL text by recursing over its nested
 * filters.
 */
package kd.fi.psa.common.base.qfilter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * QFilter 的拼接与转为 SQL 条件
 */
public class QFilterHelper {

    private QFilterHelper() {
    }

    /**
     * 两个条件且；前者为空时取后者
     */
    public static QFilter andConcat(QFilter filter, QFilter other) {
        return filter == null ? other : filter.and(other);
    }

    /**
     * 转为数据表上的 SQL 条件：字段 x 对应列 fx，值写为 SQL 字面量；无条件时为 1 = 1
     */
    public static String toSql(QFilter filter) {
        if (filter == null) {
            return "1 = 1";
        }
        StringBuilder sql = new StringBuilder();
        if (filter.getConstant() != null) {
            sql.append(filter.getConstant() ? "1 = 1" : "1 = 0");
        } else {
            // The column is the property with an f prefix, so org = 100 becomes forg = 100.
            // Is-style operators such as is null take no value.
            sql.append('f').append(filter.getProperty()).append(' ').append(filter.getCP());
            if (!filter.getCP().startsWith("is")) {
                sql.append(' ').append(literal(filter.getValue()));
            }
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            // Each nest adds its operator and its own SQL in parentheses, e.g. fa = 1, then the
            // operator, then (fb in (2, 3)).
            sql.append(' ').append(nest.getOp()).append(" (").append(toSql(nest.getFilter())).append(')');
        }
        return sql.toString();
    }

    private static String literal(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            // Arrays and collections become a parenthesized list, with each element rendered by
            // this method, e.g. [2, 3] gives (2, 3).
            return values.stream().map(QFilterHelper::literal).collect(Collectors.joining(", ", "(", ")"));
        }
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans are written as 1 or 0.
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        String text = value instanceof QEmptyValue ? "" : String.valueOf(value);
        // Single quotes are doubled, so O'Neil becomes 'O''Neil'; QEmptyValue renders as empty
        // quotes.
        return "'" + text.replace("'", "''") + "'";
    }
}
