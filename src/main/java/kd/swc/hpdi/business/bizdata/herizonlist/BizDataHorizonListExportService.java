package kd.swc.hpdi.business.bizdata.herizonlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * Export of the horizontal record list: the header (fixed columns, one column per template item,
 * then the status columns), the rows of one page, and their writing into the sheet.
 */
public class BizDataHorizonListExportService {

    private static final String MODULE = "swc-hpdi-business";

    private static final String KEY_SEQ = "fseq";

    private static final String KEY_USAGESTATUS = "usagestatus";

    /** The record fields exported before the item columns. */
    private static final String[] BASE_KEYS = {"empposorgrel.person.number", "empposorgrel.person.name"};

    /** The record fields exported after the item columns. */
    private static final String[] TAIL_KEYS = {"bizdatastatus", "calsalarydate", "bizdatacode", "applyno"};

    /**
     * Column key -> caption, in column order: sequence, person number and name, one column per
     * template item (key = lower-case item number), status, then (rollback only) usage status,
     * push date, code and apply number.
     */
    public Map<String, String> getExportHeaders(DynamicObjectCollection bizItemEntries, boolean isRollBack) {
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put(KEY_SEQ, ResManager.loadKDString("序号", "BizDataHorizonListExportService_0", MODULE));
        headers.put("empposorgrel.person.number", ResManager.loadKDString("工号", "BizDataHorizonListExportService_1", MODULE));
        headers.put("empposorgrel.person.name", ResManager.loadKDString("姓名", "BizDataHorizonListExportService_2", MODULE));
        if (bizItemEntries != null) {
            for (DynamicObject entry : bizItemEntries) {
                DynamicObject bizItem = entry.getDynamicObject("bizitem");
                if (bizItem != null) {
                    headers.put(bizItem.getString("number").toLowerCase(Locale.ROOT), bizItem.getString("name"));
                }
            }
        }
        headers.put("bizdatastatus", ResManager.loadKDString("业务数据状态", "BizDataHorizonListExportService_3", MODULE));
        if (isRollBack) {
            headers.put(KEY_USAGESTATUS, ResManager.loadKDString("算薪使用状态", "BizDataHorizonListExportService_4", MODULE));
        }
        headers.put("calsalarydate", ResManager.loadKDString("推送算薪日期", "BizDataHorizonListExportService_5", MODULE));
        headers.put("bizdatacode", ResManager.loadKDString("业务数据编码", "BizDataHorizonListExportService_6", MODULE));
        headers.put("applyno", ResManager.loadKDString("申请单号", "BizDataHorizonListExportService_7", MODULE));
        return headers;
    }

    /** Writes the captions into row 0. */
    public void write2ExportHead(SXSSFSheet sheet, Map<String, String> headers) {
        Row row = sheet.createRow(0);
        int col = 0;
        for (String caption : headers.values()) {
            row.createCell(col++).setCellValue(caption);
        }
    }

    /**
     * The rows of one page (page 0 first) of the records that pass the filters, in id order, as
     * column key -> value: the sequence number, the record fields, the values of the template's
     * items and, on the rollback page, the usage status from param usageStatusMap (by record id).
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getExportData(QFilter[] filters, Long bizItemGroupId, int page, Integer pageSize,
            Map<String, Object> param) {
        DynamicObject[] records = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(
                "id,empposorgrel,bizdatastatus,calsalarydate,bizdatacode,applyno", filters, "id");
        int from = Math.min(page * pageSize, records.length);
        int to = Math.min(from + pageSize, records.length);
        List<Long> recordIds = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            recordIds.add(records[i].getLong("id"));
        }
        BizDataHorizonRecordHelper recordHelper = new BizDataHorizonRecordHelper();
        Map<Long, String> dataTypes = new HashMap<>(16);
        for (DynamicObject dataType : recordHelper.getDataType()) {
            dataTypes.put(dataType.getLong("id"), dataType.getString("storagetype"));
        }
        Map<Long, Map<String, Object>> itemValues = new BizDataHorizonRecordService().queryItemValues(recordIds, dataTypes);
        boolean isRollBack = param != null && Boolean.TRUE.equals(param.get("isRollBackPage"));
        Map<String, String> usageStatusMap = param == null ? null : (Map<String, String>) param.get("usageStatusMap");
        List<Map<String, Object>> data = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            DynamicObject record = records[i];
            Map<String, Object> row = new HashMap<>(16);
            row.put(KEY_SEQ, i + 1);
            for (String key : BASE_KEYS) {
                row.put(key, record.get(key));
            }
            Map<String, Object> values = itemValues.get(record.getLong("id"));
            if (values != null) {
                row.putAll(values);
            }
            for (String key : TAIL_KEYS) {
                row.put(key, record.get(key));
            }
            if (isRollBack && usageStatusMap != null) {
                row.put(KEY_USAGESTATUS, usageStatusMap.get(String.valueOf(record.getPkValue())));
            }
            data.add(row);
        }
        return data;
    }

    /** Writes the rows from startRow on, one cell per header column, values as text. */
    public void write2ExportContent(SXSSFSheet sheet, int startRow, List<Map<String, Object>> data, Map<String, String> headers) {
        for (int i = 0; i < data.size(); i++) {
            Row row = sheet.createRow(startRow + i);
            int col = 0;
            for (String key : headers.keySet()) {
                Cell cell = row.createCell(col++);
                cell.setCellValue(BizDataHorizonRecordService.format(data.get(i).get(key)));
            }
        }
    }
}
