/*
 * Tests importing task rules from a spreadsheet through HRImportService into the task-rule list,
 * followed by batch audit and list export. Attachments creates and reads the workbook, and the
 * first sheet row holds field keys, with entry fields given as entryentity.field. A row whose
 * header cells are blank continues the rule above it as another entry row.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Attachments;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.impt.core.HRImportService;

class TaskRuleListTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    @Test
    void importTwoRulesThenExportThem() {
        ListView list = BasedataTestData.openList("hpdi_taskrule");
        Path file = Attachments.scratch("taskrules.xlsx");
        // TR11 gets two rows from the first two data rows. TR12 has an unsupported biztype (BT99)
        // and a verify number while manual verify is off.
        Attachments.create(file, Arrays.asList(
                Arrays.asList("number", "name", "createorg", "msgsubscriber", "entryentity.biztype", "entryentity.collarule",
                        "entryentity.ismanualverify", "entryentity.verifynumber"),
                Arrays.asList("TR11", "导入一", "ORG01", "SUB02", "BT01", "CR01", "true", ""),
                Arrays.asList("", "", "", "", "BT01", "CR02", "true", "N1"),
                Arrays.asList("TR12", "导入二", "ORG01", "SUB02", "BT99", "CR01", "false", "X9")));
        List<Object> ids = HRImportService.importList(list, file);
        // One id is returned per rule, not per sheet row.
        assertEquals(2, ids.size());
        DynamicObjectCollection rows = Store.get().loadSingle("hpdi_taskrule", (Long) ids.get(0))
                .getDynamicObjectCollection("entryentity");
        // the one number given for the app is shared by its manual rows, the rows numbered in order
        assertEquals("N1", rows.get(0).getString("verifynumber"));
        assertEquals("N1", rows.get(1).getString("verifynumber"));
        assertEquals(2, rows.get(1).getInt("executeseq"));
        assertEquals("薪资核算", rows.get(1).getString("bizappname"));
        DynamicObject other = Store.get().loadSingle("hpdi_taskrule", (Long) ids.get(1)).getDynamicObjectCollection("entryentity").get(0);
        // TR12's verify number X9 is not kept; it is stored as a single space, and no rule type is
        // set for BT99.
        assertEquals(" ", other.getString("verifynumber"));
        assertNull(other.getString("collaruletype"));

        // Rows 3 and 4 are selected for the batch operations.
        list.select(3, 4);
        list.invokeOperation("audit");
        // Batch audit warns that it will disable matching enabled rules; Cancel stops it.
        assertTrue(BasedataTestData.shown("批量审核时，将禁用相同算发薪管理组织和已订阅业务事件下已审核且可用的数据。是否继续？"));
        Host.get().answer(MessageBoxResult.Cancel);
        list.select(3, 4);
        list.invokeOperation("exportlist");
        List<List<String>> sheet = Attachments.rows(Attachments.scratch("last"), 0);
        int payrollact = sheet.get(0).indexOf("entryentity.payrollact");
        // A header row plus one row for each exported entry row gives 4 rows; payroll actions are
        // joined with ";" and no space.
        assertEquals(4, sheet.size());
        assertEquals("定薪;建档", sheet.get(1).get(payrollact));
        assertEquals("建档", sheet.get(2).get(payrollact));
        assertEquals("总部", sheet.get(2).get(sheet.get(0).indexOf("entryentity.hrorgname")));
    }
}
