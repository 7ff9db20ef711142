/* Stand-in for the host platform: the session's settings (current user, org, app parameters), read from
 * the "$settings" object of a seed file. */
package host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public final class Settings {
    private static final Map<String, Object> values = new HashMap<>();

    static {
        values.put("userId", 1L);
        values.put("orgId", 100000L);
    }

    private Settings() {
    }

    public static void load(JSONObject json) {
        if (json != null) {
            values.putAll(json);
        }
    }

    public static Object get(String key) {
        return values.get(key);
    }

    public static void put(String key, Object value) {
        values.put(key, value);
    }

    public static long userId() {
        return Long.parseLong(String.valueOf(values.get("userId")));
    }

    public static long orgId() {
        return Long.parseLong(String.valueOf(values.get("orgId")));
    }
}
