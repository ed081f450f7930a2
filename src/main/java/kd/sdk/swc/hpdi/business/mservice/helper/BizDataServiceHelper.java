package kd.sdk.swc.hpdi.business.mservice.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The business data service offered to other apps.
 */
public class BizDataServiceHelper {

    private static final String MODULE = "swc-hpdi-business";

    private BizDataServiceHelper() {
    }

    /**
     * Saves business data (hpdi_bizdata). The param holds "data", a list of row maps (a field by its
     * key, a base data field as key + "id" with the referenced id, an existing record by "id"), and
     * batchnum, bizitemgroupid, calperiodid and applyno for every row (a key the param lacks leaves
     * the field as it is). A new row is to be pushed to
     * salary (bizdatastatus 1) and gets a code when it has none. Each row needs a person
     * (empposorgrelid) and a business item (bizitemid); when one lacks them nothing is saved.
     * Returns {success, message, data: [{id, bizdatacode}]}.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> saveBizData(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) param.get("data");
        if (rows == null || rows.isEmpty()) {
            return fail(result, ResManager.loadKDString("没有需要保存的业务数据。", "BizDataServiceHelper_0", MODULE));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        List<DynamicObject> bizDatas = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            if (isEmptyId(row.get("empposorgrelid")) || isEmptyId(row.get("bizitemid"))) {
                return fail(result, ResManager.loadKDString("第{0}行：“任职经历”和“业务项目”不能为空。", "BizDataServiceHelper_1",
                        MODULE, i + 1));
            }
            Object id = row.get("id");
            DynamicObject bizData = isEmptyId(id) ? null : helper.queryOne(id);
            if (bizData == null) {
                bizData = helper.generateEmptyDynamicObject();
                bizData.set("bizdatastatus", "1");
            }
            for (IDataEntityProperty prop : bizData.getDynamicObjectType().getProperties()) {
                String key = prop.getName();
                if ("id".equals(key)) {
                    continue;
                }
                if (prop instanceof BasedataProp) {
                    if (row.containsKey(key + "id")) {
                        bizData.set(key, isEmptyId(row.get(key + "id")) ? null : row.get(key + "id"));
                    }
                } else if (row.containsKey(key) && !key.endsWith("_id")) {
                    bizData.set(key, prop instanceof DateProp ? toDate(row.get(key)) : row.get(key));
                }
            }
            setHead(bizData, "batchnum", param, "batchnum");
            setHead(bizData, "applyno", param, "applyno");
            setHead(bizData, "bizitemgroup", param, "bizitemgroupid");
            setHead(bizData, "calperiod", param, "calperiodid");
            if (SWCStringUtils.isEmpty(bizData.getString("bizdatacode"))) {
                bizData.set("bizdatacode", HPDIServiceUtils.getBizDataCodes("Service", 1).get(0));
            }
            bizDatas.add(bizData);
        }
        helper.save(bizDatas.toArray(new DynamicObject[0]));
        List<Map<String, Object>> data = new ArrayList<>(bizDatas.size());
        for (DynamicObject bizData : bizDatas) {
            Map<String, Object> saved = new HashMap<>(2);
            saved.put("id", bizData.getPkValue());
            saved.put("bizdatacode", bizData.getString("bizdatacode"));
            data.add(saved);
        }
        result.put("success", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("保存成功。", "BizDataServiceHelper_2", MODULE));
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> fail(Map<String, Object> result, String message) {
        result.put("success", Boolean.FALSE);
        result.put("message", message);
        return result;
    }

    /** Sets a field from a top-level value the param holds (a base data field from its id). */
    private static void setHead(DynamicObject bizData, String key, Map<String, Object> param, String paramKey) {
        if (!param.containsKey(paramKey) || !bizData.containsProperty(key)) {
            return;
        }
        Object value = param.get(paramKey);
        bizData.set(key, paramKey.endsWith("id") && isEmptyId(value) ? null : value);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(String.valueOf(id));
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException(ResManager.loadKDString("日期“{0}”格式错误，正确格式：2023-12-31。",
                "BizDataServiceHelper_3", MODULE, value), e);
        }
    }
}
