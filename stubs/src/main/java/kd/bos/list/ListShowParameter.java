// Stand-in for the host platform: how a list is opened: the entity it lists (billFormId), its filter, multi-select,
// and whether it is a look-up (F7) whose selected rows go back to the caller.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;
    private boolean lookUp;
    private String filterSchemeId;
    private int f7Style;

    static {
        kd.bos.standin.Lists.install();
    }

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setFilterSchemeId(String filterSchemeId) {
        this.filterSchemeId = filterSchemeId;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
