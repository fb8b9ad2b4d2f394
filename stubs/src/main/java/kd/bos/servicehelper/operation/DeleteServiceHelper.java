// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entityKey, QFilter[] filters) {
        return DataStore.delete(entityKey, filters);
    }
}
