/*
 * Exercises the all-business-data list on records 701 to 704, in that row order: pushing to salary
 * calculation through the count dialog or the cycle confirm list, abandoning, withdrawing, the
 * relation-record mark and the hyperlinks. Each operation acts on the rows selected just before
 * it. The status checks read the stored record, not the grid; they assert 1 before a push, 3 after
 * it, 5 after abandoning and 7 after withdrawing.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.journal;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.openList;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.shown;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.status;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** J10: the business data lists (BizDataList with the count dialog and the confirm list). */
class BizDataListTest {
    @BeforeEach
    void setUp() {
        BizDataTestData.load();
    }

    @Test
    void pushesThroughCountDialogAndConfirmListThenAbandonsOne() {
        ListView list = openList("hpdi_allbizdata");
        assertEquals(4, list.getPageData().size());

        // Row 1 is 702; the count dialog's totalnum shows the one selected record, and its dosave
        // pushes it to status 3.
        list.select(1);
        list.invokeOperation("showcalsalary");
        FormView dialog = top();
        assertEquals("hpdi_bizdatacalsalary", dialog.getMeta().getNumber());
        assertEquals("1", dialog.getControlState("totalnum", "text"));
        dialog.invokeOperation("dosave");
        assertEquals("3", status("hpdi_bizdata", 702));

        // 701 is a cycle item related to 703, which is not selected: the confirm list pairs them
        list.select(0);
        // Calsalary on 701 does not push at once: it opens the confirm list, and 701 stays at 1
        // until dosave is invoked there.
        list.invokeOperation("calsalary");
        FormView confirm = top();
        assertEquals("hpdi_transalaryconfirm", confirm.getMeta().getNumber());
        DynamicObjectCollection rows = confirm.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("BD701", rows.get(0).getString("bizdatacode"));
        assertEquals("BD703", rows.get(0).getString("relationbizdatacode"));
        assertEquals("1", status("hpdi_bizdata", 701));
        confirm.invokeOperation("dosave");
        assertEquals("3", status("hpdi_bizdata", 701));

        // a bill that has the same id as 704 is neither checked nor abandoned
        Store.get().loadJson("{\"hpdi_bizdatabill\": [{\"id\": 704, \"billno\": \"B704\", \"billstatus\": \"C\"}]}");
        list.select(3);
        list.invokeOperation("abandon");
        // Abandoning waits for the Yes answer; after it 704 is 5, while the unselected 703 and the
        // bill keep their statuses.
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("5", status("hpdi_bizdata", 704));
        assertEquals("3", status("hpdi_bizdata", 703));
        assertEquals("C", Store.get().loadSingle("hpdi_bizdatabill", 704).getString("billstatus"));
    }

    @Test
    void calSalaryNeedsSelectedRecordsThatMayBePushed() {
        ListView list = openList("hpdi_allbizdata");
        journal();
        // Nothing is selected, so calsalary stops at the error asking for business data.
        list.invokeOperation("calsalary");
        assertTrue(shown("error: 请选择“业务数据”。"));

        // Rows 0 and 2 mix 701 at status 1 with 703 at status 3, and the whole selection is
        // refused: 701 stays at 1 and no dialog opens over the list.
        list.select(0, 2);
        list.invokeOperation("calsalary");
        assertTrue(shown("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行推送算薪处理。"));
        assertEquals("1", status("hpdi_bizdata", 701));
        assertEquals("hpdi_allbizdata", top().getMeta().getNumber());
    }

    @Test
    void nonCycleSelectionPushesWithoutAsking() {
        ListView list = openList("hpdi_allbizdata");
        list.select(1, 3);
        // 702 and 704 are both pushed to 3 without any confirm being raised.
        list.invokeOperation("calsalary");
        assertFalse(Host.get().hasConfirm());
        assertEquals("3", status("hpdi_bizdata", 702));
        assertEquals("3", status("hpdi_bizdata", 704));
    }

    @Test
    void abandonAndRollbackCheckTheStatusFirst() {
        ListView list = openList("hpdi_allbizdata");
        list.select(2);
        journal();
        // 703 is already at 3, so abandon is refused before any confirm is raised.
        list.invokeOperation("abandon");
        assertTrue(shown("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。"));
        assertFalse(Host.get().hasConfirm());

        list.select(0, 2);
        // 701 at status 1 makes the pair fail the withdraw check, again with no confirm.
        list.invokeOperation("circlerollback");
        assertTrue(shown("只能撤回业务数据状态为“已推送算薪”的数据。"));
        assertFalse(Host.get().hasConfirm());

        list.select(2);
        list.invokeOperation("circlerollback");
        // Cancel leaves 703 at 3; a second invoke answered with Yes withdraws it to 7.
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals("3", status("hpdi_bizdata", 703));
        list.invokeOperation("circlerollback");
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("7", status("hpdi_bizdata", 703));
    }

    @Test
    void relationMarkShowsOnlyForCodesWithHistoryAndNonCycleListHidesExpiryDate() {
        ListView list = openList("hpdi_allbizdata");
        // "A" marks a code that has history records (BD701); other rows get an empty string, not
        // null.
        assertEquals("A", list.getCellValue(0, "relationrecord"));
        assertEquals("", list.getCellValue(1, "relationrecord"));

        ListView notCircle = openList("hpdi_notcirclebizdata");
        // showRows().get(0) is the column list, so the non-cycle list drops expirydate while the
        // all list keeps it.
        assertFalse(notCircle.showRows().get(0).contains("expirydate"));
        assertTrue(list.showRows().get(0).contains("expirydate"));
    }

    @Test
    void linksOpenRelationRecordsOrTellTheBillIsMissing() {
        ListView list = openList("hpdi_allbizdata");
        journal();
        // The applyno link of row 3 finds no related bill and reports it as an error.
        list.hyperLinkClick("applyno", 3);
        assertTrue(shown("error: 关联单据不存在"));

        // The relationrecord link opens the record list with a condition map keyed by bizdatacode;
        // the list page still holds its 4 distinct records afterwards.
        list.hyperLinkClick("relationrecord", 0);
        FormView records = top();
        assertEquals("hpdi_bizdatarecordlist", records.getMeta().getNumber());
        assertEquals("BD701", ((java.util.Map<?, ?>) records.getFormShowParameter().getCustomParam("condition")).get("bizdatacode"));
        assertEquals(4, list.getPageData().stream().map(r -> r.getPkValue()).collect(Collectors.toSet()).size());
    }
}
