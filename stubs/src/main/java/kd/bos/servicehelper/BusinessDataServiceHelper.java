// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityKey) {
        // Gives a copy read from DataStore's in-memory records, where the platform loads the
        // record from its database.
        return DataStore.load(entityKey, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return DataStore.load(type.getName(), pk);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.load(type.getName(), pk);
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityKey) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityKey));
    }
}
