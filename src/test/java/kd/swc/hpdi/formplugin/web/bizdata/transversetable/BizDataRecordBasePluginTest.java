/*
 * Opens the horizontal record page for a template and checks that its business items become
 * columns and are exported. It also checks that nothing is listed without a template, and that
 * withdrawing depends on the status of a record's business data. Each test works with the list
 * that the page shows on top.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Attachments;
import kd.bos.standin.Host;
import kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData;

/** J13: the records of a template as a horizontal list (BizDataRecordHerizonPlugin, BizDataRecordBasePlugin, BizDataRecordList). */
class BizDataRecordBasePluginTest {
    @BeforeEach
    void setUp() {
        BizDataTestData.load();
    }

    /**
     * A null template opens the page without the bizitemgroup param, which the empty-page test
     * relies on.
     */
    private static ListView openPage(String template) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hpdi_bizdataherizonlist");
        if (template != null) {
            p.setCustomParam("bizitemgroup", template);
        }
        Host.get().open(p);
        // The opened page shows the list above itself, so the top view is returned.
        return (ListView) BizDataTestData.top();
    }

    @Test
    void templateItemsBecomeColumnsAfterTheBaseColumnsAndExportWritesThem() {
        ListView list = openPage("602");
        String columns = list.showRows().get(0);
        // The item columns bi002, bi003, bi004 and bi001 come after initbatch and before
        // bizdatastatus; the column string is the failure message.
        assertTrue(columns.contains("initbatch, bi002, bi003, bi004, bi001, bizdatastatus, calsalarydate]"), columns);
        assertTrue(!columns.contains("expirydate"));
        assertEquals("350.5", list.getCellValue(0, "bi002"));
        // compareTo ignores scale, so 4.5 and 4.50 both pass.
        assertEquals(0, new BigDecimal("4.5").compareTo((BigDecimal) list.getCellValue(0, "bi001")));
        assertEquals("夜班", list.getCellValue(0, "bi003"));
        assertEquals("2026-03-01", Host.text(list.getCellValue(0, "bi004")));

        // Export runs in the background behind the progress form; awaitAll waits up to 30 seconds
        // before the file is read.
        list.invokeOperation("donothing_export");
        assertEquals("hsas_caltableexportprog", BizDataTestData.top().getMeta().getNumber());
        assertTrue(Attachments.awaitAll(30000L));
        List<List<String>> rows = Attachments.rows(Attachments.file(Attachments.getLastDownload()), 0);
        // The header is index, employee number and name, then the item captions; 3 rows means the
        // header plus two records.
        assertEquals(Arrays.asList("序号", "工号", "姓名", "餐补", "班次", "补贴起始日"), rows.get(0).subList(0, 6));
        assertEquals(Arrays.asList("1", "E001", "张三", "350.5", "夜班", "2026-03-01"), rows.get(1).subList(0, 6));
        assertEquals(3, rows.size());

        // the list's HR export of a selected record writes its item values too
        list.select(0);
        list.invokeOperation("exportlist");
        rows = Attachments.rows(Attachments.file(Attachments.getLastDownload()), 0);
        // The value is looked up by the caption's index in the header, so column order does not
        // matter here.
        assertEquals("350.5", rows.get(1).get(rows.get(0).indexOf("餐补")));
    }

    @Test
    void withoutTemplateNothingIsListedOrExported() {
        ListView list = openPage(null);
        assertEquals(0, list.getPageData().size());
        BizDataTestData.journal();
        list.invokeOperation("donothing_export");
        assertTrue(BizDataTestData.shown("暂无数据可以导出。"));
    }

    @Test
    void rollbackOnlyWhenTheRecordsBusinessDataWasPushed() {
        ListView list = openPage("602");
        list.select(0);
        BizDataTestData.journal();
        // Row 0 is record 1001 at status 1, so the withdraw is refused.
        list.invokeOperation("nocirclerollback");
        assertTrue(BizDataTestData.shown("只能撤回业务数据状态为“已推送算薪”的数据。"));

        list.select(1);
        // Row 1, record 1002, goes to 7 after Yes, while 1001 stays at 1.
        list.invokeOperation("nocirclerollback");
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("7", BizDataTestData.status("hpdi_bizdatarecord", 1002));
        assertEquals("1", BizDataTestData.status("hpdi_bizdatarecord", 1001));

        // pushing a record pushes its business data, so it can be withdrawn
        list.select(0);
        list.invokeOperation("calsalary");
        assertEquals("3", BizDataTestData.status("hpdi_bizdata", 711));
        list.select(0);
        // After the push the same record can be withdrawn, which moves both record 1001 and
        // business data 715 to 7.
        list.invokeOperation("nocirclerollback");
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("7", BizDataTestData.status("hpdi_bizdatarecord", 1001));
        assertEquals("7", BizDataTestData.status("hpdi_bizdata", 715));
    }
}
