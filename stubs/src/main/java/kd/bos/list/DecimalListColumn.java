// Stand-in for the host platform: a list column of a decimal field; zeroShow says whether 0 shows or is left blank.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
