package kd.swc.hpdi.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Values;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Business-layer services of the business data app: pay node times, business data codes and look-ups.
 */
public class HPDIServiceUtils {
    /** The payroll app's pay node times: rows {bizitemgroup, periodnumber, org, starttime, endtime}. */
    private static final String PAY_NODE_ENTITY = "hsas_paynode";

    /**
     * The submission window of a template's pay node in a period.
     *
     * @param params bizitemgroupid (Long), periodnumber (String), org (Long)
     * @return starttime and endtime (Date), both null when the template has no pay node in that period
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> node = findPayNode(params.get("bizitemgroupid"), params.get("periodnumber"), params.get("org"));
        result.put("starttime", node == null ? null : Values.toDate(node.get("starttime")));
        result.put("endtime", node == null ? null : Values.toDate(node.get("endtime")));
        return result;
    }

    /**
     * The pay node times of several bills at once.
     *
     * @param params per bill: id, bizitemgroupid, periodnumber, orgId (and calperiodtype)
     * @return success, message, and data: per bill that has a pay node, {id (String), starttime, endtime}
     */
    public static Map<String, Object> queryPayNodeTimes(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>(4);
        JSONArray data = new JSONArray();
        for (Map<String, Object> param : params) {
            Map<String, Object> node = findPayNode(param.get("bizitemgroupid"), param.get("periodnumber"), param.get("orgId"));
            if (node == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(param.get("id")));
            item.put("starttime", Values.toDate(node.get("starttime")));
            item.put("endtime", Values.toDate(node.get("endtime")));
            data.add(item);
        }
        result.put("success", true);
        result.put("message", "");
        result.put("data", data);
        return result;
    }

    /** The pay node of the template and period: the org's own one, else one without org (for every org). */
    private static Map<String, Object> findPayNode(Object bizItemGroupId, Object periodNumber, Object orgId) {
        if (Values.isEmptyId(bizItemGroupId) || periodNumber == null) {
            return null;
        }
        Map<String, Object> shared = null;
        for (Map<String, Object> node : Store.get().rows(PAY_NODE_ENTITY)) {
            if (Values.toLong(node.get("bizitemgroup")) != Values.toLong(bizItemGroupId)
                    || !String.valueOf(periodNumber).equals(String.valueOf(node.get("periodnumber")))) {
                continue;
            }
            Object nodeOrg = node.get("org");
            if (Values.isEmptyId(nodeOrg)) {
                shared = shared == null ? node : shared;
            } else if (Values.toLong(nodeOrg) == Values.toLong(orgId)) {
                return node;
            }
        }
        return shared;
    }

    /**
     * New business data codes, unique in the store.
     *
     * @param source where the data comes from ("Manual" for bills entered or imported by hand)
     * @param count  how many codes
     */
    public static List<String> getBizDataCodes(String source, int count) {
        String prefix = "Manual".equals(source) ? "MD" : "BD";
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add(prefix + Store.get().newId());
        }
        return codes;
    }

    /** The business data templates with these ids, with their items. */
    public static DynamicObject[] getBizItemGroupById(List<Long> ids) {
        return HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.query("id,entryentity.bizitem", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The rows of an entity that pass the filter, read with the given fields. */
    public static DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter filter, String entityNumber) {
        return new SWCDataServiceHelper(entityNumber).query(selectFields, new QFilter[]{filter});
    }
}
