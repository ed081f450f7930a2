/*
 * Tests the base-data pickers of the verify cards and the field rules of the adjustment card. Each
 * test starts from freshly loaded verify data. pick opens a field's F7 picker and reads the number
 * column of the list it opens. put adds rows and a permission grant mid-test, and cards opened
 * after it see them in their pickers.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** J33: the verify cards' pickers hold only permitted rows; the adjustment card's structure and scheme rules. */
class AdjFileVerifyBillExtEditTest {
    @BeforeEach
    void setUp() {
        VerifyTestData.load();
    }

    /**
     * The picker list becomes the top view, and its number column is returned as one string for
     * comparison.
     */
    private static String pick(FormView card, String field) {
        ((BasedataEdit) card.getControl(field)).f7(-1);
        ListView list = (ListView) Host.get().top();
        return VerifyTestData.column(list, "number").toString();
    }

    @Test
    void pickersHoldOnlyPermittedRows() {
        FormView adj = VerifyTestData.open("hpdi_adjverifycard", null);
        // The adjustment card's org picker lists only HN.
        assertEquals("[HN]", pick(adj, "org"));
        // Adds two employee groups, org HD with fishrtax set, and a permission row for user 1 on
        // HD for entity itc_taxfile.
        VerifyTestData.put("{'hsbs_empgroup': [{'id': 2001, 'number': 'EG01'}, {'id': 2002, 'number': 'EG02'}],"
                + " 'bos_org': [{'id': 200, 'number': 'HD', 'fishrtax': '1'}], 'perm_userperm': [{'id': 9, 'user': 1, 'org': 200,"
                + " 'entity': 'itc_taxfile', 'permitem': '47150e89000000ac'}]}");
        // A new card is opened after put so that its picker reads the added rows.
        assertEquals("[EG01, EG02]", pick(VerifyTestData.open("hpdi_adjverifycard", null), "empgroup"));
        // The tax card's org picker then lists only HD, the org of the added permission.
        assertEquals("[HD]", pick(VerifyTestData.open("hpdi_taxverifycard", null), "org"));
        FormView sinsur = VerifyTestData.open("hpdi_sinsurverifycard", null);
        assertEquals("[WP01]", pick(sinsur, "welfarepayer"));
    }

    @Test
    void structureNeedsOrgAndCountryAndFillsTheScheme() {
        FormView adj = VerifyTestData.open("hpdi_adjverifycard", null);
        ((BasedataEdit) adj.getControl("salaystructure")).f7(-1);
        // Without org and country, the structure picker shows this tip and opens no list, so the
        // card stays on top.
        assertTrue(VerifyTestData.shown("请先选择组织、国家/地区。"));
        assertEquals(adj, Host.get().top());

        adj.getModel().setValue("org", 100L);
        adj.getModel().setValue("country", 1831L);
        adj.getModel().setValue("salaystructure", 1901L);
        // Choosing structure 1901 after org 100 and country 1831 fills stdscm with scheme STD01.
        assertEquals("STD01", adj.getModel().getDataEntity().getString("stdscm.number"));
        adj.getModel().setValue("country", 1832L);
        // Changing the country afterwards clears both the structure and the scheme it filled.
        assertNull(adj.getModel().getValue("salaystructure"));
        assertNull(adj.getModel().getValue("stdscm"));
    }

    @Test
    void flowTypeTwoHidesTheFileFields() {
        // The trailing pair is passed to the card as custom parameter flowType.
        FormView adj = VerifyTestData.open("hpdi_adjverifycard", null, "flowType", "2");
        assertEquals(false, adj.getControlState("salaystructure", "visible"));
        assertEquals(false, adj.getControlState("isinputnewfile", "visible"));
        // With flowType 1 no visible state is set on org, so the state reads null rather than
        // true.
        assertNull(VerifyTestData.open("hpdi_adjverifycard", null, "flowType", "1").getControlState("org", "visible"));
    }
}
