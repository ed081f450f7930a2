/*
 * Opens the import start form for bill 1501, picks the data type that fills the template with
 * primary employments, clicks download and waits on the progress form the click opens. The
 * downloaded sheet is then checked by its layout: title in row 0, field keys in row 2, captions in
 * row 3, and one row per employment from row 4.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** J8: the import template of a bill, downloaded from the import start form with progress. */
class BizDataBillEntryImpTplDownLoadHelperTest {
    @BeforeEach
    void setUp() {
        ImportExportTestData.load();
    }

    @Test
    void templateHoldsTheBillColumnsAndThePrimaryEmployments() {
        FormView start = ImportExportTestData.openImportStart(1501L);
        start.getModel().setValue("datatype", "mainempdata");
        start.getControl("btndownload").click();
        FormView progress = Host.get().top();
        // The progress form is taken as top right after the click, and only after waiting is its
        // label at 100 and the file written.
        ImportExportTestData.await();
        assertEquals("hpdi_bizbillimptpldownloading", progress.getMeta().getNumber());
        assertEquals("100", ImportExportTestData.text(progress, "progressnumlabel"));
        List<List<String>> rows = ImportExportTestData.lastDownload();
        assertEquals("业务数据提报-导入模板", rows.get(0).get(0));
        // Keys and captions are read as two parallel rows, so each caption is looked up by its
        // key's index.
        List<String> keys = rows.get(2);
        List<String> captions = rows.get(3);
        // status columns of a new-data bill and the cycle-only expiry date are left out; items are columns
        assertFalse(keys.contains("bizdatastatus") || keys.contains("expirydate") || keys.contains("sumcol"));
        // A leading asterisk marks a required column.
        assertEquals("*工号", captions.get(keys.indexOf("person_number")));
        // A column taken from a referenced object is captioned as object and property joined by a
        // dot.
        assertEquals("任职经历.名称", captions.get(keys.indexOf("empposorgrel_name")));
        assertEquals("绩效奖金", captions.get(keys.indexOf("a01")));
        assertEquals("*生效日期", captions.get(keys.indexOf("effectivedate")));
        // Each primary employment gives one prefilled row, in person order.
        assertEquals(Arrays.asList("E001", "E002"), Arrays.asList(rows.get(4).get(keys.indexOf("person_number")),
                rows.get(5).get(keys.indexOf("person_number"))));
        // The employment name cell joins the person's name and the organisation with a hyphen.
        assertEquals("张三-研发", rows.get(4).get(keys.indexOf("empposorgrel_name")));
    }
}
