/*
 * Joins SQL fragments in call order with single spaces. For example, append("select") then
 * append("*") yields select *, with no leading space.
 */
package kd.fi.psa.common.base.qfilter;

/**
 * 拼接 SQL：各片段之间以空格分隔
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    public SqlBuilder append(String fragment) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        return this;
    }

    public String toSql() {
        return sql.toString();
    }
}
