// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity type: type is text, decimal, integer, long, boolean, date, combo, basedata, mulbasedata or entry. */
public class DataEntityProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final DataEntityType parent;
    private DataEntityType itemType;

    public DataEntityProperty(String name, String type, String refEntity, DataEntityType parent) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        // Always the property key here, where the platform gives the field's configured caption.
        return new LocaleString(name);
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DataEntityType getItemType() {
        return itemType;
    }

    public void setItemType(DataEntityType itemType) {
        this.itemType = itemType;
    }

    public DataEntityType getParent() {
        return parent;
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type);
    }
}
