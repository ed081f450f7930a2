// Stand-in for the neighbouring module kd.swc.hsbp: an import template of an entry, one sheet named after the
// entry: row 0 the template caption, row 1 the warning text, row 2 (hidden) the field keys, row 3 the captions
// ("*" for a required field, the field notes as comments); data rows follow. Columns may get drop-down lists.
package kd.swc.hsbp.business.export;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

public class ListTemplateExporter extends ListExporter {
    private static final int KEY_ROW = 2;
    private static final int CAPTION_ROW = 3;
    private final List<EntryColumnContainer> containers;

    public ListTemplateExporter(List<EntryColumnContainer> containers, EntityType entityType, ImportConfig config) {
        super(entityType.getDisplayName() == null ? entityType.getName() : entityType.getDisplayName().getLocaleValue());
        this.containers = containers;
        sheet.createRow(0).createCell(0).setCellValue(config.getTemplateCaption() == null ? "" : config.getTemplateCaption());
        sheet.createRow(1).createCell(0).setCellValue(config.getTemplateWarningInfo() == null ? "" : config.getTemplateWarningInfo());
        SXSSFRow keys = sheet.createRow(KEY_ROW);
        keys.setZeroHeight(true);
        SXSSFRow captions = sheet.createRow(CAPTION_ROW);
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        for (int i = 0; i < containers.size(); i++) {
            EntryColumnContainer c = containers.get(i);
            keys.createCell(i).setCellValue(c.getKey());
            IDataEntityProperty p = entityType.getProperties().get(c.getKey());
            boolean must = p instanceof FieldProp && ((FieldProp) p).isMustInput()
                    && !config.getNotMustInputFields().contains(c.getKey());
            SXSSFCell cell = captions.createCell(i);
            cell.setCellValue((must ? "*" : "") + c.getHeader().getLocaleValue());
            sheet.setColumnWidth(i, Math.min(255, c.getHeader().getLocaleValue().length() * 2 + 6) * 256);
            String note = config.getFieldAnnotation() == null ? null : config.getFieldAnnotation().get(c.getKey());
            if (note != null) {
                ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
                anchor.setCol1(i);
                anchor.setCol2(i + 2);
                anchor.setRow1(CAPTION_ROW);
                anchor.setRow2(CAPTION_ROW + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(wb.getCreationHelper().createRichTextString(note));
                cell.setCellComment(comment);
            }
        }
    }

    /** Drop-down lists: column key -> the values offered on the data rows. */
    public void addConstraintInfo(Map<String, String[]> constraints) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (Map.Entry<String, String[]> e : constraints.entrySet()) {
            int col = -1;
            for (int i = 0; i < containers.size(); i++) {
                col = containers.get(i).getKey().equals(e.getKey()) ? i : col;
            }
            if (col < 0 || e.getValue().length == 0) {
                continue;
            }
            CellRangeAddressList range = new CellRangeAddressList(CAPTION_ROW + 1, CAPTION_ROW + 10000, col, col);
            DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(e.getValue()), range);
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
    }
}
