/* Stand-in for the host platform: app parameters, from "$settings.appParams" of the seed data. */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Object params = host.Settings.get("appParams");
        return params instanceof Map ? ((Map<?, ?>) params).get(key) : null;
    }

    /** All app parameters. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Object params = host.Settings.get("appParams");
        return params instanceof Map ? new java.util.HashMap<>((Map<String, Object>) params) : new java.util.HashMap<>();
    }
}
