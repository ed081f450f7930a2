/*
 * Checks that clicking the flow-chart column of the first list row without the permission shows a
 * refusal naming the bill and the flow-chart right, and opens no view.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** The flow chart column of the summary verify bill list needs its permission. */
class SummaryVerifyBillViewListTest {
    @Test
    void flowChartWithoutPermissionIsRefused() {
        VerifyTestData.load();
        ListView list = VerifyTestData.openList("hpdi_summaryvbill");
        list.hyperLinkClick("approverlistcolumnap", 0);
        assertTrue(VerifyTestData.shown("无“薪酬核定单”的“查看流程图”权限，请联系管理员。"));
        // The list is the only open view.
        assertEquals(1, Host.get().views().size());
    }
}
