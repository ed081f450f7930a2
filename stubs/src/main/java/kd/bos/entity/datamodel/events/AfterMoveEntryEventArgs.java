// Stand-in for the host platform: the event after entry rows were moved up or down.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterMoveEntryEventArgs extends EventObject {
    private final EntryProp entryProp;

    public AfterMoveEntryEventArgs(EntryProp entryProp) {
        super(entryProp);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
