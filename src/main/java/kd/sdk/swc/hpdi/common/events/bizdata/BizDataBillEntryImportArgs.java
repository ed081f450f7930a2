package kd.sdk.swc.hpdi.common.events.bizdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * What an import extension of the business-data bill gets: the bill and the rows being written to the template.
 */
public class BizDataBillEntryImportArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObject bizDataBill;
    private DynamicObjectCollection empCol;

    public void setBizDataBill(DynamicObject bizDataBill) {
        this.bizDataBill = bizDataBill;
    }

    /** Field key -> column of the rows read (import). */
    private Map<String, Integer> colKeyIndexMap;
    /** The rows read (column -> text; key -99 holds the data row number); an extension may change them (import). */
    private List<Map<Integer, String>> dataRow;
    /** Data row number -> error, the rows an extension rejects (import). */
    private Map<Integer, String> errorMap = new HashMap<>();
    /** The filter of the employment records written into a template; an extension may replace it. */
    private transient QFilter empFilter;

    public Map<String, Integer> getColKeyIndexMap() {
        return colKeyIndexMap;
    }

    public void setColKeyIndexMap(Map<String, Integer> colKeyIndexMap) {
        this.colKeyIndexMap = colKeyIndexMap;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(List<Map<Integer, String>> dataRow) {
        this.dataRow = dataRow;
    }

    public Map<Integer, String> getErrorMap() {
        return errorMap;
    }

    public QFilter getEmpFilter() {
        return empFilter;
    }

    public void setEmpFilter(QFilter empFilter) {
        this.empFilter = empFilter;
    }

    public void setEmpCol(DynamicObjectCollection empCol) {
        this.empCol = empCol;
    }
}
