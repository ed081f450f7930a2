/*
 * Checks the revise-detail list of record 1901. A row's revise-content link opens the single
 * revise detail, showing its reason and description. A row whose target is gone shows a not-found
 * tip and opens nothing. A revision of an assignment record also opens its detail.
 */
package kd.swc.hpdi.formplugin.web.msgreceive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.swc.hpdi.formplugin.web.basedata.BasedataTestData;

class ReviseDetailEditTest {
    @Test
    void aRevisionOpensItsDetailAndAGoneOneShowsATip() {
        BasedataTestData.load();
        FormView list = BasedataTestData.open("hpdi_revisedetaillist", 1901L);
        EntryGrid grid = list.getControl("entryentity");
        grid.hyperLinkClick("revisecontent", 0);
        FormView detail = Host.get().top();
        assertEquals("hpdi_empsinglerevisedetail", detail.getMeta().getNumber());
        assertEquals("学历更正", detail.getControlState("revisereason", "text"));
        assertEquals("毕业院校录入错误", detail.getControlState("revisedesc", "text"));
        // Closing the detail puts the list back on top, so the later top-of-stack check covers
        // only the click on row 1.
        detail.close();
        grid.hyperLinkClick("revisecontent", 1);
        assertTrue(BasedataTestData.shown("tip: 数据未找到。"));
        // The list is still the top view, so no detail opened for the missing row.
        assertEquals(list, Host.get().top());
        // a revision of an assignment record
        grid.hyperLinkClick("revisecontent", 2);
        // Row 2 opens a detail whose reason differs from row 0's, which shows each row opens its
        // own revision.
        assertEquals("调岗更正", Host.get().top().getControlState("revisereason", "text"));
    }
}
