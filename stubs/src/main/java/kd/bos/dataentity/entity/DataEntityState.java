// Stand-in for the host platform: whether a data entity came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
