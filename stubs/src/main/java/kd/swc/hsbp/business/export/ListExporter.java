// Stand-in for the neighbouring module kd.swc.hsbp: writes rows into one sheet of a streaming workbook and
// stores the workbook in the file service (flush gives its URL).
package kd.swc.hsbp.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.FileNameUtils;

public class ListExporter {
    protected final SXSSFWorkbook wb = new SXSSFWorkbook(1000);
    protected final SXSSFSheet sheet;

    public ListExporter(String sheetName) {
        sheet = wb.createSheet(sheetName);
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    /** Writes the values into the row, from the first column on: numbers as numbers, the rest as text. */
    public void writeLine(List<Object> values, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v == null) {
                continue;
            }
            if (v instanceof Number) {
                row.createCell(i).setCellValue(new BigDecimal(v.toString()).doubleValue());
            } else {
                row.createCell(i).setCellValue(String.valueOf(v));
            }
        }
    }

    /** Stores the workbook as <fileName>.xlsx and returns its URL. */
    public String flush(MainEntityType entityType, String fileName) {
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            wb.dispose();
            wb.close();
            RequestContext rc = RequestContext.get();
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), entityType.getName(),
                    "export" + UUID.randomUUID(), name);
            return FileServiceFactory.getAttachmentFileService().upload(FileServerUtil.createFileItem(name, path,
                    new ByteArrayInputStream(out.toByteArray()), FileSource.EXCEL_EXPORT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
