// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.datamodel.events;

import java.util.Collection;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final Collection<String> noLinkKey;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue, Collection<String> noLinkKey) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
        this.noLinkKey = noLinkKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public Collection<String> getNoLinkKey() {
        return noLinkKey;
    }
}
