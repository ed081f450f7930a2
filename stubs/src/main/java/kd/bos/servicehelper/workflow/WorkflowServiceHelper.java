// Stand-in for the host platform: the workflow service, answering from the store's process instances
// (entity wf_processinstance: id, businesskey).
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    /** The id of the process instance started for a business key (a bill id), or null when none was started. */
    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        List<DynamicObject> rows = Store.get().load("wf_processinstance",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }
}
