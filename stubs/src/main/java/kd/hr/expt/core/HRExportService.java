// Stand-in for the neighbouring module kd.hr.expt: the HR list export. It exports a list's selected rows (or, with
// none selected, the rows it shows) under the list's shown columns into an xlsx file, running the export plug-ins:
// the list's plug-ins that are HRExportPlugins and the entity's "exportPlugins" (beforeCreateHeaderColumn, then
// afterQueryData), and hands the file to the user. The entity's "exportcolumn" controls add columns (entry fields
// "entry.field" give one line per entry row).
package kd.hr.expt.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ListVisible;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class HRExportService {
    private HRExportService() {
    }

    /** Exports the list and returns the file's URL. */
    public static String exportList(ListView view) {
        List<HRExportPlugin> plugins = new ArrayList<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof HRExportPlugin) {
                plugins.add((HRExportPlugin) p);
            }
        }
        for (String name : Meta.form(view.getBillFormId()).getExportPlugins()) {
            try {
                plugins.add((HRExportPlugin) Class.forName(name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create export plug-in " + name, e);
            }
        }
        List<KeyValue> captions = new ArrayList<>();
        for (IListColumn c : view.getListColumns()) {
            if (!(c instanceof ListOperationColumn) && c.getVisible() != ListVisible.NOT.getVisible()) {
                captions.add(new KeyValue(c.getListFieldKey(), c.getCaption() == null ? c.getKey() : c.getCaption().getLocaleValue()));
            }
        }
        // the export's own columns: the entity's "exportcolumn" controls, e.g. entry fields "entryentity.payrollact"
        for (java.util.Map.Entry<String, String> c : Meta.form(view.getBillFormId()).getControls().entrySet()) {
            if ("exportcolumn".equals(c.getValue())) {
                captions.add(new KeyValue(c.getKey(), c.getKey()));
            }
        }
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(captions);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
        List<DynamicObject> rows = new ArrayList<>();
        if (!view.getSelectedRows().isEmpty()) {
            kd.bos.list.BillList list = view.getControl(ListView.BILL_LIST);
            rows.addAll(list.getSelectedRowDatas(new ArrayList<>(), view.getSelectedRows()).getCollection());
        } else {
            rows.addAll(view.getPageData());
        }
        AfterQueryDataEventArgs data = new AfterQueryDataEventArgs(rows);
        plugins.forEach(p -> p.afterQueryData(data));
        String name = Meta.form(view.getBillFormId()).getEntityType().getDisplayName().getLocaleValue() + ".xlsx";
        String url = upload(name, write(header.getFieldCaptions(), data.getDataList()));
        view.download(url);
        return url;
    }

    private static byte[] write(List<KeyValue> captions, List<DynamicObject> rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            for (int i = 0; i < captions.size(); i++) {
                head.createCell(i).setCellValue(captions.get(i).value);
            }
            int line = 1;
            for (DynamicObject bill : rows) {
                // one line per entry row when entry columns are exported; the bill's own values on its first line
                int lines = Math.max(1, entryRows(bill, captions));
                for (int e = 0; e < lines; e++) {
                    Row row = sheet.createRow(line++);
                    for (int i = 0; i < captions.size(); i++) {
                        row.createCell(i).setCellValue(Host.text(read(bill, captions.get(i).key, e)));
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The most rows of the entries the columns read ("entry.field"). */
    private static int entryRows(DynamicObject bill, List<KeyValue> captions) {
        int n = 0;
        for (KeyValue c : captions) {
            String head = c.key.indexOf('.') > 0 ? c.key.substring(0, c.key.indexOf('.')) : c.key;
            if (bill.getDynamicObjectType().getProperty(head) instanceof kd.bos.entity.property.EntryProp) {
                n = Math.max(n, bill.getDynamicObjectCollection(head).size());
            }
        }
        return n;
    }

    /** A column's value on line e of a bill: an entry field from entry row e, a bill field on the first line. */
    private static Object read(DynamicObject bill, String key, int e) {
        String head = key.indexOf('.') > 0 ? key.substring(0, key.indexOf('.')) : key;
        if (bill.getDynamicObjectType().getProperty(head) instanceof kd.bos.entity.property.EntryProp) {
            kd.bos.dataentity.entity.DynamicObjectCollection entry = bill.getDynamicObjectCollection(head);
            return e < entry.size() ? read(entry.get(e), key.substring(head.length() + 1)) : null;
        }
        return e == 0 ? read(bill, key) : null;
    }

    /** A field's value by its path; blank when the entity has no such field. */
    private static Object read(DynamicObject row, String key) {
        try {
            return row.get(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String upload(String name, byte[] content) {
        String path = "/hr/expt/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(content)));
    }
}
