// Stand-in for the host platform: the filters the user set on an entry grid's columns.
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

public class EntryQueryParam implements java.io.Serializable {
    private final List<EntryFilterItemInfo> filterItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
