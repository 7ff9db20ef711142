/*
 * Names the data types of data service fields and converts values to them. getEnumByCode needs the
 * exact case, such as Boolean or Datetime, and returns null otherwise. convert first makes a text
 * form, formatting Dates and trimming other values, then parses that text for the target type and
 * returns null when parsing fails.
 */
package kd.fi.psa.common.enums;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据服务字段的数据类型（entry_field.datatype）
 */
public enum DataServiceTypeEnum {
    STRING("string"), INT("int"), NUMBER("number"), BOOLEAN("Boolean"), DATE("Date"), DATETIME("Datetime");

    private final String code;

    DataServiceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DataServiceTypeEnum getEnumByCode(String code) {
        for (DataServiceTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 把值转为本类型；转不了的值为 null
     */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        String text = value instanceof Date ? new SimpleDateFormat(this == DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value)
                : String.valueOf(value).trim();
        try {
            switch (this) {
                case INT:
                    // Numbers narrow as intValue does, and text goes through BigDecimal, so 3.7
                    // becomes 3.
                    return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
                case NUMBER:
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case BOOLEAN:
                    // Any text other than 1 or true, in any case, gives false, never null.
                    return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
                case DATE:
                    return value instanceof Date ? value : new SimpleDateFormat("yyyy-MM-dd").parse(text);
                case DATETIME:
                    return value instanceof Date ? value : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
                default:
                    // STRING returns the text form, so a Date becomes yyyy-MM-dd HH:mm:ss text.
                    return text;
            }
        } catch (NumberFormatException | ParseException ex) {
            return null;
        }
    }
}
