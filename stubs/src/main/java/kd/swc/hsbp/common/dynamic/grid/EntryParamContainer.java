// Stand-in for the neighbouring module kd.swc.hsbp: one column to build in a grid made at run time.
package kd.swc.hsbp.common.dynamic.grid;

public class EntryParamContainer implements java.io.Serializable {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
