/* Stand-in for the host platform: one level of a transaction. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    final TXHandle outer;
    private final Object savePoint;
    private boolean rollback;

    TXHandle(TXHandle outer, Object savePoint) {
        this.outer = outer;
        this.savePoint = savePoint;
    }

    public void markRollback() {
        if (savePoint == null && outer != null) {
            outer.markRollback();
        }
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
        if (rollback && savePoint != null) {
            host.Store.restore(savePoint);
        }
        TX.end(this);
    }
}
