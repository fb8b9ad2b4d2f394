// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.servicehelper.DataStore;

public class DBUtils {
    /** A new id from the store's sequence (the table name does not matter). */
    public static long getLongId(String tableName) {
        return DataStore.nextId();
    }
}
