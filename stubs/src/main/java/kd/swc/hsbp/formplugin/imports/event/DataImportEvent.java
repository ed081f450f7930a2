// Stand-in for the neighbouring module kd.swc.hsbp: the header rows of an uploaded file (the services here read no
// data rows), and the services' verdict on them (success until a service says otherwise).
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;

public class DataImportEvent extends EventObject {
    private final List<Map<Integer, String>> dataHead;
    private ValidateResults validateResults = new ValidateResults();

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        super(source);
        this.dataHead = dataHead;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }
}
