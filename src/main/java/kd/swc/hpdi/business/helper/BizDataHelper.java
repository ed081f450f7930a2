package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Business-data helper shared by the bill, the list and the dialogs of business data.
 */
public class BizDataHelper {

    private static final String PROJECT = "swc-hpdi-business";

    private BizDataHelper() {
    }

    /**
     * Remaining time until endTime, as "{d}天{h}小时{m}分"; "-" when there is no end or it has passed.
     */
    public static String getCountDownByTime(Date endTime, Date nowDate) {
        if (endTime == null || nowDate == null || !endTime.after(nowDate)) {
            return "-";
        }
        long minutes = (endTime.getTime() - nowDate.getTime()) / 60000L;
        long days = minutes / (24 * 60);
        long hours = minutes % (24 * 60) / 60;
        long mins = minutes % 60;
        return ResManager.loadKDString("{0}天{1}小时{2}分", "BizDataHelper_0", PROJECT, String.valueOf(days),
            String.valueOf(hours), String.valueOf(mins));
    }

    /** The later of two dates; null only when both are null. */
    public static Date getMaxDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        return date1.after(date2) ? date1 : date2;
    }

    /** The earlier of two dates; null only when both are null. */
    public static Date getMinDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        return date1.before(date2) ? date1 : date2;
    }

    /** Indexes (in the model's rows) of the rows selected in the entry grid of the view. */
    public static int[] getEntryIndexArrByEntryName(IFormView view, String entryName) {
        EntryGrid grid = view.getControl(entryName);
        return grid.getSelectRows();
    }

    /** Marks the bill and its entry rows as unchanged after they were saved or reloaded. */
    public static void refreshEntryEntity(IDataModel model) {
        model.setDataChanged(false);
    }

    /**
     * Recomputes the bill's counts from its stored entry rows (hpdi_bizdatabillent with bizdatabillid): entrynum
     * the rows, population the distinct persons, itemnum the distinct business items of their details.
     */
    public static void refreshBillDataCount(Long bizDataBillId) {
        DynamicObject bill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.loadSingle(bizDataBillId);
        if (bill == null) {
            return;
        }
        DynamicObject[] rows = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("bizdatabillid", "=", bizDataBillId)});
        Set<Object> persons = new HashSet<>();
        Set<Object> items = new HashSet<>();
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("person") != null) {
                persons.add(row.getDynamicObject("person").getPkValue());
            }
            for (DynamicObject detail : row.getDynamicObjectCollection("entryentity")) {
                if (detail.getDynamicObject("bizitem") != null) {
                    items.add(detail.getDynamicObject("bizitem").getPkValue());
                }
            }
        }
        bill.set("entrynum", rows.length);
        bill.set("population", persons.size());
        bill.set("itemnum", items.size());
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.updateOne(bill);
    }

    /** The default person-matching rule of business data (hsbs_bizdataobjrule marked isdefault). */
    public static DynamicObject queryDefaultBizDataObjRule() {
        return HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.loadDynamicObject(new QFilter("isdefault", "=", "1"));
    }

    /** Whether any business item of the template is a loop (cycle) item. */
    public static boolean isContainLoopItem(Long bizItemGroupId) {
        if (bizItemGroupId == null || bizItemGroupId == 0L) {
            return false;
        }
        DynamicObject group = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(bizItemGroupId);
        if (group == null) {
            return false;
        }
        for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
            if (row.getDynamicObject("bizitem") != null && row.getBoolean("bizitem.cycle")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The template's items as {success, result: [{bizitem: [{bizitemid, maxinputtime, cycle, enable, status}]}]}.
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup) {
        Map<String, Object> map = new HashMap<>(4);
        if (bizItemGroup == null) {
            map.put("success", Boolean.FALSE);
            return map;
        }
        DynamicObject group = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(bizItemGroup.getPkValue());
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = row.getDynamicObject("bizitem");
            if (item == null) {
                continue;
            }
            Map<String, Object> itemMap = new HashMap<>(8);
            itemMap.put("bizitemid", item.getLong("id"));
            itemMap.put("maxinputtime", item.getInt("maxinputtime"));
            itemMap.put("cycle", item.getBoolean("cycle"));
            itemMap.put("enable", item.getString("enable"));
            itemMap.put("status", item.getString("status"));
            items.add(itemMap);
        }
        Map<String, Object> groupMap = new HashMap<>(4);
        groupMap.put("bizitem", items);
        map.put("success", Boolean.TRUE);
        map.put("result", Collections.singletonList(groupMap));
        return map;
    }

    /** "ruleId-version" of the bill template's data-object rule. */
    public static String getRuleVersionByBizItemGroup(IFormView view) {
        DynamicObject group = view.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        if (group == null) {
            return null;
        }
        DynamicObject rule = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(group);
        return rule == null ? null : rule.getLong("id") + "-" + rule.getLong("version");
    }

    /** Writes the template's rule version on the bill before it is saved by code. */
    public static void setRuleVersionCaseSaveBizItemGroup(IFormView view) {
        view.getModel().setValue("bizdataruleversion", getRuleVersionByBizItemGroup(view));
    }

    /** The rule with the id when its version is the one given (a version 0 takes the rule as it is). */
    public static DynamicObject getBizDataRuleByVersion(Long ruleId, Long versionId) {
        DynamicObject rule = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne(ruleId);
        if (rule == null || versionId != 0L && rule.getLong("version") != versionId) {
            return null;
        }
        return rule;
    }

    /** Rule field number -> the relation list's columns that show it (comma separated). */
    public static Map<String, String> getRuleConfMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("person.number", "personnumber");
        map.put("person.name", "personname");
        map.put("adminorg.number", "adminorgname");
        map.put("job.number", "jobname");
        map.put("isprimary", "isprimary");
        map.put("postype.number", "postypename");
        map.put("startdate", "startdate");
        map.put("enddate", "enddate");
        map.put("company.number", "companyname");
        map.put("position.number", "positionname");
        map.put("apositiontype", "apositiontype");
        return map;
    }

    /** The templates of the orgs the user may work for (all orgs when no grant limits them), as a filter on createorg. */
    public static QFilter getOrgFilterBizOrgPerm() {
        return new QFilter("createorg.id", "in", getBizOrgPermOrgIds());
    }

    /** The rows to abandon: the selected rows of a list, or the bill itself. */
    private static List<Long> getAbandonIds(IFormView view) {
        List<Long> ids = new ArrayList<>(10);
        if (view instanceof IListView) {
            for (Object pk : ((IListView)view).getSelectedRows().getPrimaryKeyValues()) {
                ids.add(Long.valueOf(String.valueOf(pk)));
            }
        } else if (view.getModel().getDataEntity().getLong("id") != 0L) {
            ids.add(view.getModel().getDataEntity().getLong("id"));
        }
        return ids;
    }

    /** Whether the rows to abandon are bills; the business-data and record lists have checked their rows' statuses. */
    private static boolean isAbandonBill(IFormView view) {
        return !(view instanceof IListView) || "hpdi_bizdatabill".equals(((IListView)view).getBillFormId());
    }

    /** Only temp-saved bills (A) can be abandoned; then the user confirms ("abandon_confirm"). */
    public static void abandonBeforeDo(IFormView view) {
        List<Long> ids = getAbandonIds(view);
        if (ids.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要废弃的单据。", "BizDataHelper_1", PROJECT));
            return;
        }
        DynamicObject[] bills = isAbandonBill(view)
            ? HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("billno,billstatus", ids.toArray()) : new DynamicObject[0];
        for (DynamicObject bill : bills) {
            if (!"A".equals(bill.getString("billstatus"))) {
                view.showTipNotification(ResManager.loadKDString("单据“{0}”不是暂存状态，不能废弃。", "BizDataHelper_2", PROJECT,
                    bill.getString("billno")));
                return;
            }
        }
        view.showConfirm(ResManager.loadKDString("废弃后单据将不能再修改，是否继续？", "BizDataHelper_3", PROJECT),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("abandon_confirm"));
    }

    /** Yes abandons the bills (status F) and runs "doabandon" (which abandons the rows of the other lists). */
    public static void abandonCheckClose(IFormView view, MessageBoxClosedEvent event) {
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (isAbandonBill(view)) {
            DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.loadDynamicObjectArray(getAbandonIds(view).toArray());
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "F");
            }
            SaveServiceHelper.update(bills);
        }
        view.invokeOperation("doabandon");
    }

    /** Tells the user the bills were abandoned. */
    public static void afterDoAbandon(IFormView view, AfterDoOperationEventArgs args) {
        if (args.getOperationResult() == null || args.getOperationResult().isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("废弃成功。", "BizDataHelper_4", PROJECT));
        }
    }

    /** Rebuilds the relations of every stored entry of the bill. */
    public static void refreshRelationData(DynamicObject bill) {
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(
            new QFilter[] {new QFilter("bizdatabillid", "=", bill.getPkValue())});
        refreshRelations(bill, entries);
    }

    /** Rebuilds the relations of the given stored entries of the bill. */
    public static void refreshRelationDataPart(DynamicObject bill, List<Long> entryIds) {
        refreshRelations(bill, HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(entryIds.toArray()));
    }

    /**
     * An entry is related to the stored business data of its person and item; the relation is a conflict when that
     * data is still in force on the entry's effective date. relationdata: "C" with a conflict, "A" related, "B" none.
     */
    private static void refreshRelations(DynamicObject bill, DynamicObject[] entries) {
        SWCDataServiceHelper relationHelper = HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER;
        Date now = new Date();
        List<DynamicObject> relations = new ArrayList<>(10);
        for (DynamicObject entry : entries) {
            String code = entry.getString("bizdatacode");
            relationHelper.deleteByFilter(new QFilter[] {new QFilter("bizdatacode", "=", code)});
            String relationData = "B";
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.loadDynamicObjectArray(new QFilter[] {
                    new QFilter("empposorgrel", "=", entry.getLong("empposorgrel.id")),
                    new QFilter("bizitem", "=", detail.getLong("bizitem.id")),
                    new QFilter("bizdatacode", "!=", code)});
                for (DynamicObject bizData : bizDatas) {
                    Date expiry = bizData.getDate("expirydate");
                    Date effective = detail.getDate("effectivedate");
                    boolean conflict = effective != null && (expiry == null || !expiry.before(effective));
                    DynamicObject relation = relationHelper.generateEmptyDynamicObject();
                    relation.set("billno", bill.getString("billno"));
                    relation.set("bizdatacode", code);
                    relation.set("relationbizdatacode", bizData.getString("bizdatacode"));
                    relation.set("isconfilct", conflict);
                    relation.set("dataobtaintime", now);
                    relations.add(relation);
                    relationData = conflict || "C".equals(relationData) ? "C" : "A";
                }
            }
            entry.set("relationdata", relationData);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(entries);
    }

    /** Business data submitted for the person's relation in the period, by item. */
    public static Map<Long, List<DynamicObject>> getSubmittedDataMap(List<Long> itemIds, DynamicObject calPeriod,
        Long empPosOrgRelId) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.loadDynamicObjectArray(new QFilter[] {
            new QFilter("empposorgrel", "=", empPosOrgRelId), new QFilter("bizitem", "in", itemIds),
            new QFilter("calperiod", "=", calPeriod == null ? 0L : calPeriod.getPkValue())});
        for (DynamicObject bizData : bizDatas) {
            map.computeIfAbsent(bizData.getLong("bizitem.id"), k -> new ArrayList<>()).add(bizData);
        }
        return map;
    }

    /** Adds the person's rows of the same period in other bills not yet submitted (A), by item. */
    public static void getUnSubmittedDataMap(List<Long> itemIds, DynamicObject calPeriod, Long empPosOrgRelId,
        Map<Long, List<DynamicObject>> itemData, Long currentBillId, IFormView view) {
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id", new QFilter[] {
            new QFilter("billstatus", "=", "A"), new QFilter("id", "!=", currentBillId),
            new QFilter("calperiod", "=", calPeriod == null ? 0L : calPeriod.getPkValue())});
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(
            new QFilter[] {new QFilter("bizdatabillid", "in", billIds), new QFilter("empposorgrel", "=", empPosOrgRelId)});
        for (DynamicObject entry : entries) {
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                Long itemId = detail.getLong("bizitem.id");
                if (itemIds.contains(itemId)) {
                    itemData.computeIfAbsent(itemId, k -> new ArrayList<>()).add(detail);
                }
            }
        }
    }

    /** The form's rows by (position relation id, item id). */
    public static Table<Long, Long, List<DynamicObject>> getCurrentDataEntityItemMap(
        DynamicObjectCollection entries) {
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        for (DynamicObject row : entries) {
            if (row.getDynamicObject("empposorgrel") == null || row.getDynamicObject("bizitem") == null) {
                continue;
            }
            Long relId = row.getLong("empposorgrel.id");
            Long itemId = row.getLong("bizitem.id");
            List<DynamicObject> rows = table.get(relId, itemId);
            if (rows == null) {
                rows = new ArrayList<>(4);
                table.put(relId, itemId, rows);
            }
            rows.add(row);
        }
        return table;
    }

    /** The items whose maximum input count (0: no limit) is reached by the data and rows already there. */
    public static List<Long> getNeedRemoveItemIdList(DynamicObjectCollection groupItems, Map<Long, Integer> maxInputTimes,
        Map<Long, List<DynamicObject>> itemData, Table<Long, Long, List<DynamicObject>> itemTable,
        Long empPosOrgRelId) {
        List<Long> remove = new ArrayList<>(10);
        for (DynamicObject row : groupItems) {
            Long itemId = row.getLong("bizitem.id");
            Integer max = maxInputTimes.get(itemId);
            if (max == null || max <= 0) {
                continue;
            }
            int used = itemData.getOrDefault(itemId, Collections.emptyList()).size();
            List<DynamicObject> current = itemTable.get(empPosOrgRelId, itemId);
            used += current == null ? 0 : current.size();
            if (used >= max) {
                remove.add(itemId);
            }
        }
        return remove;
    }

    /**
     * The business data related to the given ones (hpdi_bizdatarelation: a code's relationbizdatacode), as
     * related id -> the given id it is related to.
     */
    public static Map<Long, Long> batchFindRelationIds(List<Long> bizDataIds) {
        Map<Long, Long> result = new HashMap<>(16);
        Map<String, Long> idByCode = new HashMap<>(16);
        for (DynamicObject bizData : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id,bizdatacode",
            new QFilter[] {new QFilter("id", "in", bizDataIds)})) {
            idByCode.put(bizData.getString("bizdatacode"), bizData.getLong("id"));
        }
        if (idByCode.isEmpty()) {
            return result;
        }
        Map<String, Long> originByRelationCode = new HashMap<>(16);
        for (DynamicObject relation : HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.queryOriginalCollection(
            "bizdatacode,relationbizdatacode", new QFilter[] {new QFilter("bizdatacode", "in", idByCode.keySet())})) {
            originByRelationCode.put(relation.getString("relationbizdatacode"), idByCode.get(relation.getString("bizdatacode")));
        }
        if (originByRelationCode.isEmpty()) {
            return result;
        }
        for (DynamicObject related : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id,bizdatacode",
            new QFilter[] {new QFilter("bizdatacode", "in", originByRelationCode.keySet())})) {
            result.put(related.getLong("id"), originByRelationCode.get(related.getString("bizdatacode")));
        }
        return result;
    }

    /**
     * The submission windows (cut-off dates) of template periods, from the pay nodes.
     *
     * @param params per template period: id ("groupId_periodNumber"), bizitemgroupid, periodnumber, orgId...
     * @return success and data: per period that has a pay node, {id, starttime, endtime}
     */
    public static Map<String, Object> getCod(List<Map<String, Object>> params) {
        return HPDIServiceUtils.queryPayNodeTimes(params);
    }

    /** The orgs the user may work for in business data (all orgs when no grant limits them), as a filter on org. */
    public static QFilter assembleOrgFilterByBizOrgPerm() {
        return new QFilter("org.id", "in", getBizOrgPermOrgIds());
    }

    /** Whether the user may work for the org in business data. */
    public static boolean hasOrgPermission(long orgId) {
        HasPermOrgResult perm = getBizOrgPerm();
        return perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId);
    }

    /** The user's business-data permission on orgs (app hpdi, bills). */
    private static HasPermOrgResult getBizOrgPerm() {
        return SWCPermissionServiceHelper.getPermOrgs("0NXW1VOPH+QV", "hpdi_bizdatabill");
    }

    /** The ids of the orgs the user may work for in business data: every org when the permission covers all. */
    private static List<Long> getBizOrgPermOrgIds() {
        HasPermOrgResult perm = getBizOrgPerm();
        return perm.hasAllOrgPerm() ? new SWCDataServiceHelper("bos_org").queryIds(null) : perm.getHasPermOrgs();
    }
}
