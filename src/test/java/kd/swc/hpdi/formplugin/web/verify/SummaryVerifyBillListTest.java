/*
 * Tests the summary verify bill list, which shows only bills of the arrangement class in use and
 * hides the columns of the other class. By default it lists SVB001 and SVB003 with the task-center
 * columns. When hpdi_collactrparam switches the collaboration function on, it lists SVB002 with
 * the collaboration-task columns. create-task writes one task for the selected bill, and a bill
 * that already has a task gets none.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** J31: the summary verify bill list scoped to the arrangement class in use, and its create-task operation. */
class SummaryVerifyBillListTest {
    @BeforeEach
    void setUp() {
        VerifyTestData.load();
    }

    /**
     * The field keys of the list's columns, in column order.
     */
    private static List<String> columns(ListView list) {
        return list.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    void listsTheCurrentClassAndCreatesATask() {
        ListView list = VerifyTestData.openList("hpdi_summaryvbill");
        // Bill 1002 uses the other arrangement class and is left out of the default list.
        assertEquals("[SVB001, SVB003]", VerifyTestData.column(list, "billno").toString());
        assertFalse(columns(list).contains("taskrulen.name"));
        assertFalse(columns(list).contains("mulcollatask.name"));

        list.select(0);
        list.invokeOperation("donothing_createtask");
        // create-task on SVB001 writes one task-center row linked through sumverifybillid 1001.
        // The row takes the bill's org name, and its first entry carries rule 701.
        List<DynamicObject> tasks = Store.get().load("hpdi_taskcenter", new QFilter[]{new QFilter("sumverifybillid", "=", 1001L)});
        assertEquals(1, tasks.size());
        assertEquals("华南薪酬中心", tasks.get(0).getString("org.name"));
        assertEquals(701L, tasks.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("collarule.id"));
        // Each bill now shows its task under its own bill number; SVB003 already had one.
        assertEquals("[[SVB001], [SVB003]]", VerifyTestData.column(list, "multaskcenter.name").toString());
    }

    @Test
    void collaborationEditionListsItsOwnClassAndColumns() {
        // One parameter row with the collaboration flag set switches the list to the other class.
        VerifyTestData.put("{'hpdi_collactrparam': [{'id': 1, 'collactrfunctional': true}]}");
        ListView list = VerifyTestData.openList("hpdi_summaryvbill");
        assertEquals("[SVB002]", VerifyTestData.column(list, "billno").toString());
        assertFalse(columns(list).contains("taskrule.name"));
        assertFalse(columns(list).contains("multaskcenter.name"));
    }

    @Test
    void collaborationEditionCreateTaskGivesACollaborationTask() {
        // Switches collaboration on, adds arrangement 601 (audited, enabled, running rule 702),
        // and replaces bill 1002 with one that points at 601 in org 200.
        VerifyTestData.put("{'hpdi_collactrparam': [{'id': 1, 'collactrfunctional': true}],"
                + " 'hpdi_taskarrange': [{'id': 601, 'number': 'TA01', 'name': '华东协同编排', 'createorg': 200, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'id': 6001, 'executeseq': 1, 'collaruletype': 'hpdi_collarulesal', 'collarule': 702}]}],"
                + " 'hpdi_summaryvbill': [{'id': 1002, 'billno': 'SVB002', 'billstatus': 'A', 'taskarrangeclass': 'hpdi_taskarrange',"
                + " 'taskarrange': 601, 'morg': 200, 'orgmsgrecvcenter': 1101}]}");
        ListView list = VerifyTestData.openList("hpdi_summaryvbill");
        list.select(0);
        list.invokeOperation("donothing_createtask");
        // Exactly one collaboration task exists, with arrangement 601 and rule 702 in its first
        // entry.
        List<DynamicObject> tasks = Store.get().load("hpdi_collatask", new QFilter[0]);
        assertEquals(1, tasks.size());
        assertEquals(601L, tasks.get(0).getLong("taskarrange.id"));
        assertEquals(702L, tasks.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("collarule.id"));
        assertEquals("[[SVB002]]", VerifyTestData.column(list, "mulcollatask.name").toString());
        // The task center still holds only its one row from verify.json, so this path adds no
        // task-center task.
        assertEquals(1, Store.get().rows("hpdi_taskcenter").size());
    }

    @Test
    void aBillWithATaskGetsNoOther() {
        ListView list = VerifyTestData.openList("hpdi_summaryvbill");
        // Row 1 is SVB003, the bill that already has a task.
        list.select(1);
        list.invokeOperation("donothing_createtask");
        // The count stays at the single existing task.
        assertEquals(1, Store.get().rows("hpdi_taskcenter").size());
    }

    @Test
    void verifyAppFilterOffersVisibleDeployedSalaryAndTaxCloudApps() {
        // filterF7 opens the picker of the verify-app filter field. The expected list holds these
        // four apps in this order.
        VerifyTestData.openList("hpdi_summaryvbill").filterF7("verifyapp.fbasedataid.name");
        assertEquals("[hsas, hcsi, itc, hcdm]", VerifyTestData.column((ListView) Host.get().top(), "number").toString());
    }
}
