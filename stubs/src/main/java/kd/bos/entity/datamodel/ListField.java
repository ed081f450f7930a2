// Stand-in for the host platform: a field a list queries, by its key (a dotted path through references).
package kd.bos.entity.datamodel;

public class ListField implements java.io.Serializable {
    private final String key;

    public ListField(String key) {
        this.key = key;
    }
}
