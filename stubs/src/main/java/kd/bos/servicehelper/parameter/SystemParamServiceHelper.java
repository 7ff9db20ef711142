/* Stand-in for the host platform: app parameters, from "$settings.appParams" of the seed data; saving
 * writes them back there. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;

public class SystemParamServiceHelper {
    /**
     * Every AppParam argument is ignored here, so all apps and orgs share one map of parameters,
     * and saving replaces all of it; the platform keeps parameters apart by the app and org the
     * AppParam names.
     */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Object params = host.Settings.get("appParams");
        return params instanceof Map ? ((Map<?, ?>) params).get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Object params = host.Settings.get("appParams");
        return params instanceof Map ? new HashMap<>((Map<String, Object>) params) : new HashMap<>();
    }

    public static ParamOperationResult saveAppParameter(AppParam param, Map<String, Object> values) {
        host.Settings.put("appParams", new HashMap<>(values));
        return new ParamOperationResult(true);
    }
}
