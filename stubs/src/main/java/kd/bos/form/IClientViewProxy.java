/* Stand-in for the host platform: calls a method of a control on the client; printed here. */
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String key, String method, Object[] args);

    default void invokeControlMethod(String key, String method, Object[] args) {
        preInvokeControlMethod(key, method, args);
    }
}
