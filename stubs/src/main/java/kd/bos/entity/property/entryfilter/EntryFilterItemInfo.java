// Stand-in for the host platform: one filter the user set on a column of an entry grid.
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo implements java.io.Serializable {
    private String propName;
    private String compareType;
    private Object value;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
