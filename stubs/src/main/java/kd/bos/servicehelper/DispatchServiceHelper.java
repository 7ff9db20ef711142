/* Stand-in for the host platform: calls a service of an application. The OLAP model services of the budget
 * (epm) and consolidation (bcm) apps are served by host.Olap from their entities in the store, the AI services
 * (app "gai") by host.Ai; the analysis app's own services (app "psa") are its classes, named in PSA_SERVICES. */
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, String> PSA_SERVICES = new HashMap<>();

    static {
        PSA_SERVICES.put("TaskManagementService", "kd.fi.psa.business.base.management.TaskManagementService");
        PSA_SERVICES.put("VectorSynService", "kd.fi.psa.business.base.vector.VectorSynService");
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("psa".equals(appId)) {
            try {
                Class<?> service = Class.forName(PSA_SERVICES.get(serviceName));
                for (Method m : service.getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                        return (T) m.invoke(service.newInstance(), params);
                    }
                }
                throw new UnsupportedOperationException("no method " + serviceName + "." + methodName);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if ("gai".equals(appId)) {
            return (T) host.Ai.invoke(serviceName, methodName, params);
        }
        return (T) host.Olap.invoke(appId, serviceName, methodName, params);
    }

    /** A service of the platform itself: FormService.batchInvokeAction runs methods of an open page's plug-ins (only
     * customEvent, with args [pageId, eventName, eventArgs]) and gives back the client actions they make, as JSON. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        if (!"FormService".equals(serviceName) || !"batchInvokeAction".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        host.View page = host.Runtime.find(String.valueOf(params[0]));
        for (Object o : com.alibaba.fastjson.JSON.parseArray(String.valueOf(params[1]))) {
            com.alibaba.fastjson.JSONObject call = (com.alibaba.fastjson.JSONObject) o;
            com.alibaba.fastjson.JSONArray args = call.getJSONArray("args");
            if (page != null && "customEvent".equals(call.getString("methodName"))) {
                kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(page, call.getString("key"),
                    args.getString(1), args.getString(2));
                page.fire(p -> p.customEvent(e));
            }
        }
        return "[]";
    }
}
