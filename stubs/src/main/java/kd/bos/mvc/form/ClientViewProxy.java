/* Stand-in for the host platform: actions sent to the client; printed here. */
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final String pageId;

    public ClientViewProxy(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void preInvokeControlMethod(String key, String method, Object[] args) {
        host.Runtime.print("  " + key + "." + method + " " + java.util.Arrays.toString(args));
    }

    public void addAction(String action, Object param) {
        host.Runtime.print("  [" + pageId + "] action " + action + " " + com.alibaba.fastjson.JSON.toJSONString(param));
    }
}
