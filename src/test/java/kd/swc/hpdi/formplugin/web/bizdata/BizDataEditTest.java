/*
 * Drives the business data edit form through its save-API operation three times. Without a
 * business item, the journal reports the required-field error with success false. With the item
 * but the description "show me", the journal carries the item and template ids while nothing is
 * stored. With another description, a record with value 120 is stored at status "1" with a code
 * starting with BD.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.journal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** J14: saving a business data record through the service (BizDataEdit, BizDataServiceHelper.saveBizData). */
class BizDataEditTest {
    @BeforeEach
    void setUp() {
        BizDataTestData.load();
    }

    /**
     * Finds the records this test saves by their value 120; the zero-row check after the second
     * save relies on no loaded record having that value.
     */
    private static List<DynamicObject> saved() {
        return Store.get().load("hpdi_bizdata", new QFilter[] {new QFilter("value", "=", "120")});
    }

    @Test
    void savesANewRecordToBePushedOnlyWithPersonAndItem() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hpdi_bizdata");
        FormView form = Host.get().open(p);
        form.getModel().setValue("empposorgrel", 401L);
        form.getModel().setValue("bizitemgroup", 601L);
        form.getModel().setValue("value", "120");
        // Drains the journal, so the check after the first save sees only lines that this save
        // wrote.
        journal();
        form.invokeOperation("donothing_saveapi");
        assertTrue(journal().stream().anyMatch(l -> l.contains("“任职经历”和“业务项目”不能为空") && l.contains("\"success\":false")));

        form.getModel().setValue("bizitem", 502L);
        form.getModel().setValue("description", "show me");
        form.invokeOperation("donothing_saveapi");
        assertTrue(journal().stream().anyMatch(l -> l.contains("\"bizitemid\":502") && l.contains("\"bizitemgroupid\":601")));
        assertEquals(0, saved().size());

        form.getModel().setValue("description", "补发");
        form.invokeOperation("donothing_saveapi");
        // get(0) relies on the third save being the first one to store a record with value 120.
        DynamicObject bizData = saved().get(0);
        assertEquals("1", bizData.getString("bizdatastatus"));
        assertTrue(bizData.getString("bizdatacode").startsWith("BD"));
        assertEquals(502L, bizData.getLong("bizitem.id"));
        assertEquals(601L, bizData.getLong("bizitemgroup.id"));
    }
}
