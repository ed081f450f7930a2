/*
 * Tests the action-group list: it shows only audited groups, hides the history toolbar buttons,
 * and filters by message subscriber through an F7 picker. The list is opened through Host from a
 * ListShowParameter after the store has been reset and filled from a JSON resource.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class PdiPayRollActGrpListTest {
    @BeforeEach
    void setUp() {
        // Host is reset before the resource loads, so that no form left over from an earlier test
        // sits on top of the stack.
        Host.reset();
        Store.get().loadResource(PdiPayRollActGrpListTest.class, "/pdipayrollactgrplist.json");
    }

    private static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hpdi_payrollactg");
        // Host.open returns the view that was created, and the list form id decides that it is a
        // ListView.
        return (ListView) Host.get().open(p);
    }

    @Test
    void listsOnlyAuditedGroupsAndHidesHistoryButtons() {
        ListView list = openList();
        // Only G01 and G03 should appear, so the fixture's other groups must fail the audited
        // filter.
        assertEquals(2, list.getPageData().size());
        assertEquals("G01", list.getCellValue(0, "number"));
        assertEquals("G03", list.getCellValue(1, "number"));
        assertEquals(Boolean.FALSE, list.getControlState("tbl_deletehis", "visible"));
        assertEquals(Boolean.FALSE, list.getControlState("tbl_auditconfirmchange", "visible"));
    }

    @Test
    void subscriberFilterOffersOnlyActiveSalaryCloudSubscribersAndFiltersTheList() {
        ListView list = openList();
        // filterF7 opens the subscriber picker on top of the list, and Host.top then returns that
        // picker.
        list.filterF7("msgsubscriber.name");
        ListView f7 = (ListView) Host.get().top();
        assertEquals("hrcs_msgsubscriber", f7.getBillFormId());
        // Only subscriber 201 passes the picker's filter for active payroll-cloud subscribers.
        assertEquals(1, f7.getPageData().size());
        assertEquals(201L, f7.getPageData().get(0).getPkValue());

        f7.select(0);
        // Closing after select(0) passes the choice back to the list as a filter, leaving only
        // group 301.
        f7.close();
        assertEquals(list, Host.get().top());
        assertEquals(1, list.getPageData().size());
        assertEquals(301L, list.getPageData().get(0).getPkValue());
    }
}
