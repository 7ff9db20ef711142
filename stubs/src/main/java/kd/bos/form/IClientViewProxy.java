/* Stand-in for the host platform: calls a method of a control on the client; printed here. */
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String key, String method, Object[] args);

    /** What the client posted for a control (such as a text area's cursor); the stand-in has no client state. */
    default Object getViewState(String key) {
        return null;
    }

    /** An action for the client, e.g. placing a cursor. */
    default void addAction(String action, Object param) {
        preInvokeControlMethod(action, "addAction", new Object[]{param});
    }

    default void invokeControlMethod(String key, String method, Object[] args) {
        preInvokeControlMethod(key, method, args);
    }
}
