// Stand-in for the host platform: the row type of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    private String keyField;

    public EntryType(String name) {
        super(name);
    }

    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }
}
