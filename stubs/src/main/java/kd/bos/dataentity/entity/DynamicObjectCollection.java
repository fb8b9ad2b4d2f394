// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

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

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
    }
}
