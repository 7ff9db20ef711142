/* Stand-in for the host platform: calls a service of another application. Only the OLAP model services of
 * the budget (epm) and consolidation (bcm) apps are served, by host.Olap from their entities in the store. */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return (T) host.Olap.invoke(appId, serviceName, methodName, params);
    }
}
