package kd.swc.hpdi.business.bizdata.herizonlist;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Fills the rows of the horizontal record list. A record (hpdi_bizdatarecord) is one person's row
 * of a cross-table template; its item values are the business data (hpdi_bizdata) linked to it by
 * bizdatarecord, one per business item. Each value goes under the lower-case item number.
 */
public class BizDataHorizonRecordService {

    private static final Log LOGGER = LogFactory.getLog(BizDataHorizonRecordService.class);

    private static final String KEY_USAGESTATUS = "usagestatus";

    /**
     * Sets each record row's item properties (those its type has) from its business data, the value
     * converted by the item's data type: NUM to a decimal, DATE to a date, TEXT and AMOUNT as text.
     */
    public void getBizDataRecordDatas(DynamicObjectCollection records, Map<Long, String> dataTypes) {
        if (records == null || records.isEmpty()) {
            return;
        }
        List<Long> recordIds = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
        }
        Map<Long, Map<String, Object>> values = queryItemValues(recordIds, dataTypes);
        for (DynamicObject record : records) {
            Map<String, Object> itemValues = values.get(record.getLong("id"));
            if (itemValues == null) {
                continue;
            }
            for (Map.Entry<String, Object> item : itemValues.entrySet()) {
                if (record.containsProperty(item.getKey())) {
                    record.set(item.getKey(), item.getValue());
                }
            }
        }
    }

    /**
     * Sets usagestatus of each record row to the map's value under the record's id (as text);
     * rows without a value are left as they are.
     */
    public void setBizDataRecordUsageStatus(DynamicObjectCollection records, Map<String, String> usageStatusMap) {
        if (records == null || usageStatusMap == null) {
            return;
        }
        for (DynamicObject record : records) {
            String usageStatus = usageStatusMap.get(String.valueOf(record.getPkValue()));
            if (usageStatus != null && record.containsProperty(KEY_USAGESTATUS)) {
                record.set(KEY_USAGESTATUS, usageStatus);
            }
        }
    }

    /**
     * Record id -> (lower-case item number -> converted value) from the business data of the
     * records.
     */
    Map<Long, Map<String, Object>> queryItemValues(List<Long> recordIds, Map<Long, String> dataTypes) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (recordIds.isEmpty()) {
            return result;
        }
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                "id,bizdatarecord,bizitem.number,bizitem.datatype,value",
                new QFilter[] {new QFilter("bizdatarecord", QFilter.in, recordIds)});
        for (DynamicObject bizData : bizDatas) {
            DynamicObject bizItem = bizData.getDynamicObject("bizitem");
            if (bizItem == null) {
                continue;
            }
            DynamicObject dataType = bizItem.getDynamicObject("datatype");
            String showType = dataType == null ? null : dataTypes.get(dataType.getLong("id"));
            Map<String, Object> itemValues = result.computeIfAbsent(bizData.getLong("bizdatarecord"), k -> new HashMap<>(16));
            itemValues.put(bizItem.getString("number").toLowerCase(Locale.ROOT), convert(bizData.getString("value"), showType));
        }
        return result;
    }

    static Object convert(String value, String showType) {
        if (SWCStringUtils.isEmpty(value)) {
            return null;
        }
        if (SWCShowType.NUM.getCode().equals(showType)) {
            return new BigDecimal(value.trim());
        }
        if (SWCShowType.DATE.getCode().equals(showType)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
            } catch (ParseException e) {
                LOGGER.error("BizDataHorizonRecordService.convert parseDateValue error...", e);
                return value;
            }
        }
        return value;
    }

    static String format(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
