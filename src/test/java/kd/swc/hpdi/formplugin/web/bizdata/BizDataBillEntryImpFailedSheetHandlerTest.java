/*
 * Builds a seven-row workbook at a scratch attachment path, records two errors for one data row in
 * the config's handler, then runs the failed-sheet handler through ExcelReader over that same
 * file. The handler writes a new workbook; its address is set on the config and also written into
 * the parameter map the config was built from, and the test reads it back row by row.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.standin.Attachments;
import kd.bos.standin.Host;

/** The failed-rows workbook: the uploaded sheet again, with the row errors in a column after the captions. */
class BizDataBillEntryImpFailedSheetHandlerTest {

    @Test
    void errorsGoInAColumnAfterTheCaptionsAndTheFileIsNamedAfterTheUpload() throws Exception {
        Host.reset();
        String url = "/scratch/failedsheet/数据模板_A.xlsx";
        // Rows 0 to 3 are title, description, field keys and captions; rows 4 to 6 are the three
        // data rows.
        Attachments.create(Attachments.file(url), Arrays.asList(Arrays.asList("模板"), Arrays.asList("说明"),
                Arrays.asList("person_number", "a01"), Arrays.asList("*工号", "金额"),
                Arrays.asList("E001", "10"), Arrays.asList("E002", "20"), Arrays.asList("E003", "30")));
        Map<String, Object> param = new HashMap<>();
        param.put("url", url);
        // The header reaches row index 3, so the caption row there is the one that gets the error
        // caption.
        param.put("headEndHeight", 3);
        BizDataBillEntryImpConfig conf = new BizDataBillEntryImpConfig(param);
        conf.setTaskId("failedsheet");
        conf.setResolveRows(3);
        // Data row 1 is E002 at sheet row 5; two errors for one row are joined with a semicolon
        // into "X;Y".
        conf.getHandler().putRowError(1, "X");
        conf.getHandler().putRowError(1, "Y");
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new BizDataBillEntryImpFailedSheetHandler(conf, service));
        }

        // The failed file keeps the part of the upload's name after the underscore and puts a new
        // prefix before it.
        assertTrue(conf.getErrorLogFileUrl().endsWith("/导入失败_A.xlsx"));
        assertEquals(conf.getErrorLogFileUrl(), param.get("errorLogFileUrl"));
        // All three data rows were written, matching the parsed row count set above.
        assertEquals(3, conf.getDealRowsErrFile());
        List<List<String>> rows = Attachments.rows(Attachments.file(conf.getErrorLogFileUrl()), 0);
        // The error caption is appended after the last caption.
        assertEquals(Arrays.asList("*工号", "金额", "错误信息"), rows.get(3));
        assertEquals(Arrays.asList("E002", "20", "X;Y"), rows.get(5));
        // Rows without errors keep their two cells and get no empty error cell.
        assertEquals(2, rows.get(4).size());
        assertEquals(2, rows.get(6).size());
    }
}
