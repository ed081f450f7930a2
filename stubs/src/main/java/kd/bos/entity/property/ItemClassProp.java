// Stand-in for the host platform: an item-class field, a base-data field whose entity each row names in its type
// field (an ItemClassTypeProp, or a text holding an entity number); a row without a type refers to the field's own.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
