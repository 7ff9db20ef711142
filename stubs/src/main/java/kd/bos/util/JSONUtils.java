/* Stand-in for the host platform: JSON text of an object. */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
