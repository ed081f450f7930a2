package kd.swc.hpdi.business.verify;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The service of the summary verify bill's create-task operation (donothing_createtask): each bill that has a task
 * arrangement and no task yet gets a task to be run for its org, the arrangement's collaboration rules as its rows.
 * A bill of arrangement class hpdi_taskrule gets a task centre task (hpdi_taskcenter, for org, linked both ways: the
 * task's sumverifybillid, the bill's multaskcenter); a bill of any other class gets a collaboration task
 * (hpdi_collatask, for morg, linked in the bill's mulcollatask). Other bills are left as they are.
 */
public class SumVerifyBillCreateTaskService implements BiConsumer<List<DynamicObject>, OperationResult> {
    @Override
    public void accept(List<DynamicObject> bills, OperationResult result) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hpdi_summaryvbill");
        SWCDataServiceHelper taskCenterHelper = new SWCDataServiceHelper("hpdi_taskcenter");
        SWCDataServiceHelper collaTaskHelper = new SWCDataServiceHelper("hpdi_collatask");
        for (DynamicObject bill : bills) {
            boolean taskRule = "hpdi_taskrule".equalsIgnoreCase(bill.getString("taskarrangeclass"));
            DynamicObject arrange = bill.getDynamicObject("taskarrange");
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection(taskRule ? "multaskcenter" : "mulcollatask");
            if (arrange == null || !tasks.isEmpty()) {
                continue;
            }
            SWCDataServiceHelper taskHelper = taskRule ? taskCenterHelper : collaTaskHelper;
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("number", "TC-" + bill.getString("billno"));
            task.set("name", bill.getString("billno"));
            task.set("orgmsgrecvcenter", bill.getDynamicObject("orgmsgrecvcenter"));
            if (taskRule) {
                task.set("org", bill.getDynamicObject("org") != null ? bill.getDynamicObject("org") : bill.getDynamicObject("morg"));
                task.set("taskrule", arrange);
                task.set("taskrulev", bill.getDynamicObject("taskarrangev"));
                task.set("taskexecutestatus", "B");
                task.set("sumverifybillid", bill.getLong("id"));
            } else {
                task.set("morg", bill.getDynamicObject("morg"));
                task.set("taskarrange", arrange);
            }
            DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
            for (DynamicObject arrangeRow : arrange.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rows.addNew();
                row.set("collaruleclass", arrangeRow.getString("collaruletype"));
                row.set("collarule_id", arrangeRow.getLong("collarule.id"));
                if (taskRule) {
                    row.set("ismanualverify", arrangeRow.getBoolean("ismanualverify"));
                }
                row.set("taskexecutestatusent", "A");
            }
            taskHelper.saveOne(task);
            tasks.addNew().set("fbasedataid_id", task.getLong("id"));
            billHelper.saveOne(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
    }
}
