// Stand-in for the host platform: receives the rows of a workbook that ExcelReader reads, sheet after sheet, and
// the end of each sheet (endDocument); a handler may interrupt the read.
package kd.bos.impt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.model.CommentsTable;
import org.xml.sax.SAXException;

import com.alibaba.fastjson.JSONObject;

public abstract class SheetHandler {
    private boolean interrupt;
    private String sheetName;
    private Set<String> sheetNames = new LinkedHashSet<>();
    private final ColHolder colHolder = new ColHolder();

    public abstract void handleRow(ParsedRow row);

    /** The number of rows of the sheet being read (its last row number plus one). */
    public void setRowCount(int rowCount) {
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** The sheet being read has ended. */
    public void endDocument() throws SAXException {
    }

    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /** The comments of the sheets read, by sheet name. */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    /** The sheets not yet ended, the one being read included. */
    public Set<String> getSheetNames() {
        return new LinkedHashSet<>(sheetNames);
    }

    public String getSheetName() {
        return sheetName;
    }

    public ColHolder getColHolder() {
        return colHolder;
    }

    void beginSheet(String name, Set<String> remaining) {
        this.sheetName = name;
        this.sheetNames = remaining;
    }

    /** A row as read: its non-empty cells as text by column, and each cell's style (fmt, align). */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data = new LinkedHashMap<>();
        private final Map<Integer, JSONObject> styles = new HashMap<>();
        private boolean hideRow;

        public ParsedRow(String sheetName, int rowNum) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        public boolean isHideRow() {
            return hideRow;
        }

        public void setHideRow(boolean hideRow) {
            this.hideRow = hideRow;
        }

        public boolean isEmpty() {
            for (String v : data.values()) {
                if (v != null && !v.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A data validation (drop-down list) of a range of cells. */
    public static class CellValidation {
    }

    /** Column properties (colWidth...) by column index. */
    public static class ColHolder {
        private final Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }
}
