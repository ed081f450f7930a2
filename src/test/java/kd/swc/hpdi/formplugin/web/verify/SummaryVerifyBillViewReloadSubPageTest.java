/*
 * Tests the org change on the summary bill view. The field view is set by openAndChangeOrg, or
 * directly in some tests, and read by org(). A change raises a prompt: Yes reloads the arrangement
 * and the cards, Cancel puts the old org back. A refused change, such as a cleared org, no
 * arrangement, or an unmet precondition, keeps org 100. cards lists the verify cards open across
 * all views in opening order.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** J32: the view page of summary verify bill 1001: its org change through the rule engine and its refusals. */
class SummaryVerifyBillViewReloadSubPageTest {
    /**
     * Holds the view of the current test; each test reassigns it before use.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        VerifyTestData.load();
    }

    /**
     * A null answer leaves the prompt unanswered, for the case where clearing the org is refused
     * before any prompt.
     */
    private void openAndChangeOrg(Object org, MessageBoxResult answer) {
        view = VerifyTestData.open("hpdi_sumvbillview", 1001L);
        view.getModel().setValue("org", org);
        if (answer != null) {
            Host.get().answer(answer);
        }
    }

    private long org() {
        // Id of the org on the view's bill, 100 when bill 1001 opens.
        return view.getModel().getDataEntity().getLong("org.id");
    }

    private static String cards() {
        return Host.get().views().stream().map(v -> v.getMeta().getNumber()).filter(n -> n.endsWith("verifycard"))
                .collect(Collectors.toList()).toString();
    }

    @Test
    void confirmedOrgChangeReloadsTheCardsFromTheRuleEngine() {
        openAndChangeOrg(null, null);
        // The person-info form shows nationality 中国, and before any change the only card is the
        // salary card.
        assertEquals("中国", VerifyTestData.views("hpdi_verpersoninfo").get(0).getModel().getDataEntity().getString("nationality.name"));
        assertEquals("[hpdi_salaryverifycard]", cards());
        // Clearing the org shows this tip and keeps org 100.
        assertTrue(VerifyTestData.shown("组织不允许清空。"));
        assertEquals(100L, org());

        // Org 200 plus Yes brings in arrangement TR02 with two rule entries and three cards, in
        // the order this assertion gives.
        view.getModel().setValue("org", 200L);
        Host.get().answer(MessageBoxResult.Yes);
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(200L, org());
        assertEquals("TR02", bill.getString("taskarrange.number"));
        assertEquals(2, bill.getDynamicObjectCollection("collaruleventry").size());
        assertEquals("[hpdi_sinsurverifycard, hpdi_taxverifycard, hpdi_salaryverifycard]", cards());
    }

    @Test
    void aBillWithoutArrangementTakesTheNewOrgsOne() {
        // The arrangement is removed from the stored bill before it opens; the change still finds
        // TR02 of org 200.
        DynamicObject bill = Store.get().loadSingle("hpdi_summaryvbill", 1001L);
        bill.set("taskarrange", null);
        Store.get().save(bill);
        openAndChangeOrg(200L, MessageBoxResult.Yes);
        assertEquals("TR02", view.getModel().getDataEntity().getString("taskarrange.number"));
    }

    @Test
    void theCollaborationEditionMatchesTheTaskArrangementOfTheManagementOrg() {
        // Adds arrangements TA01 (org 100) and TA02 (org 200, manual rule 701), and bill 1002
        // pointing at TA01 with morg 100.
        VerifyTestData.put("{'hpdi_taskarrange': [{'id': 3001, 'number': 'TA01', 'createorg': 100, 'msgsubscriber': 61, 'status': 'C',"
                + " 'enable': '1'}, {'id': 3002, 'number': 'TA02', 'createorg': 200, 'msgsubscriber': 61, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'collaruletype': 'hpdi_collarulesal', 'collarule': 701, 'ismanualverify': true}]}],"
                + " 'hpdi_summaryvbill': [{'id': 1002, 'billno': 'SVB002', 'billstatus': 'A', 'taskarrangeclass': 'hpdi_taskarrange',"
                + " 'taskarrange': 3001, 'morg': 100, 'orgmsgrecvcenter': 1101, 'executeseq': 1}]}");
        view = VerifyTestData.open("hpdi_sumvbillview", 1002L);
        // Changing morg to 200 and confirming moves the bill to TA02 and opens only the salary
        // card.
        view.getModel().setValue("morg", 200L);
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("TA02", view.getModel().getDataEntity().getString("taskarrange.number"));
        assertEquals("[hpdi_salaryverifycard]", cards());
    }

    @Test
    void cancelPutsTheOldOrgBack() {
        // Cancel restores org 100 and leaves the model unchanged.
        openAndChangeOrg(200L, MessageBoxResult.Cancel);
        assertEquals(100L, org());
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void orgWithoutArrangementIsRefused() {
        // Org 300 has no audited, enabled arrangement, so the change is refused and org stays 100.
        openAndChangeOrg(300L, MessageBoxResult.Yes);
        assertTrue(VerifyTestData.shown("该组织不存在已审核且可用的协作任务编排，请新增后再试。"));
        assertEquals(100L, org());
    }

    @Test
    void unmetPreconditionNamesTheActs() {
        // Replaces rule 702 with a disabled rule whose entry names payroll act 802. The tip names
        // the acts in brackets, and the org stays 100.
        VerifyTestData.put("{'hpdi_collarulesal': [{'id': 702, 'name': 'CR02', 'enable': '0', 'sourcevid': 702,"
                + " 'entryentity': [{'id': 7002, 'payrollact': 802}]}]}");
        openAndChangeOrg(200L, MessageBoxResult.Yes);
        assertTrue(VerifyTestData.shown("当前人员不满足该协作任务编排[社保个税登记]的执行前提条件，请重新选择。"));
        assertEquals(100L, org());
    }

    @Test
    void arrangementWithoutManualVerifyKeepsTheOrgWithoutCards() {
        // Replaces TR02 with one whose only entry is rule 702, which carries no manual-verify
        // flag. The org changes to 200, but no cards open.
        VerifyTestData.put("{'hpdi_taskrule': [{'id': 502, 'number': 'TR02', 'createorg': 200, 'msgsubscriber': 61, 'status': 'C',"
                + " 'enable': '1', 'entryentity': [{'id': 5003, 'collaruletype': 'hpdi_collarulesal', 'collarule': 702}]}]}");
        openAndChangeOrg(200L, MessageBoxResult.Yes);
        assertTrue(VerifyTestData.shown("该组织的协作任务编排不存在需要手工核定的内容。"));
        assertEquals(200L, org());
        assertEquals("[]", cards());
    }

    @Test
    void aFinishedManualRuleLocksItsCard() {
        // Adds an entry for rule 701 in status D to task 1501 and links that task to bill 1001
        // before the view opens.
        DynamicObject task = Store.get().loadSingle("hpdi_taskcenter", 1501L);
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("collarule_id", 701L);
        row.set("taskexecutestatusent", "D");
        DynamicObject bill = Store.get().loadSingle("hpdi_summaryvbill", 1001L);
        bill.getDynamicObjectCollection("multaskcenter").addNew().set("fbasedataid_id", 1501L);
        Store.get().save(task, bill);
        view = VerifyTestData.open("hpdi_sumvbillview", 1001L);
        // The salary-file container is disabled while the org field stays enabled.
        assertEquals(false, view.getControlState("container-hsas_salaryfile", "enable"));
        assertEquals(true, view.getControlState("org", "enable"));
    }
}
