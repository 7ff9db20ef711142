/*
 * Reads a value's text as a Long, giving 0 for null or empty text.
 */
package kd.fi.psa.common.base.util;

/**
 * 数字工具
 */
public class NumberUtils {

    public static Long nullToLongZero(Object value) {
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.valueOf(String.valueOf(value));
    }
}
