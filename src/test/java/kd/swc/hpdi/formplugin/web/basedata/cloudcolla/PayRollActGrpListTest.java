/*
 * Opens hpdi_collarulesal as a list and collects the operation keys of its operation column. It
 * then drives the scene F7, checking its custom bizappids parameter, the one scene it lists, and
 * the list after that scene is chosen.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;

/** J25, the collaboration rule list: no revise link, and the scene filter offers the collaboration apps' scenes. */
class PayRollActGrpListTest {
    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
        Lists.install();
    }

    @Test
    void reviseIsHiddenAndTheSceneFilterOffersOnlyTheCollaborationScenes() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hpdi_collarulesal");
        ListView list = (ListView) Host.get().open(p);
        ListOperationColumn opCol = null;
        for (IListColumn c : list.getListColumns()) {
            // Keeps the last operation column among the list's columns; its only item key must be
            // modify.
            opCol = c instanceof ListOperationColumn ? (ListOperationColumn) c : opCol;
        }
        List<String> items = opCol.getOperationColItems().stream().map(i -> i.getOperationKey()).collect(Collectors.toList());
        assertEquals("[modify]", items.toString());
        assertEquals(1, list.getPageData().size());

        list.filterF7("scene.name");
        ListView f7 = (ListView) Host.get().top();
        // The app ids arrive as a JSON array string in the bizappids custom parameter.
        assertEquals("[\"/UHMBBGZQ65X\",\"0NXW1VOPH+QV\"]", f7.getFormShowParameter().getCustomParam("bizappids"));
        assertEquals(1, f7.getPageData().size());
        assertEquals(4001L, f7.getPageData().get(0).getPkValue());
        f7.select(0);
        // Choosing scene 4001 and closing the F7 applies it as the list's filter.
        f7.close();
        // The only listed rule has scene SC02, so none is left for SC01.
        assertEquals(0, list.getPageData().size());
    }
}
