package kd.swc.hpdi.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Business-layer services of the business data app: pay node times, business data codes and look-ups.
 */
public class HPDIServiceUtils {
    /** The payroll app's pay node times: rows {bizitemgroup, periodnumber, org, starttime, endtime}. */
    private static final SWCDataServiceHelper PAY_NODE_HELPER = new SWCDataServiceHelper("hsas_paynode");

    /**
     * The submission window of a template's pay node in a period.
     *
     * @param params bizitemgroupid (Long), periodnumber (String), org (Long)
     * @return starttime and endtime (Date), both null when the template has no pay node in that period
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject node = findPayNode(params.get("bizitemgroupid"), params.get("periodnumber"), params.get("org"));
        result.put("starttime", node == null ? null : node.getDate("starttime"));
        result.put("endtime", node == null ? null : node.getDate("endtime"));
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
            DynamicObject node = findPayNode(param.get("bizitemgroupid"), param.get("periodnumber"), param.get("orgId"));
            if (node == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(param.get("id")));
            item.put("starttime", node.getDate("starttime"));
            item.put("endtime", node.getDate("endtime"));
            data.add(item);
        }
        result.put("success", true);
        result.put("message", "");
        result.put("data", data);
        return result;
    }

    /** The pay node of the template and period: the org's own one, else one without org (for every org). */
    private static DynamicObject findPayNode(Object bizItemGroupId, Object periodNumber, Object orgId) {
        if (bizItemGroupId == null || ((Number) bizItemGroupId).longValue() == 0L || periodNumber == null) {
            return null;
        }
        DynamicObject shared = null;
        for (DynamicObject node : PAY_NODE_HELPER.query("org,starttime,endtime", new QFilter[]{
                new QFilter("bizitemgroup", "=", bizItemGroupId), new QFilter("periodnumber", "=", String.valueOf(periodNumber))})) {
            long nodeOrg = node.getLong("org");
            if (nodeOrg == 0L) {
                shared = shared == null ? node : shared;
            } else if (orgId != null && nodeOrg == ((Number) orgId).longValue()) {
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
        for (long id : ORM.create().genLongIds("hpdi_bizdata", count)) {
            codes.add(prefix + id);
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
