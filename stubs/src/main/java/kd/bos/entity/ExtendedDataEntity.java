// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The object's pk; 0 for an object not saved yet, never null. */
    public Object getBillPkId() {
        return dataEntity.getLong("id");
    }
}
