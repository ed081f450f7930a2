// Stand-in for the neighbouring module kd.swc.hsbp: the header rows and data rows of an uploaded file, and the
// services' verdict on them (success until a service says otherwise).
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;

public class DataImportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<Integer, String>> dataHead;
    private final List<Map<Integer, String>> dataRow;
    private ValidateResults validateResults = new ValidateResults();

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        super(source);
        this.dataHead = dataHead;
        this.dataRow = dataRow;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }
}
