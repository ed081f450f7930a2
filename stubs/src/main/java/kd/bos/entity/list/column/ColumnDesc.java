// Stand-in for the host platform: a list column as the list packages a page: its key and the field it shows.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;
    private final String fieldKey;

    public ColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
