/* Stand-in for the host platform: calls a service of another application. Only the OLAP model services of
 * the budget (epm) and consolidation (bcm) apps are served, by host.Olap from their entities in the store,
 * and the analysis app's task-management service, by host.TaskManagement; the AI services (app "gai") by host.Ai. */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("psa".equals(appId) && "TaskManagementService".equals(serviceName)) {
            return (T) host.TaskManagement.invoke(methodName, params);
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
