/* Stand-in for the host platform: transactions over the in-memory store; a rolled-back outermost
 * (or requiresNew) transaction restores the store as it was when it began. */
package kd.bos.db.tx;

public final class TX {
    private static final ThreadLocal<TXHandle> current = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required() {
        TXHandle outer = current.get();
        TXHandle h = outer == null ? new TXHandle(null, host.Store.snapshot()) : new TXHandle(outer, null);
        current.set(h);
        return h;
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(current.get(), host.Store.snapshot());
        current.set(h);
        return h;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return requiresNew();
    }

    static void end(TXHandle h) {
        current.set(h.outer);
    }
}
