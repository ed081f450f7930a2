// Stand-in for the host platform: an entry (grid) property; its value is a collection of rows of its item type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryProp(String name, EntryType itemType) {
        this();
        setName(name);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }
}
