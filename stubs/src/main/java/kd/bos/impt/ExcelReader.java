// Stand-in for the host platform: reads an xlsx workbook with POI and hands every row that has cells to a
// SheetHandler, sheet after sheet: setRowCount, the rows, the sheet's comments, then endDocument.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

import com.alibaba.fastjson.JSONObject;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        try (XSSFWorkbook wb = new XSSFWorkbook(in)) {
            DataFormatter formatter = new DataFormatter();
            Set<String> remaining = new LinkedHashSet<>();
            for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                remaining.add(wb.getSheetName(s));
            }
            for (int s = 0; s < wb.getNumberOfSheets() && !handler.isInterrupt(); s++) {
                XSSFSheet sheet = wb.getSheetAt(s);
                handler.beginSheet(sheet.getSheetName(), new LinkedHashSet<>(remaining));
                handler.setRowCount(sheet.getLastRowNum() + 1);
                for (Row row : sheet) {
                    SheetHandler.ParsedRow parsed = parse(sheet.getSheetName(), row, formatter);
                    if (!parsed.getData().isEmpty()) {
                        handler.handleRow(parsed);
                    }
                    if (handler.isInterrupt()) {
                        break;
                    }
                }
                for (org.apache.poi.ooxml.POIXMLDocumentPart part : sheet.getRelations()) {
                    if (part instanceof CommentsTable) {
                        Map<String, CommentsTable> map = new java.util.HashMap<>();
                        map.put(sheet.getSheetName(), (CommentsTable) part);
                        handler.handleSheetComments(map);
                    }
                }
                handler.endDocument();
                remaining.remove(sheet.getSheetName());
            }
        } catch (IOException | SAXException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static SheetHandler.ParsedRow parse(String sheetName, Row row, DataFormatter formatter) {
        SheetHandler.ParsedRow parsed = new SheetHandler.ParsedRow(sheetName, row.getRowNum());
        parsed.setHideRow(row.getZeroHeight());
        for (Cell cell : row) {
            String text = formatter.formatCellValue(cell);
            if (text == null || text.isEmpty()) {
                continue;
            }
            parsed.getData().put(cell.getColumnIndex(), text);
            JSONObject style = new JSONObject();
            if (cell.getCellType() == CellType.NUMERIC && !"General".equals(cell.getCellStyle().getDataFormatString())) {
                style.put("fmt", cell.getCellStyle().getDataFormatString());
            }
            if (cell.getCellStyle().getAlignment() != HorizontalAlignment.GENERAL) {
                style.put("align", cell.getCellStyle().getAlignment().name().toLowerCase());
            }
            parsed.getStyles().put(cell.getColumnIndex(), style);
        }
        return parsed;
    }
}
