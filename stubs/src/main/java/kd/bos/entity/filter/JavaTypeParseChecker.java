/* Stand-in for the host platform: checks that a filter value parses as its field's Java type. */
package kd.bos.entity.filter;

import kd.bos.exception.KDBizException;

public class JavaTypeParseChecker {
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format("“%s”不是有效的整数。", value));
        }
    }
}
