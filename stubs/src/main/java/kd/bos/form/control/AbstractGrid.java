// Stand-in for the host platform: a grid bound to an entry of the form's data; it holds the client state of the
// grid (selected rows, page index and size) and the listeners plug-ins add.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Container {
    protected String entryKey;
    private final GridState entryState = new GridState();
    protected final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    /** What the client knows of the grid: its selected rows (absolute indexes) and its page. */
    public static class GridState implements java.io.Serializable {
        private int[] selectedRows = new int[0];
        private Integer pageRows = 50;
        private Integer currentPageIndex = 1;

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
        }

        public Integer getPageRows() {
            return pageRows;
        }

        public void setPageRows(Integer pageRows) {
            this.pageRows = pageRows;
        }

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(Integer currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public GridState getEntryState() {
        return entryState;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** The selected rows, as indexes of the rows the model holds. */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Selects rows, as the user does by ticking them. */
    public void selectRows(int[] rows) {
        entryState.setSelectedRows(rows);
        view.updateControlState(key, "selected", java.util.Arrays.toString(rows));
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!dataBindListeners.contains(listener)) {
            dataBindListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.updateControlState(fieldKey, property, value);
    }
}
