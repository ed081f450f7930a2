package kd.swc.hpdi.business.bizdata.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;

/**
 * Helpers of the business data exports: the header as a list of columns, and the writing of a
 * workbook to the file service.
 */
public class BizDataExportDataHelper {

    private BizDataExportDataHelper() {
    }

    /**
     * One map per header column, in column order: {"key": column key, "name": caption}.
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headMap) {
        List<Map<String, String>> columns = new ArrayList<>(headMap.size());
        for (Map.Entry<String, String> head : headMap.entrySet()) {
            Map<String, String> column = new HashMap<>(2);
            column.put("key", head.getKey());
            column.put("name", head.getValue());
            columns.add(column);
        }
        return columns;
    }

    /**
     * Stores the workbook as "fileName.xlsx" in the attachment file service and returns its url.
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String name = fileName + ".xlsx";
        String path = "/hpdi/bizdata/export/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.upload(FileServerUtil.createFileItem(name, path, new ByteArrayInputStream(out.toByteArray()),
                FileSource.EXCEL_EXPORT));
    }
}
