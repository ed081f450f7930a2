// Stand-in for the host platform: the design-time entry grid: its columns and options; it builds the grid control.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * Holds a design-time entry grid's key, display options and columns; createControl puts them in an
 * insertion-ordered map whose "columns" list has one map per item, and buildRuntimeControl makes
 * an EntryGrid of each column's edit control.
 */
public class EntryAp {
    private String key;
    private boolean showSeq;
    private boolean showSelChexkbox;
    private boolean multi;
    private String rowHeight;
    private int orderAndFilter;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRowHeight(String rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    /** The grid as the client gets it: its options and "columns". */
    public Map<String, Object> createControl() {
        Map<String, Object> grid = new LinkedHashMap<>();
        grid.put("id", key);
        grid.put("showSeq", showSeq);
        grid.put("showSelChexkbox", showSelChexkbox);
        grid.put("multi", multi);
        grid.put("rowHeight", rowHeight);
        grid.put("orderAndFilter", orderAndFilter);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        grid.put("columns", columns);
        return grid;
    }

    /** The grid control with one edit control per column. */
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }
}
