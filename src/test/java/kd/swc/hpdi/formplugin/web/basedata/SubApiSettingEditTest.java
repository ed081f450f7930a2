/*
 * Tests the subscribed-API setting form. Choosing a message subscriber fills one entry row per API
 * with input and output sub-rows, and a search control moves the current entry row. A field-key
 * check rejects bad input, and changing the subscriber or enabling the record asks for
 * confirmation. The sub helper reads one row's nested collection straight from the data entity.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class SubApiSettingEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    /**
     * Reads the named sub-entry collection of the given entryentity row; an out-of-range row makes
     * the collection's get fail.
     */
    private static DynamicObjectCollection sub(FormView view, int row, String entry) {
        return view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").get(row).getDynamicObjectCollection(entry);
    }

    @Test
    void aSubscriberGivesOneRowPerApiWithItsParametersAndTheTreeIsSearched() {
        FormView set = BasedataTestData.open("hpdi_subapiset", null);
        // the picker offers the active payroll subscribers
        ((BasedataEdit) set.getControl("msgsubscriber")).f7(-1);
        ListView f7 = (ListView) Host.get().top();
        assertEquals(2, f7.getPageData().size());
        f7.select(0);
        f7.close();
        // Choosing subscriber row 0 also fills msgpublisher, here with 301.
        assertEquals(301L, set.getModel().getDataEntity().getLong("msgpublisher.id"));
        assertEquals(2, set.getModel().getEntryRowCount("entryentity"));
        // described API: outputs from its XML, inputs from its parameter rows
        DynamicObject out = sub(set, 0, "outputsubentryentity").get(0);
        assertEquals("hrpi_person.name", out.getString("apifieldkey"));
        assertEquals("hrpi_person_name", out.getString("mapfieldkey"));
        assertEquals("personid", sub(set, 0, "inputsubentryentity").get(0).getString("fieldkey"));
        // other API: its own input and output rows, the map key without "_id"
        assertEquals("position", sub(set, 1, "outputsubentryentity").get(0).getString("mapfieldkey"));
        assertEquals("empid", sub(set, 1, "inputsubentryentity").get(0).getString("fieldkey"));

        Search search = set.getControl("searchap");
        search.enter("任职");
        // Searching moves the current entryentity row to the match, here row 1; searching "合同"
        // finds no match and shows a tip.
        assertEquals(1, set.getModel().getEntryCurrentRowIndex("entryentity"));
        search.enter("合同");
        assertTrue(BasedataTestData.shown("tip: 没有更多搜索结果。"));

        // Because the search left row 1 current, this edits row 1's output row 0. The key "1abc"
        // starts with a digit, so it is rejected and the row goes back to its earlier value,
        // "position".
        set.getModel().setValue("mapfieldkey", "1abc", 0);
        assertTrue(BasedataTestData.shown("error: 对应字段标识“1abc”填写不符合规范"));
        assertEquals("position", set.getModel().getValue("mapfieldkey", 0));
    }

    @Test
    void changingTheSubscriberAsksAndEnablingAsksToReplace() {
        FormView set = BasedataTestData.open("hpdi_subapiset", null);
        set.getModel().setValue("msgsubscriber", 201L);
        set.getModel().setValue("msgsubscriber", 202L);
        assertTrue(BasedataTestData.shown("修改已订阅业务事件将会刷新API参数配置的数据，是否继续？"));
        // Cancel must restore subscriber 201 and leave no confirmation open.
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals(201L, set.getModel().getDataEntity().getLong("msgsubscriber.id"));
        assertEquals(false, Host.get().hasConfirm());

        set.getModel().setValue("number", "SET02");
        set.invokeOperation("save");
        // Enabling while another enabled setting exists for the same subscriber asks whether to
        // replace it.
        set.invokeOperation("enable");
        assertTrue(BasedataTestData.shown("已存在“入职API配置”的可用已订阅API参数配置数据，是否替换？"));
        Host.get().answer(MessageBoxResult.Yes);
        // Yes disables the existing setting 1501.
        assertEquals("0", kd.bos.standin.Store.get().loadSingle("hpdi_subapiset", 1501L).getString("enable"));
    }

    @Test
    void yesToAnotherSubscriberOrNoneLeavesOnlyItsOwnApiRows() {
        FormView set = BasedataTestData.open("hpdi_subapiset", null);
        set.getModel().setValue("msgsubscriber", 201L);
        set.getModel().setValue("msgsubscriber", 202L);
        Host.get().answer(MessageBoxResult.Yes);
        DynamicObjectCollection rows = set.getModel().getEntryEntity("entryentity");
        // After Yes to subscriber 202, only that subscriber's API row (deployment 403) is left.
        assertEquals(1, rows.size());
        assertEquals(403L, rows.get(0).getLong("apideploy.id"));
        // Clearing the subscriber and answering Yes removes every row.
        set.getModel().setValue("msgsubscriber", null);
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals(0, set.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aPresetSettingOpensReadOnly() {
        // A preset setting loaded this way is expected to open in VIEW status.
        kd.bos.standin.Store.get().loadJson("{\"hpdi_subapiset\": [{\"id\": 1502, \"number\": \"SET03\", \"msgsubscriber\": 202, \"issyspreset\": true}]}");
        assertEquals(kd.bos.bill.OperationStatus.VIEW, BasedataTestData.open("hpdi_subapiset", 1502L).getStatus());
    }

    @Test
    void theListEnablesOneRowAtATime() {
        BasedataTestData.open("hpdi_subapiset", null).close();
        ListView list = BasedataTestData.openList("hpdi_subapiset");
        // A second record is added after the list has opened, so refresh is needed before the
        // second row can be selected.
        kd.bos.standin.Store.get().loadJson("{\"hpdi_subapiset\": [{\"id\": 1502, \"number\": \"SET03\", \"msgsubscriber\": 202}]}");
        list.refresh();
        list.select(0, 1);
        list.invokeOperation("enable");
        // Enabling two selected rows at once is refused with a message.
        assertTrue(BasedataTestData.shown("无法批量启用，请重新选择数据。"));
    }
}
