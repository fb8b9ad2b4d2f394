// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        // Answers from DataStore's in-memory records, not from the database that the platform
        // queries.
        return DataStore.query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, "id", filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.exists(entity, pk);
    }
}
