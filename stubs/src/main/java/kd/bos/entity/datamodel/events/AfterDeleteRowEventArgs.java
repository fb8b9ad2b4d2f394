// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
