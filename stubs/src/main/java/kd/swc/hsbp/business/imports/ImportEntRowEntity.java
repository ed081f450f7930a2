// Stand-in for the neighbouring module kd.swc.hsbp: one data row of an import: its zero-based row number, its
// cells (column -> text), the column keys and captions, the converted field values (key -> value) and the
// object built from them.
package kd.swc.hsbp.business.imports;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportEntRowEntity {
    private final int rowIndex;
    private final Map<Integer, String> data;
    private final Map<String, Object> dataMap = new HashMap<>();
    private Map<Integer, String> colIdMap;
    private Map<Integer, String> colNameMap;
    private Map<String, Integer> colKeyIndexMap;
    private DynamicObject dyObj;

    public ImportEntRowEntity(int rowIndex, Map<Integer, String> data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Map<Integer, String> getData() {
        return data;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public Map<Integer, String> getColIdMap() {
        return colIdMap;
    }

    public void setColIdMap(Map<Integer, String> colIdMap) {
        this.colIdMap = colIdMap;
    }

    public Map<Integer, String> getColNameMap() {
        return colNameMap;
    }

    public void setColNameMap(Map<Integer, String> colNameMap) {
        this.colNameMap = colNameMap;
    }

    public void setColKeyIndexMap(Map<String, Integer> colKeyIndexMap) {
        this.colKeyIndexMap = colKeyIndexMap;
    }

    public DynamicObject getDyObj() {
        return dyObj;
    }

    public void setDyObj(DynamicObject dyObj) {
        this.dyObj = dyObj;
    }
}
