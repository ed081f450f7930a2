// Stand-in for the host platform: a user's saved configuration of one grid column (its key and whether it is frozen).
package kd.bos.entity.operate;

public class GridConfigurationRow implements java.io.Serializable {
    private String fieldKey;
    private boolean freeze;

    public GridConfigurationRow(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
