// Stand-in for the host platform: the edit control of a base-data field. Its F7 fires beforeF7Select on the
// listeners (who may cancel, filter the list or pass custom params), opens the referenced entity's list as a
// look-up, and when that list closes with rows selected, sets the selected row on the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    protected boolean isMultiSelect() {
        return false;
    }

    /** Plays a click on the field's F7 button (row: the entry row, or -1 for a header field). */
    public void f7(int row) {
        IDataEntityProperty property = view.getModel().getProperty(key);
        String entity = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : Values.entityOf((BasedataProp) property, row < 0 ? view.getModel().getDataEntity()
                        : view.getModel().getEntryRowEntity(property.getParent().getName(), row));
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, isMultiSelect());
        parameter.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.get().log((kd.bos.mvc.form.FormView) view, "f7 " + key + " cancelled");
            return;
        }
        parameter.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        view.showForm(parameter);
        Object list = Host.get().view(parameter.getPageId());
        if (list instanceof ListView) {
            ((ListView) list).setLookUpTarget(rows -> selected(rows, row));
        }
    }

    /** Puts the rows chosen in the F7 list into the field. */
    protected void selected(ListSelectedRowCollection rows, int row) {
        Object value = isMultiSelect() ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            view.getModel().setValue(key, value, row);
        }
    }
}
