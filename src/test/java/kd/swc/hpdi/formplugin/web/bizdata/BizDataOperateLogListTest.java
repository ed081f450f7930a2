/*
 * Opens the operate log list in two ways. From the cycle business data list, the view-record
 * operation filters the log to the selected record's code. Opened directly with the custom params
 * the record list passes (parent form and template id), it leaves only that template's horizontal
 * log and drops the item name column.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.openList;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** J12: the operate log list (BizDataOperateLogList) as the business data lists open it. */
class BizDataOperateLogListTest {
    @BeforeEach
    void setUp() {
        BizDataTestData.load();
    }

    @Test
    void recordOfTheCycleListShowsOnlyItsLogs() {
        ListView list = openList("hpdi_circlebizdata");
        list.select(0);
        list.invokeOperation("donothing_viewoprecord");
        // The view-record operation opens the log list on top, so the top view is cast to
        // ListView.
        ListView log = (ListView) top();
        assertEquals("hpdi_bizdataoperatelog", log.getBillFormId());
        assertEquals(1, log.getPageData().size());
        assertEquals("BD701", log.getPageData().get(0).getString("bizdatacode"));
    }

    @Test
    void fromTheRecordListOnlyTheTemplatesHorizontalLogsWithoutItemColumn() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hpdi_bizdataoperatelog");
        p.setCustomParam("parentBillFormId", "hpdi_bizdatarecord");
        p.setCustomParam("bizItemGroupId", 602L);
        ListView log = (ListView) Host.get().open(p);
        // With template 602, log 903 is the only row left.
        assertEquals(Collections.singletonList(903L), Collections.singletonList(log.getPageData().get(0).getPkValue()));
        assertEquals(1, log.getPageData().size());
        assertFalse(log.showRows().get(0).contains("bizitem.name"));
    }
}
