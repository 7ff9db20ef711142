/* Stand-in for the host platform: calls a service of another application. Only the OLAP model services of
 * the budget (epm) and consolidation (bcm) apps are served, by host.Olap from their entities in the store,
 * and the analysis app's task-management service, by host.TaskManagement. */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("psa".equals(appId) && "TaskManagementService".equals(serviceName)) {
            return (T) host.TaskManagement.invoke(methodName, params);
        }
        return (T) host.Olap.invoke(appId, serviceName, methodName, params);
    }
}
