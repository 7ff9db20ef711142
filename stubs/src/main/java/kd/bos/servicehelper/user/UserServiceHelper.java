/* Stand-in for the host platform: the current user. */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return host.Settings.userId();
    }
}
