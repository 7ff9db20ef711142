/* Stand-in for the host platform: the current request's user and org, from host.Settings. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return host.Settings.userId();
    }

    public String getUserId() {
        return String.valueOf(host.Settings.userId());
    }

    public long getOrgId() {
        return host.Settings.orgId();
    }

    /**
     * Fixed here, whereas the platform gives the current request's language.
     */
    public String getLang() {
        return "zh_CN";
    }

    public String getTenantId() {
        return "local";
    }

    public String getAccountId() {
        return "local";
    }

    public String getUserName() {
        return String.valueOf(host.Settings.get("userName"));
    }
}
