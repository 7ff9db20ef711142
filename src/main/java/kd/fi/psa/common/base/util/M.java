/*
 * objectArraylist copies its arguments into a growable ArrayList, unlike the fixed-size list from
 * Arrays.asList.
 */
package kd.fi.psa.common.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 集合的简写
 */
public class M {

    public static List<Object> objectArraylist(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
