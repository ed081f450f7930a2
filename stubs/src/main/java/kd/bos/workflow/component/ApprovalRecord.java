// Stand-in for the host platform: the control that shows a bill's workflow approval record; the business key and
// parameters it is given are recorded on the view.
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {
    public void setBusinessKey(String businessKey) {
        view.updateControlState(key, "businessKey", businessKey);
    }

    public void setParameters(Map<String, Object> parameters) {
        view.updateControlState(key, "parameters", parameters);
    }
}
