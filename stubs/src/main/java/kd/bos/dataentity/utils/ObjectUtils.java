/* Stand-in for the host platform: object helpers, handed on to commons-lang3. */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
    public static boolean isEmpty(Object obj) {
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return org.apache.commons.lang3.ObjectUtils.isEmpty(obj);
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return java.util.Objects.deepEquals(a, b);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
