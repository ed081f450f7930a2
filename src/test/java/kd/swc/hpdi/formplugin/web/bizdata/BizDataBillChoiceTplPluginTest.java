/*
 * The list's donothing_newbill opens the chooser. Ok without org and template is refused, and with
 * org 100 and template 21 it opens a new hpdi_bizdatabill. That bill carries template T01, the
 * template's items in mulbizitem, and an a01 property added to the entry's data type.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;

/** J3: the template chooser opened by the bill list's "new". */
class BizDataBillChoiceTplPluginTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
        Lists.install();
    }

    @Test
    void theNewBillOpensWithTheChosenTemplateAndItsItems() {
        BizDataTestData.openList("hpdi_bizdatabill").invokeOperation("donothing_newbill");
        FormView chooser = Host.get().top();
        chooser.invokeOperation("ok");
        // Both missing fields are named in one message.
        assertTrue(BizDataBillTestData.shown("请选择“算发薪管理组织”、“业务数据模板”。"));
        chooser.getModel().setValue("org", 100L);
        chooser.getModel().setValue("bizitemgroup", 21L);
        chooser.invokeOperation("ok");

        FormView bill = Host.get().top();
        assertEquals("hpdi_bizdatabill", bill.getMeta().getNumber());
        assertEquals("T01", bill.getModel().getDataEntity().getString("bizitemgroup.number"));
        assertEquals("[绩效奖金, 奖金说明]", Host.text(bill.getModel().getValue("mulbizitem")));
        // The entry type gains a01, the column the other bill tests fill with amounts.
        assertTrue(bill.getModel().getDataEntityType().getAllEntities().get("entryentity").getProperties().containsKey("a01"));
    }
}
