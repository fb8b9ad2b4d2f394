// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return DataStore.save(objects);
    }
}
