/* Stand-in for the host platform: the type of a data-set column. */
package kd.bos.algo;

import java.io.Serializable;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String", java.sql.Types.VARCHAR);
    public static final DataType LongType = new DataType("Long", java.sql.Types.BIGINT);
    public static final DataType IntegerType = new DataType("Integer", java.sql.Types.INTEGER);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.sql.Types.DECIMAL);
    public static final DataType BooleanType = new DataType("Boolean", java.sql.Types.BOOLEAN);
    public static final DataType DateType = new DataType("Date", java.sql.Types.DATE);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Types.TIMESTAMP);
    public static final DataType AnyType = new DataType("Any", java.sql.Types.OTHER);

    private final String sql;
    private final int sqlType;

    private DataType(String sql, int sqlType) {
        this.sql = sql;
        this.sqlType = sqlType;
    }

    public String getSql() {
        return sql;
    }

    public int getSqlType() {
        return sqlType;
    }

    /** The type of a Java value. */
    public static DataType of(Object v) {
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof java.math.BigDecimal || v instanceof Double) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.util.Date) {
            return v instanceof java.sql.Timestamp ? TimestampType : DateType;
        }
        return v == null ? AnyType : StringType;
    }

    @Override
    public String toString() {
        return sql;
    }
}
