// Stand-in for the host platform, written from this project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Supplies a list's rows: full objects of the listed entity under the list's filters and order. */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the list before it asks for data. */
    public void setListContext(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        DynamicObjectCollection ids = orderBy == null ? QueryServiceHelper.query(entityId, "id", qFilters)
                : QueryServiceHelper.query(entityId, "id", qFilters, orderBy);
        List<Object> pks = new ArrayList<>();
        for (int i = start; i < ids.size() && pks.size() < limit; i++) {
            Object pk = ids.get(i).get("id");
            if (!pks.contains(pk)) {
                pks.add(pk);
            }
        }
        Map<Object, DynamicObject> loaded = new HashMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityId))) {
            loaded.put(o.get("id"), o);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object pk : pks) {
            rows.add(loaded.get(pk));
        }
        return rows;
    }
}
