/* Stand-in for the host platform: calls a method of a control on the client, or sends a client action; printed here. */
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String key, String method, Object[] args);

    default void addAction(String action, Object param) {
        host.Runtime.print("  client action " + action + " " + param);
    }
}
