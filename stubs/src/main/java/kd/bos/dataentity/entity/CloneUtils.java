// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;

/** Deep copies of data objects; references are kept as ids. */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored here and every property is copied, where the platform copies only
     * stored properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source, null);
    }

    private DynamicObject copy(DynamicObject source, Object parent) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        if (source.getDataEntityType().getProperties().isEmpty()) {
            return target;
        }
        for (IDataEntityProperty ip : source.getDataEntityType().getProperties()) {
            DataEntityProperty p = (DataEntityProperty) ip;
            Object v = source.getRaw(p.getName());
            if (v == null || clearPrimaryKeyValue && "id".equals(p.getName())) {
                continue;
            }
            if (p.isCollection()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, target));
                }
            } else if (v instanceof DynamicObject) {
                target.set(p.getName(), ((DynamicObject) v).getLong("id"));
            } else {
                target.set(p.getName(), v);
            }
        }
        return target;
    }
}
