/*
 * Turns a list of id values into Longs by reading each one's text. A null list gives null, null
 * items stay null, and text like "1.5" throws NumberFormatException.
 */
package kd.fi.psa.common.base.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtils {

    /**
     * JSON 往返后成为 Integer 的 id 转回 Long
     */
    public static List<Long> convertIntegerToLong(List<?> ids) {
        if (ids == null) {
            return null;
        }
        List<Long> longs = new ArrayList<>(ids.size());
        for (Object id : ids) {
            longs.add(id == null ? null : Long.valueOf(String.valueOf(id)));
        }
        return longs;
    }
}
