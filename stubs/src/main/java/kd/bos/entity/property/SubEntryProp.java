// Stand-in for the host platform: a sub-entry, an entry inside the rows of another entry.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
