/*
 * obj creates an empty record of an entity and sets name and value pairs in order. save stores one
 * record and returns the id that the save assigned.
 */
package kd.taxc.tcept;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and stores the records the tests' seeds enter, as the outside modules' users would. */
public class SeedData {

    public static DynamicObject obj(String key, Object... kv) {
        return fill(BusinessDataServiceHelper.newDynamicObject(key), kv);
    }

    public static DynamicObject fill(DynamicObject o, Object... kv) {
        // kv alternates property name and value. An odd count throws on the missing last value,
        // and a name that is not a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    public static long save(String key, Object... kv) {
        return save(obj(key, kv));
    }

    public static long save(DynamicObject o) {
        // The id is read from the first object that save returns, not from o.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0]).getLong("id");
    }
}
