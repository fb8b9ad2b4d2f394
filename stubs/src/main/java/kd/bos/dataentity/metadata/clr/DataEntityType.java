// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DataEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The typed property of that name, or null. */
    public DataEntityProperty findProperty(String name) {
        return (DataEntityProperty) properties.get(name);
    }

    public DataEntityProperty addProperty(String name, String type, String refEntity) {
        DataEntityProperty p = new DataEntityProperty(name, type, refEntity, this);
        properties.add(p);
        return p;
    }
}
