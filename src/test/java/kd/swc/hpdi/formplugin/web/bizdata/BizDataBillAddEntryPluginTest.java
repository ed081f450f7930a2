/*
 * Drives bill 1304, which starts without rows, and bill 1303, which has some. donothing_newentry
 * and a pick open the dialog, and donothing_addentry with a depempMappingList option gives two
 * rows to supplement. Ok writes them to the bill with relation data computed against stored data.
 * An item no longer in the template stops ok by row, and clearing a bill asks first, or refuses
 * when there is nothing to clear.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.column;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** J2: rows added and supplemented in the add-entry dialog of a vertical bill. */
class BizDataBillAddEntryPluginTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
    }

    @Test
    void pickedAndSupplementedRowsAreStoredWithTheirRelations() {
        FormView bill = BizDataBillTestData.openBill(1304L);
        bill.invokeOperation("donothing_newentry");
        BizDataBillTestData.pick(0);
        FormView dialog = Host.get().top();
        OperateOption option = OperateOption.create();
        // The mapping list is passed as a JSON string in an operate-option variable.
        option.setVariableValue("depempMappingList", "[{\"depempId\":93}]");
        dialog.invokeOperation("donothing_addentry", option);
        assertEquals(list("张三-研发", "王五-研发"), column(dialog, "empposorgrel"));
        for (int row = 0; row < 2; row++) {
            dialog.getModel().setValue("bizitem", 13L, row);
            dialog.getModel().setValue("value", "700", row);
            dialog.getModel().setValue("effectivedate", "2024-06-01", row);
        }
        // Setting item 13 fills each row's currency.
        assertEquals(list("人民币", "人民币"), column(dialog, "currency"));
        dialog.invokeOperation("ok");

        // Ok writes both rows into the bill: E001 and E003.
        assertEquals(list("E001", "E003"), column(bill, "person_number"));
        // 张三's stored C03 is still in force on 2024-06-01: a conflict; 王五 has none
        assertEquals(list("C", "B"), column(bill, "relationdata"));
        // Each stored row gets a bizdatacode with the MD prefix.
        assertTrue(BizDataBillTestData.storedEntries(1304L).stream()
                .allMatch(e -> e.getString("bizdatacode").startsWith("MD")));
    }

    @Test
    void clearingABillWithoutRowsIsRefusedAndWithRowsAsksFirst() {
        BizDataBillTestData.openBill(1304L).invokeOperation("donothing_clearallentry");
        assertTrue(BizDataBillTestData.shown("无业务数据，无需清空。"));
        BizDataBillTestData.openBill(1303L).invokeOperation("donothing_clearallentry");
        assertTrue(BizDataBillTestData.shown("将清空已添加的所有业务数据，是否继续？"));
        Host.get().answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(0, BizDataBillTestData.storedEntries(1303L).size());
    }

    @Test
    void aRowWhoseItemLeftTheTemplateStopsTheOk() {
        FormView bill = BizDataBillTestData.openBill(1304L);
        bill.invokeOperation("donothing_newentry");
        BizDataBillTestData.pick(0);
        FormView dialog = Host.get().top();
        // Item 11 is no longer in the template, so ok fails for that row and nothing is stored.
        dialog.getModel().setValue("bizitem", 11L, 0);
        dialog.invokeOperation("ok");
        // The journal lines are joined so the row message is found wherever it falls; rows count
        // from 1.
        assertTrue(Host.get().takeJournal().stream().collect(Collectors.joining()).contains("第1行：业务项目“绩效奖金”已失效。"));
        assertEquals(0, BizDataBillTestData.storedEntries(1304L).size());
    }
}
