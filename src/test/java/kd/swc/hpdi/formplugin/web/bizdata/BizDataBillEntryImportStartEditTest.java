/*
 * Runs the import of bill 1502 end to end: downloads an empty template from the import start form,
 * fills three rows into a temp copy, uploads it, confirms and waits on the progress form. Results
 * are checked three ways: the progress labels, the entries stored for the bill together with its
 * entry count, and the failed-rows file downloaded through the progress form's hyperlink. The
 * second test uploads a sheet that lacks the template layout and checks that both the upload and
 * the confirm are refused and nothing is stored.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Attachments;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** J7: import bill entries from the filled template, with progress and a failed-rows file. */
class BizDataBillEntryImportStartEditTest {
    @BeforeEach
    void setUp() {
        ImportExportTestData.load();
    }

    @Test
    void twoGoodRowsAreImportedAndTheBadOneGoesToTheFailedFile() throws Exception {
        FormView start = ImportExportTestData.openImportStart(1502L);
        // The nodata type gives a template with header rows only, so the filled rows follow
        // directly after the captions.
        start.getModel().setValue("datatype", "nodata");
        start.getControl("btndownload").click();
        ImportExportTestData.await();
        // Closes the download's progress form so that the top form after confirming is the import
        // progress.
        Host.get().top().close();
        Path filled = Files.createTempFile("j7", ".xlsx");
        // The downloaded template is copied to a temp file, and each fill call appends one row to
        // it, cells given by field key.
        Files.copy(Attachments.file(Attachments.getLastDownload()), filled, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Attachments.fill(filled, "person_number=E001", "a01=1200.50", "b02=按季度", "effectivedate=2024-06-01");
        // E999 matches no person, so this is the one row expected to fail.
        Attachments.fill(filled, "person_number=E999", "a01=800", "effectivedate=2024-06-01");
        // The slashed date form is accepted like the dashed one.
        Attachments.fill(filled, "person_number=E002", "a01=900", "effectivedate=2024/06/10");
        Attachments.upload(start, "btnupload", filled);
        start.getControl("btnok").click();
        FormView progress = Host.get().top();
        ImportExportTestData.await();

        // The labels read total 3, success 2, fail 1.
        assertEquals(Arrays.asList("3", "2", "1"), Arrays.asList(ImportExportTestData.text(progress, "totallabel"),
                ImportExportTestData.text(progress, "success"), ImportExportTestData.text(progress, "fail")));
        List<String> persons = Store.get().load("hpdi_bizdatabillent", new QFilter[] {new QFilter("bizdatabillid", "=", 1502L)})
                .stream().map(e -> e.getString("person.number")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("E001", "E002"), persons);
        // The bill's entry count follows the two stored rows.
        assertEquals(2, Store.get().loadSingle("hpdi_bizdatabill", 1502L).getInt("entrynum"));

        progress.getControl("faildetailhyper").click();
        // The failed file is named with a prefix before the uploaded file's name.
        assertTrue(Attachments.getLastDownload().endsWith("导入失败_" + filled.getFileName()));
        List<List<String>> rows = ImportExportTestData.lastDownload();
        int errorCol = rows.get(3).indexOf("错误信息");
        // The error column is the last column of the caption row at index 3.
        assertEquals(rows.get(3).size() - 1, errorCol);
        // Row 4 holds E001 and row 5 holds E999, the failed one.
        assertEquals("工号“E999”未匹配到数据。", rows.get(5).get(errorCol));
        // A row without an error either has no cell in that column or an empty one; both are
        // accepted.
        assertTrue(rows.get(4).size() <= errorCol || rows.get(4).get(errorCol).isEmpty());
    }

    @Test
    void aFileThatIsNotTheTemplateIsRefused() throws Exception {
        FormView start = ImportExportTestData.openImportStart(1502L);
        Path other = Files.createTempFile("other", ".xlsx");
        Attachments.create(other, Arrays.asList(Arrays.asList("姓名", "金额"), Arrays.asList("张三", "100")));
        // Clears earlier messages so that the check below sees only the upload's message.
        Host.get().takeJournal();
        Attachments.upload(start, "btnupload", other);
        assertTrue(ImportExportTestData.shown("导入模板格式错误"));
        // The refused upload leaves the file path empty, so the confirm below finds no file and
        // only prompts.
        assertEquals("", start.getModel().getDataEntity().getString("filepath"));
        start.getControl("btnok").click();
        assertTrue(ImportExportTestData.shown("请上传数据文件后操作。"));
        assertEquals(Collections.emptyList(), Store.get().load("hpdi_bizdatabillent",
                new QFilter[] {new QFilter("bizdatabillid", "=", 1502L)}));
    }
}
