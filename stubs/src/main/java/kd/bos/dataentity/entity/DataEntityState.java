// Stand-in for the host platform: whether a data entity came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;
    private final java.util.Map<String, Integer> entryStartRowIndexes = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> entryPageSizes = new java.util.HashMap<>();

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        entryStartRowIndexes.put(entryKey, startRowIndex);
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        entryPageSizes.put(entryKey, pageSize);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
