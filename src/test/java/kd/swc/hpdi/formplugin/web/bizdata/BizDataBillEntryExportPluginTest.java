/*
 * Drives the two export operations of bill 1501 from the open bill form, through the confirm box
 * answered on the host, to the downloaded sheet, and checks that bill 1502, which has no rows,
 * stops before any dialog. setUp reloads the import/export fixtures before each test, so the
 * stored bills and the download start fresh. A download is read as lists of cell strings: in the
 * column-configuration export row 0 is the caption header, while in the template export row 2
 * holds the field keys and data starts at row 4.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** J9: export a bill's rows with the export column configuration, and by the import template. */
class BizDataBillEntryExportPluginTest {
    @BeforeEach
    void setUp() {
        ImportExportTestData.load();
    }

    @Test
    void exportWithColumnConfigurationGivesTheBillRowsInTheTickedColumns() {
        FormView bill = ImportExportTestData.openBill(1501L);
        bill.invokeOperation("donothing_export");
        // The confirm text carries the row count, two for bill 1501, before Yes is answered.
        assertTrue(ImportExportTestData.shown("本次将导出2行数据"));
        Host.get().answer(MessageBoxResult.Yes);
        FormView config = Host.get().top();
        assertEquals("hpdi_bizdatabillentryexportconfig", config.getMeta().getNumber());
        // Unticking the configuration row at index 1 drops that column from the file; the header
        // check below shows it is the employee-number column.
        config.getModel().setValue("selected", false, 1);
        config.getControl("btnok").click();
        List<List<String>> rows = ImportExportTestData.lastDownload();
        List<String> head = rows.get(0);
        assertFalse(head.contains("工号"));
        // One caption row plus the two bill rows gives 3.
        assertEquals(3, rows.size());
        // Cells are found by their caption's index in the header, so the test does not depend on
        // column order.
        assertEquals(Arrays.asList("张三", "1500.00", "全勤", "2024-05-01"), Arrays.asList(rows.get(1).get(head.indexOf("姓名")),
                rows.get(1).get(head.indexOf("绩效奖金")), rows.get(1).get(head.indexOf("奖金说明")), rows.get(1).get(head.indexOf("生效日期"))));
        assertEquals("980.00", rows.get(2).get(head.indexOf("绩效奖金")));
    }

    @Test
    void exportByTemplateWritesTheBillRowsUnderTheTemplateHeader() {
        FormView bill = ImportExportTestData.openBill(1501L);
        // Unlike the configured export, no configuration form opens here: the Yes answer goes
        // straight to a progress form.
        bill.invokeOperation("donothing_exportbytpl");
        Host.get().answer(MessageBoxResult.Yes);
        FormView progress = Host.get().top();
        assertEquals("按导入模板导出", ImportExportTestData.text(progress, "title"));
        // The template export runs behind the progress form, so the download exists only after
        // waiting.
        ImportExportTestData.await();
        List<List<String>> rows = ImportExportTestData.lastDownload();
        // Rows 0 and 1 precede the keys and row 3 holds captions, so 6 rows means 4 header rows
        // plus the 2 bill rows at 4 and 5.
        List<String> keys = rows.get(2);
        assertEquals(6, rows.size());
        assertEquals(Arrays.asList("E001", "1500.00", "全勤"), Arrays.asList(rows.get(4).get(keys.indexOf("person_number")),
                rows.get(4).get(keys.indexOf("a01")), rows.get(4).get(keys.indexOf("b02"))));
        assertEquals(Arrays.asList("E002", "980.00"), Arrays.asList(rows.get(5).get(keys.indexOf("person_number")),
                rows.get(5).get(keys.indexOf("a01"))));
    }

    @Test
    void aBillWithoutRowsHasNothingToExport() {
        FormView bill = ImportExportTestData.openBill(1502L);
        // Clears the messages logged while opening, so the check below sees only what the
        // operation showed.
        Host.get().takeJournal();
        bill.invokeOperation("donothing_exportbytpl");
        assertTrue(ImportExportTestData.shown("暂无数据可以导出。"));
        // The bill is still the top form, so no confirm or progress form was opened.
        assertEquals(bill, Host.get().top());
    }
}
