// Stand-in for the host platform, written from this project's calls.
package kd.bos.db.tx;

/** A handle on the open transaction; closing the outermost one ends it, undoing the store changes if marked. */
public class TXHandle implements AutoCloseable {
    private final TX tx;

    TXHandle(TX tx) {
        this.tx = tx;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        tx.release();
    }
}
