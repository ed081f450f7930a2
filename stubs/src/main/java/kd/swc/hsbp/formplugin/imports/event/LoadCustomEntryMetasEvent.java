// Stand-in for the neighbouring module kd.swc.hsbp: asks the import services for the entry's columns.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class LoadCustomEntryMetasEvent extends EventObject {
    private EntryColumnWrapper entryColumnWrapper;

    public LoadCustomEntryMetasEvent(Object source) {
        super(source);
    }

    public EntryColumnWrapper getEntryColumnWrapper() {
        return entryColumnWrapper;
    }

    public void setEntryColumnWrapper(EntryColumnWrapper entryColumnWrapper) {
        this.entryColumnWrapper = entryColumnWrapper;
    }
}
