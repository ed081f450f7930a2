// Stand-in for the host platform: the edit control of a multi base-data field; its F7 list takes several rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
