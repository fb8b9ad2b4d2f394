// Stand-in for the host platform, written from this project's calls.
package kd.bos.db.tx;

import kd.bos.servicehelper.DataStore;

/** One transaction per thread over the store: nested required() calls join it; a rollback restores the snapshot taken at its start. */
public class TX {
    private static final ThreadLocal<TX> CURRENT = new ThreadLocal<>();
    private final Object snapshot = DataStore.snapshot();
    private int depth;
    boolean rollback;

    public static TXHandle required() {
        TX tx = CURRENT.get();
        if (tx == null) {
            tx = new TX();
            CURRENT.set(tx);
        }
        tx.depth++;
        return new TXHandle(tx);
    }

    void release() {
        if (--depth == 0) {
            CURRENT.remove();
            if (rollback) {
                DataStore.restore(snapshot);
            }
        }
    }
}
