/*
 * Rebuilds an imported Excel workbook as a streamed SXSSF copy that adds an error-message column,
 * so the user can download the file with each row's import errors beside it. The parser calls
 * handleRow once per parsed row, in order. Rows of the first sheet get header styling, column
 * widths and error text from the config's log cache. A sheet named dropdown_items_sheet is copied
 * as plain strings, and any later sheet is copied cell by cell. handleSheetComments moves header
 * comments onto the recorded name row, and endDocument writes, uploads and releases the workbook
 * once the last sheet ends, storing the file URL in the shared config.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.SAXException;

public class BizDataBillEntryImpFailedSheetHandler extends SheetHandler {
    private static final IExportService exportService = (IExportService) ServiceFactory.getService(IExportService.class);
    private static final String BOS_IMPORT = "bos-import";
    private static final String KEY_COLOR = "color";
    private static final Log log = LogFactory.getLog(BizDataBillEntryImpFailedSheetHandler.class);
    private static final Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");
    private final int ERR_ROW_COUNT = 5000;
    private final int MAX_COL_COUNT = 16383;
    /**
     * Cache of cell styles keyed by format, background, font colour and alignment, so cells that
     * look alike share one workbook style instead of each creating a new one.
     */
    private final Map<String, CellStyle> styles = new HashMap();
    private final BizDataBillEntryImpConfig conf;
    private final FileService service;
    /**
     * Output sheets by source sheet name; its size decides whether a row goes to the first-sheet
     * path or the plain-copy path.
     */
    private final Map<String, SXSSFSheet> sheets = new HashMap();
    private final boolean isNewFormat = true;
    /**
     * Header ("name") row of each sheet, recorded when the header-end row is written and later
     * used as the target for copied comments.
     */
    private final Map<String, SXSSFRow> nameRows = new HashMap<>();
    private SXSSFWorkbook book;
    private ImportLogger importLogger;
    private ImportContext ctx;
    /**
     * Output row index for the first sheet, advanced once per handled row; it only tracks the
     * source row number if rows arrive from row 0 without gaps.
     */
    private int cursorRowNum;
    private ParsedRow currentRow;
    private boolean hasErrorCol;
    private Boolean isExportAllDataErrorLog;
    /**
     * Set when a sheet is first created and kept for all its following rows, since rows of one
     * sheet arrive together.
     */
    private boolean isDropdownItemsSheet = false;

    BizDataBillEntryImpFailedSheetHandler(BizDataBillEntryImpConfig conf, FileService service) {
        this.setInterrupt(false);
        this.conf = conf;
        this.service = service;
    }

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public void handleRow(SheetHandler.ParsedRow row) {
        // Sheets are created lazily on their first row; the workbook keeps a window of 10000 rows
        // in memory and flushes older ones to disk, which keeps large imports bounded.
        SXSSFSheet sheet = this.sheets.get(row.getSheetName());
        if (sheet == null) {
            if (this.book == null) {
                this.book = new SXSSFWorkbook(10000);
            }
            sheet = this.book.createSheet(row.getSheetName());
            // Only the very first sheet gets column 0 widened; the width unit is 1/256 of a
            // character, so 10000 is about 39 characters.
            if (sheets.size() == 0) {
                sheet.setColumnWidth(0, 10000);
            }
            // 不可见工作表
            isDropdownItemsSheet = "dropdown_items_sheet".equals(row.getSheetName());
            this.sheets.put(row.getSheetName(), sheet);
        }
        this.currentRow = row;
        int currRowNum = row.getRowNum();
        if (isDropdownItemsSheet) {
            handleDropdownSheet(sheet, currRowNum);
            return;
        }
        // Once a second sheet has been registered, every later non-dropdown row uses the plain
        // copy path; only rows seen while one sheet exists get error columns and progress
        // reporting.
        if (sheets.size() > 1) {
            handleSheet(sheet, currRowNum);
        } else {
            handleWorkSheet(row, sheet, currRowNum);
        }
    }

    private void handleWorkSheet(SheetHandler.ParsedRow row, SXSSFSheet sheet, int currRowNum) {
        SXSSFRow curRow = this.getRow(sheet, this.cursorRowNum);
        // 处理隐藏行
        if (currRowNum < 3) {
            curRow.setHidden(row.isHideRow());
        }

        //表头结束行 添加错误信息列
        Map<String, Object> paramMap = this.conf.getParam();
        // headEndHeight is the zero-based index of the last header row; rows below it are data
        // rows.
        int titleRowIndex = (Integer) paramMap.get("headEndHeight");
        if (currRowNum == titleRowIndex) {
//            取出行
            SXSSFRow nameRow = getRow(sheet, this.cursorRowNum);
            // The error column goes right after the header cells: with header cells at keys 0 to
            // 4, the size is 5 and the error text lands in column 5, for every later data row as
            // well.
            conf.setLastCellNum((short) row.getData().size());
            this.nameRows.put(row.getSheetName(), nameRow);
//            表头最后一列填错误信息
            String error=ResManager.loadKDString("错误信息","DynamicEntryImportStartEdit_6","swc-hsbp-formplugin",new Object[0]);
            SXSSFCell cell = nameRow.createCell(conf.getLastCellNum());
            cell.setCellValue(error);
            cell.setCellStyle(setBorderStyle(sheet.getWorkbook()));
        }
        //表体行进行错误信息填充
        else if(currRowNum>titleRowIndex){
            Map<Integer, List<String>> LogCache=conf.getHandler().getLogCache();

            // The log cache is keyed by zero-based data row: with headEndHeight 3, source row 4
            // looks up key 0 and row 10 looks up key 6.
            List<String> logs = LogCache.get(currRowNum-titleRowIndex-1);
            if (CollectionUtils.isNotEmpty(logs)) {
                SXSSFCell cell = this.getRow(sheet, this.cursorRowNum).createCell(conf.getLastCellNum());
                JSONObject styleObj = new JSONObject();
                styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                cell.setCellStyle(this.getCellStyle(styleObj));
                //插入错误信息
                cell.setCellValue(StringUtils.join(logs.toArray(), ";"));
            }
        }

        for (Map.Entry<Integer, String> entry : this.currentRow.getData().entrySet()) {
            // Keys at or above 16383, the largest Excel column index, are dropped, and column 0 is
            // dropped as well once hasErrorCol has been set.
            if ((!this.hasErrorCol || entry.getKey() != 0) && entry.getKey() < 16383) {
                JSONObject styleObj = (JSONObject) this.currentRow.getStyles().get(entry.getKey());
                int cellIndex = this.countIndex(entry.getKey());
                SXSSFCell cell = this.getRow(sheet, this.cursorRowNum).createCell(cellIndex);
                if (this.isNewFormat) {
                    if (currRowNum == titleRowIndex) {
                        // Header cells get a grey fill; a leading asterisk marks a column whose
                        // header text is shown in red.
                        styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                        if (entry.getValue().startsWith("*")) {
                            styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                        }
//                        从配置参数内容获取列信息

                        Map<String, Object> colProperty = (Map) this.getColHolder().getColProperty().get(cellIndex);
                        double colWidth = 0.0D;
                        // colWidth from the column properties is used only when it parses as a
                        // number; otherwise 0 is passed to calcColumnWidth.
                        if (colProperty != null && NumberUtils.isParsable(String.valueOf(colProperty.get("colWidth")))) {
                            colWidth = Double.parseDouble(String.valueOf(colProperty.get("colWidth")));
                        }
//                        设置excel单元格宽度
                        sheet.setColumnWidth(cellIndex, ImportHelper.calcColumnWidth(entry.getValue(), 0, colWidth));
                    }
                    CellStyle style = this.getCellStyle(styleObj);
                    if (style != null) {
                        cell.setCellStyle(style);
                    }
                }
//              设置表格内容
                String fmt = styleObj.getString("fmt");
                // A non-blank format means the value should be numeric: it is stored as a double
                // so Excel applies the format, and text that BigDecimal rejects is kept as a
                // string.
                if (StringUtils.isNotBlank(fmt)) {
                    try {
                        cell.setCellValue((new BigDecimal(entry.getValue())).doubleValue());
                    } catch (Throwable e) {
                        cell.setCellValue(entry.getValue());
                    }
                } else {
                    cell.setCellValue(entry.getValue());
                }
            }
        }
        ++this.cursorRowNum;
        // Counts data rows written so far: with headEndHeight 3, after source row 4 the cursor is
        // 5 and this gives 1.
        int dataRowNum = this.cursorRowNum - titleRowIndex - 1;
        // Progress is pushed to the cache every 1000 data rows and when the count equals the
        // number of rows resolved; 0 also matches, so progress is sent right after the header row.
        if (dataRowNum % 1000 == 0 || dataRowNum == this.conf.getResolveRows()) {
            this.conf.setDealRowsErrFile(dataRowNum);
            BizDataBillEntryImportHelper.setProgressToCache(conf);
        }
    }

    private CellStyle setBorderStyle(SXSSFWorkbook workbook) {
        // Builds a new grey, centred style on each call; it is used only for the error header
        // cell, once per header row.
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    private void handleSheet(SXSSFSheet sheet, int currRowNum) {
        // Marks that a sheet beyond the first exists; the flag is read only by handleWorkSheet.
        this.hasErrorCol = true;
        for (Map.Entry<Integer, String> entry : this.currentRow.getData().entrySet()) {
            JSONObject styleObj = (JSONObject) this.currentRow.getStyles().get(entry.getKey());
            // Unlike the first sheet, rows here use the source row number directly, so the output
            // rows keep their original positions.
            SXSSFCell cell = this.getRow(sheet, currRowNum).createCell(entry.getKey());
            CellStyle style = this.getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }

            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue((new BigDecimal(entry.getValue())).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
    }

    //处理不可见的字典sheet表
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        for (Map.Entry<Integer, String> entry : this.currentRow.getData().entrySet()) {
            // Every cell is forced to string type so list values are kept as text rather than read
            // as numbers.
            SXSSFCell cell = this.getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * Identity mapping from source to output column; every column lookup goes through it, so a
     * column shift would only need changing here.
     */
    private int countIndex(int index) {
        return index;
    }

    private CellStyle getCellStyle(JSONObject style) {
        // A missing format falls back to "@", Excel's text format; a null bg or color prints as
        // "null" in the key, so styles with and without them stay distinct.
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = (CellStyle) this.styles.get(styleStr);
        if (cellStyle == null) {
            // The style is stored before it is filled in; later lookups with the same key get this
            // same object.
            this.styles.put(styleStr, cellStyle = this.book.createCellStyle());
            cellStyle.setDataFormat(this.book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }

            if (color != null) {
                Font font = this.book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(this.getAlignment(align));
        }
        return cellStyle;
    }

    private HorizontalAlignment getAlignment(String align) {
        // A null alignment (NullPointerException) or an unknown name (IllegalArgumentException)
        // both fall back to GENERAL.
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Returns the existing row or creates it; the same row is fetched several times while one
     * source row is written, which works because recent rows stay in the in-memory window.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        return row;
    }

    public void endDocument() throws SAXException {
        super.endDocument();
        // The file is written only when the current sheet is the last name left after removing it
        // from getSheetNames(); earlier sheets end without output.
        Set<String> sheetNames = this.getSheetNames();
        sheetNames.remove(this.getSheetName());
        if (sheetNames.isEmpty()) {
            File temp = null;
            OutputStream fos = null;
            FileInputStream fis = null;
            try {
                Map<String, Object> paramMap = this.conf.getParam();
                String urlImport = String.valueOf(paramMap.get("url"));
//                输出错误文件
                temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
                fos = new FileOutputStream(temp);
                //隐藏dropdown_items_sheet
                int indexDropdownItemsSheet = this.book.getSheetIndex("dropdown_items_sheet");
                // getSheetIndex returns -1 when the sheet does not exist, so hiding happens only
                // if a dropdown sheet was copied.
                if (indexDropdownItemsSheet >= 0) {
                    this.book.setSheetHidden(indexDropdownItemsSheet, true);
                }
                this.book.write(fos);
                this.book.dispose();
                String tplStr = ResManager.loadKDString("数据模板_", "BizDataBillEntryImpTask_0", "swc-hpdi-formplugin", new Object[0]);
                String failStr = ResManager.loadKDString("导入失败_", "BizDataBillEntryImpTask_2", "swc-hpdi-formplugin", new Object[0]);
                // Both the template and failure prefixes are stripped before the failure prefix is
                // added, so prefixes do not pile up: "导入失败_salary.xlsx" becomes "导入失败_salary.xlsx"
                // again.
                String fileBaseName = FilenameUtils.getBaseName(urlImport);
                fileBaseName = fileBaseName.replace(tplStr, "");
                fileBaseName = fileBaseName.replace(failStr, "");
                String fileName = failStr + fileBaseName + ".xlsx";
                RequestContext rc = RequestContext.getOrCreate();
                // A random UUID in the path keeps uploads of files with the same name apart.
                String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "hpdi", "import" + UUID.randomUUID().toString(), fileName);
                fis = new FileInputStream(temp);
                String uploadFileUrl = this.service.upload(FileServerUtil.createFileItem(fileName, path, fis, FileSource.EXCEL_IMPORT));
                // The URL is stored both on the config and in its parameter map for callers
                // reading either one.
                this.conf.setErrorLogFileUrl(uploadFileUrl);
                this.conf.getParam().put("errorLogFileUrl", uploadFileUrl);
            } catch (IOException e) {
                // IO failures are rethrown as a business exception with an empty error code and
                // the exception text as its message.
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            } finally {
                try {
                    this.book.dispose();
                    this.book.close();
                } catch (IOException e) {
                    log.error(e);
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                // The temp file is dropped after upload whether or not it succeeded; the book is
                // nulled, so this handler cannot write another file.
                if (temp != null && temp.delete()) {
                    temp = null;
                }
                this.sheets.clear();
                this.book = null;
                this.importLogger = null;
            }
        }

    }

    /**
     * Data validations from the source workbook are not carried into the output; this override
     * does nothing.
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // Only comments on row index 3 are copied, a fixed value that does not follow
        // headEndHeight.
        int rowNum = 3;
        if (!comments.isEmpty()) {
            for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
                String sheetName = entry.getKey();
                SXSSFSheet sheet = this.book.getSheet(sheetName);
                SXSSFRow row = this.nameRows.get(entry.getKey());
                // Sheets without a recorded header row, which means every sheet but the first, get
                // no comments.
                if (row == null) {
                    continue;
                }
                SXSSFDrawing drawing = sheet.createDrawingPatriarch();
                CommentsTable commentsTable = entry.getValue();
                Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress addr = cellAddresses.next();
                    SXSSFCell cell = row.getCell(this.countIndex(addr.getColumn()));
                    if (cell == null) {
                        continue;
                    }
                    // 只处理表头行的批注
                    XSSFComment comment = commentsTable.findCellComment(addr);
                    if (comment.getRow() != rowNum) {
                        continue;
                    }
                    // Each comment box is anchored from its column to two columns to the right,
                    // and from row 3 down to row 5.
                    Comment temp = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) this.countIndex(comment.getColumn()), rowNum, (short) this.countIndex(comment.getColumn()) + 2, 5));
                    temp.setString(comment.getString());
                    ((Cell) cell).setCellComment(temp);
                }
            }
            // The map is cleared after copying, so the same comments are not applied again if this
            // is called twice.
            comments.clear();
        }
    }
}
