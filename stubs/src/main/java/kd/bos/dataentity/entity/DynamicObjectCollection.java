// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.clr.DataEntityType;

/** Entry rows or multi-select rows of an object (live), or query rows. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DataEntityType rowType;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DataEntityType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType == null ? new DataEntityType("", "") : rowType);
        if (rowType != null && rowType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    public Object getParent() {
        return parent;
    }

    public DataEntityType getDynamicObjectType() {
        return rowType;
    }
}
