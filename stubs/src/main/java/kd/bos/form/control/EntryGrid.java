// Stand-in for the host platform: the grid of an entry. Its columns are the controls in getItems(); when the form
// binds, it pages the entry (onFetchPageData, getRowCount, getEntryDataEntities, which a subclass may override to read
// the rows from elsewhere) and fires entryGridBindData; it fires hyperlink, row and pager clicks the runner plays.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerListeners = new ArrayList<>();
    private boolean splitPage;
    private int pageRow = 50;
    private DynamicObject[] pageData = new DynamicObject[0];

    /** The rows of the current page, as the grid last showed them. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }

    public void endInit() {
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
        getEntryState().setPageRows(pageRow);
    }

    public void initGridConfig(HashMap<String, GridConfigurationRow> config) {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public void addPagerClickListener(PagerClickListener listener) {
        if (!pagerListeners.contains(listener)) {
            pagerListeners.add(listener);
        }
    }

    public EntryData getEntryData() {
        return new EntryData(pageData);
    }

    /** Sets the page the grid will show; true lets it go on. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    /** The rows of the page from startIndex (inclusive) to endIndex (exclusive): the model's rows. */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        int from = Math.min(startIndex, rows.size());
        int to = Math.min(endIndex, rows.size());
        return rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    protected int getRowCount() {
        return getModel().getEntryRowCount(getEntryKey());
    }

    /** Binds the grid to its data, as the host does after the form's bind events or a page change. */
    public void bindData() {
        GridState state = getEntryState();
        int pageIndex = splitPage ? state.getCurrentPageIndex() : 1;
        int pageRows = splitPage ? state.getPageRows() : Integer.MAX_VALUE / 2;
        if (!onFetchPageData(pageIndex, pageRows)) {
            return;
        }
        int rowCount = getRowCount();
        int start = (pageIndex - 1) * pageRows;
        pageData = getEntryDataEntities(start, start + pageRows);
        Map<String, Object> data = new HashMap<>();
        data.put("pageindex", pageIndex);
        data.put("pagerows", splitPage ? pageRows : rowCount);
        data.put("rowcount", rowCount);
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, data);
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(e);
        }
    }

    /** Goes to a page, as the user does with the pager. */
    public void gotoPage(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
        getEntryState().setSelectedRows(new int[0]);
        PagerClickEvent e = new PagerClickEvent(this, pageIndex, getEntryState().getPageRows());
        for (PagerClickListener l : new ArrayList<>(pagerListeners)) {
            l.pagerClick(e);
        }
        bindData();
    }

    /** Plays a click on a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** Colours cells; recorded as the state forecolor/backcolor of "<entry>#<row>.<field>". */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle cs : styles) {
            String cell = key + "#" + cs.getRow() + "." + cs.getFieldKey();
            if (cs.getForeColor() != null) {
                view.updateControlState(cell, "forecolor", cs.getForeColor());
            }
            if (cs.getBackColor() != null) {
                view.updateControlState(cell, "backcolor", cs.getBackColor());
            }
        }
    }

    /** Hides operations of an operation column on one row; recorded as the state hidden of "<column>#<row>". */
    public void hideOperateItems(String operationColumnKey, int row, java.util.List<String> operationKeys) {
        view.updateControlState(operationColumnKey + "#" + row, "hidden", new java.util.ArrayList<>(operationKeys));
    }

    /**
     * Takes over the listeners the plug-ins added to the grid this one replaces under the same key: on the host
     * plug-ins register them again on every request, on whatever grid the key then names.
     */
    public void takeListeners(EntryGrid old) {
        old.dataBindListeners.forEach(this::addDataBindListener);
        old.rowClickListeners.forEach(this::addRowClickListener);
        old.hyperLinkListeners.forEach(this::addHyperClickListener);
        old.pagerListeners.forEach(this::addPagerClickListener);
    }

    /** Plays a click on a row. */
    public void rowClick(int row) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }
}
