package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Helper of the business-data bill's entry: column display and must-input rules, currency, the rows' building from
 * picked persons or business data, their conversion to stored entries (hpdi_bizdatabillent) and the caches of the
 * bill's page.
 */
public class BizDataBillEntryHelper {

    private static final String PROJECT = "swc-hpdi-business";

    private static final String BILL_FORM = "hpdi_bizdatabill";

    private static final String ENTRY = "entryentity";

    /** Amount data type: its value has a currency. */
    private static final String AMOUNT_DATATYPE = "1020_S";

    /** Columns only the approval node shows. */
    private static final String[] APPROVE_FIELDS = {"dataapprovestatus", "approvedesc"};

    /** Columns only an update-expiry-date bill shows. */
    private static final String[] UPDATE_EXPIRY_FIELDS = {"updateexpirydate", "updateddesc"};

    /** Person fields of the position relation a rule column may show, by column key. */
    private static final String[][] EMP_FIELDS = {{"person", "person"}, {"entadminorg", "adminorg"},
        {"company", "company"}, {"position", "position"}, {"job", "job"}, {"postype", "postype"},
        {"startdate", "startdate"}, {"enddate", "enddate"}, {"isprimary", "isprimary"},
        {"apositiontype", "apositiontype"}};

    private BizDataBillEntryHelper() {
    }

    /** The page cache of the bill page: the view's own, or its parent's when the view is the bill's child. */
    public static IPageCache getBizDataBillPageCache(IFormView view) {
        if (!BILL_FORM.equals(view.getFormShowParameter().getFormId()) && view.getParentView() != null
            && BILL_FORM.equals(view.getParentView().getFormShowParameter().getFormId())) {
            return view.getParentView().getPageCache();
        }
        return view.getPageCache();
    }

    /** The bill's template: from the model, or the id the view was opened with. */
    private static DynamicObject getBizItemGroup(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        if (data != null && data.containsProperty("bizitemgroup") && data.getDynamicObject("bizitemgroup") != null) {
            return data.getDynamicObject("bizitemgroup");
        }
        Object groupId = view.getFormShowParameter().getCustomParam("bizItemGroupId");
        if (groupId == null) {
            return null;
        }
        return HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(groupId);
    }

    /** Whether the bill's template shows one column per business item (model type "2"). */
    public static boolean isHorizontalTable(IFormView view) {
        DynamicObject group = getBizItemGroup(view);
        return group != null && "2".equals(group.getString("modeltype"));
    }

    /** The template's business items by column key (lower-case item number). */
    public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup) {
        Map<String, DynamicObject> map = new LinkedHashMap<>(16);
        if (bizItemGroup == null) {
            return map;
        }
        for (DynamicObject row : bizItemGroup.getDynamicObjectCollection(ENTRY)) {
            DynamicObject item = row.getDynamicObject("bizitem");
            if (item != null) {
                map.put(item.getString("number").toLowerCase(Locale.ROOT), item);
            }
        }
        return map;
    }

    /** A dotted rule key as a column key: "person.name" gives "person_name". */
    public static String getNewKey(String key) {
        return key.replace('.', '_');
    }

    /** The data-object rule of the template with its entry, or the default rule. */
    public static DynamicObject getBizDataObjRuleByItemGroup(DynamicObject bizItemGroup) {
        DynamicObject rule = bizItemGroup == null ? null : bizItemGroup.getDynamicObject("bizdataobjrule");
        if (rule == null) {
            return BizDataHelper.queryDefaultBizDataObjRule();
        }
        return HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne(rule.getPkValue());
    }

    /** The index of the first row of the grid's current page: (pageindex - 1) * pagerows, 0 when not paged. */
    public static int getCurrentPageStartRowIndex(IFormView view) {
        IPageCache pageCache = getBizDataBillPageCache(view);
        String pageIndex = pageCache.get("pageindex");
        String pageRows = pageCache.get("pagerows");
        if (pageIndex == null || pageRows == null) {
            return 0;
        }
        return (Integer.parseInt(pageIndex) - 1) * Integer.parseInt(pageRows);
    }

    private static String getBillType(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        return data == null ? null : data.getString("billtype");
    }

    /** An update-expiry-date bill shows its update columns; an adding bill hides them. */
    public static void setEntityFieldVisible(IFormView view) {
        view.setVisible("2".equals(getBillType(view)), UPDATE_EXPIRY_FIELDS);
    }

    /** The approval columns show only on an approval node. */
    public static void setEntryFieldDisplay(IFormView view, boolean isApproveNode) {
        view.setVisible(isApproveNode, APPROVE_FIELDS);
    }

    /** The entry's toolbar buttons show while the bill can be edited. */
    public static void showEntryCol(IFormView view) {
        String status = view.getModel().getDataEntity().getString("billstatus");
        boolean editable = status == null || "A".equals(status) || "G".equals(status);
        view.setVisible(editable, "advcontoolbarap");
    }

    /** On an update-expiry-date bill the new expiry date must be entered. */
    public static void setMustInputForUpdateExpiryDate(IFormView view) {
        if ("2".equals(getBillType(view))) {
            view.updateControlState("updateexpirydate", "mustinput", true);
        }
    }

    /** The entry columns named by the template rule's match rule (comma separated) must be entered. */
    public static void setMatchRuleFieldsMustInput(IFormView view) {
        DynamicObject group = getBizItemGroup(view);
        if (group == null) {
            return;
        }
        DynamicObject rule = getBizDataObjRuleByItemGroup(group);
        String matchRule = rule == null ? null : rule.getString("matchrule");
        if (matchRule == null || matchRule.isEmpty()) {
            return;
        }
        for (String key : matchRule.split(",")) {
            String column = getNewKey(key.trim());
            if (view.getModel().getDataEntityType().findProperty(column) != null) {
                view.updateControlState(column, "mustinput", true);
            }
        }
    }

    /** In the vertical layout each row's item and value must be entered. */
    public static void setEntryFieldMustInput(IFormView view) {
        if (!isHorizontalTable(view)) {
            view.updateControlState("bizitem", "mustinput", true);
            view.updateControlState("value", "mustinput", true);
        }
    }

    /** In the vertical layout a row's currency can be changed only when its item is an amount. */
    public static void setEntryFieldEnable(IFormView view) {
        if (isHorizontalTable(view) || view.getModel().getDataEntityType().findProperty("bizitem") == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject item = rows.get(i).getDynamicObject("bizitem");
            boolean amount = item != null && AMOUNT_DATATYPE.equals(item.getString("datatype.number"));
            view.setEnable(amount, i, "currency");
        }
    }

    /**
     * Sets a row's currency from its item's data type: an amount gets the template's currency when the template fills
     * it ("2"); any other type has none.
     */
    public static void setEntryCurrency(IFormView view, Long dataTypeId, int rowIndex) {
        if (view.getModel().getDataEntityType().findProperty("currency") == null) {
            return;
        }
        DynamicObject dataType = dataTypeId == null ? null
            : new SWCDataServiceHelper("hsbs_datatype").queryOne(dataTypeId);
        DynamicObject group = getBizItemGroup(view);
        Object currency = null;
        if (dataType != null && AMOUNT_DATATYPE.equals(dataType.getString("number")) && group != null
            && "2".equals(group.getString("currencyfilltype"))) {
            currency = group.getDynamicObject("sysfillcurrency");
        }
        view.getModel().setValue("currency", currency, rowIndex);
    }

    /** The basedata columns can't add new base data from the grid. */
    public static void setFieldsNotQuickAddNew(IFormView view) {
        for (String key : new String[] {"bizitem", "currency", "calfrequency", "bizdatadim"}) {
            if (view.getModel().getDataEntityType().findProperty(key) != null) {
                view.updateControlState(key, "quickaddnew", false);
            }
        }
    }

    /** Numbers align right, everything else left. */
    public static void setFieldsTextAlign(IFormView view) {
        if (view.getModel().getDataEntityType().findProperty("value") != null) {
            view.updateControlState("value", "textalign", "right");
        }
    }

    /** Records a column the grid keeps hidden in the view's show parameters ("hideFields", comma separated). */
    public static void setCustomParamHideenEntryField(IFormView view, String fieldKey) {
        String hideFields = view.getFormShowParameter().getCustomParam("hideFields");
        Set<String> keys = new HashSet<>(16);
        if (hideFields != null && !hideFields.isEmpty()) {
            keys.addAll(Arrays.asList(hideFields.split(",")));
        }
        keys.add(fieldKey);
        view.getFormShowParameter().setCustomParam("hideFields", String.join(",", keys));
    }

    /** The currency F7 offers the enabled currencies. */
    public static QFilter getCurrencyFilter(IFormView view, BeforeF7SelectEvent event) {
        return new QFilter("enable", "=", "1");
    }

    /**
     * Clears the rows of a changed item on Yes (custom value {rowIndex, datatypeid, oldBizItemId}); on No the old item
     * is put back without a new prompt.
     */
    public static void modifyEntryByChangeBizItem(IFormView view, MessageBoxClosedEvent event) {
        JSONObject custom = JSON.parseObject(event.getCustomVaule());
        int rowIndex = custom.getIntValue("rowIndex");
        if (event.getResult() == MessageBoxResult.Yes) {
            for (String key : new String[] {"value", "currency", "effectivedate", "expirydate", "remark"}) {
                if (view.getModel().getDataEntityType().findProperty(key) != null) {
                    view.getModel().setValue(key, null, rowIndex);
                }
            }
            setEntryFieldEnable(view);
            setEntryCurrency(view, custom.getLong("datatypeid"), rowIndex);
        } else {
            view.getModel().beginInit();
            view.getModel().setValue("bizitem", custom.getLong("oldBizItemId"), rowIndex);
            view.getModel().endInit();
            view.updateView("bizitem", rowIndex);
        }
    }

    /** Deletes every stored entry of the bill and empties its grid. */
    public static void deleteEntryData(IFormView view) {
        Object billId = view.getModel().getDataEntity().getPkValue();
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.deleteByFilter(
            new QFilter[] {new QFilter("bizdatabillid", "=", billId)});
        view.getModel().deleteEntryData(ENTRY);
        view.updateView(ENTRY);
    }

    /** Clears the cache of the bill's changed rows: all of it, or only the given entries. */
    @SuppressWarnings("unchecked")
    public static void removeEntryDataCache(boolean all, Long billId, List<Long> entryIds) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", billId));
        Set<Long> changedIds = appCache.get("changed_entry_id_collection", HashSet.class);
        Map<String, Integer> changedMap = appCache.get("changed_entry_map", HashMap.class);
        List<Long> ids = all ? new ArrayList<>(changedIds == null ? new HashSet<>() : changedIds)
            : (entryIds == null ? new ArrayList<>() : entryIds);
        for (Long id : ids) {
            appCache.remove(String.valueOf(id));
            if (changedIds != null) {
                changedIds.remove(id);
            }
            if (changedMap != null) {
                changedMap.remove(String.valueOf(id));
            }
        }
        if (all) {
            appCache.remove("changed_entry_id_collection");
            appCache.remove("changed_entry_map");
        } else {
            if (changedIds != null) {
                appCache.put("changed_entry_id_collection", changedIds);
            }
            if (changedMap != null) {
                appCache.put("changed_entry_map", changedMap);
            }
        }
    }

    /** The multi-select picker of persons (their position relations) for a bill that adds business data. */
    public static ListShowParameter constructPersonF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("hrpi_empposorgrel");
        parameter.setMultiSelect(true);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        return parameter;
    }

    /** The multi-select picker of the template's stored business data, for a bill that updates expiry dates. */
    public static ListShowParameter constructBizDataF7(IFormView view) {
        ListShowParameter parameter = constructPersonF7();
        parameter.setBillFormId("hpdi_bizdata");
        parameter.getListFilterParameter().setFilter(
            new QFilter("bizitemgroup", "=", view.getModel().getDataEntity().getLong("bizitemgroup.id")));
        return parameter;
    }

    /** Fills rows for picked position relations ("depempId"): the relation and the person fields the grid shows. */
    public static void setAddTypeEntry(IFormView view, List<Map<Object, Object>> primaryKeyMapList,
        TableValueSetter setter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_empposorgrel");
        int base = setter.getCount();
        for (int i = 0; i < primaryKeyMapList.size(); i++) {
            Object depempId = primaryKeyMapList.get(i).get("depempId");
            DynamicObject rel = depempId == null ? null : helper.queryOne(depempId);
            setter.set("empposorgrel", depempId, base + i);
            if (rel == null) {
                continue;
            }
            for (String[] field : EMP_FIELDS) {
                if (view.getModel().getDataEntityType().findProperty(field[0]) != null
                    && rel.containsProperty(field[1])) {
                    Object v = rel.get(field[1]);
                    setter.set(field[0], v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : v, base + i);
                }
            }
        }
    }

    /** Loads stored business data by id. */
    public static DynamicObject[] getBizDataById(Object[] ids) {
        return HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(ids);
    }

    /** Fills rows of an update-expiry-date bill from stored business data; the bill passes null for reserved. */
    public static void setUpdateTypeEntry(IFormView view, DynamicObjectCollection bizDatas, TableValueSetter setter,
        Object reserved, long bizItemGroupId) {
        String[] keys = {"empposorgrel", "bizitem", "value", "currency", "effectivedate", "expirydate", "bizdatacode"};
        int base = setter.getCount();
        for (int i = 0; i < bizDatas.size(); i++) {
            DynamicObject bizData = bizDatas.get(i);
            for (String key : keys) {
                if (view.getModel().getDataEntityType().findProperty(key) != null && bizData.containsProperty(key)) {
                    Object v = bizData.get(key);
                    setter.set(key, v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : v, base + i);
                }
            }
        }
    }

    /**
     * The error of a row whose item is no longer in the template ("第{0}行：业务项目“{1}”已失效。"), or "" when valid.
     */
    public static String checkBizItemInvalid(DynamicObject row, int rowNo, boolean isHorizontal,
        Set<String> effectiveKeys, Set<String> currentKeys) {
        if (isHorizontal) {
            for (String key : currentKeys) {
                if (!effectiveKeys.contains(key)) {
                    return ResManager.loadKDString("业务项目“{0}”已失效，请删除该列数据后重试。", "BizDataBillEntryHelper_0",
                        PROJECT, key);
                }
            }
            return "";
        }
        DynamicObject item = row.getDynamicObject("bizitem");
        if (item != null && !effectiveKeys.contains(item.getString("number").toLowerCase(Locale.ROOT))) {
            return ResManager.loadKDString("第{0}行：业务项目“{1}”已失效。", "BizDataBillEntryHelper_1", PROJECT,
                String.valueOf(rowNo), item.getString("name"));
        }
        return "";
    }

    /** The stored entry (hpdi_bizdatabillent) of the bill for a grid row: dbEntry written over, or a new one. */
    public static DynamicObject dealEntry(Long billId, DynamicObject row, DynamicObject dbEntry) {
        DynamicObject entry = dbEntry != null ? dbEntry
            : HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
        entry.set("bizdatabillid", billId);
        for (String key : new String[] {"empposorgrel", "bizdate", "bizdatadim", "currency", "calfrequency",
            "updateexpirydate", "updateddesc", "remark", "bizdatacode", "salaryfile", "payrollgrp"}) {
            if (row.containsProperty(key) && entry.containsProperty(key)) {
                entry.set(key, row.get(key));
            }
        }
        if (row.containsProperty("effectivedate")) {
            entry.set("effectivedateent", row.get("effectivedate"));
        }
        if (row.containsProperty("expirydate")) {
            entry.set("expirydateent", row.get("expirydate"));
        }
        return entry;
    }

    /**
     * The details of a stored entry: one per item. Vertical: the row's item and value; horizontal: one per item column
     * holding a value.
     */
    public static void dealDetail(DynamicObject row, DynamicObject dbEntry, DynamicObject bizItemGroup) {
        DynamicObjectCollection details = dbEntry.getDynamicObjectCollection(ENTRY);
        details.clear();
        if (bizItemGroup == null || !"2".equals(bizItemGroup.getString("modeltype"))) {
            addDetail(details, row, row.getDynamicObject("bizitem"), row.get("value"));
            return;
        }
        for (Map.Entry<String, DynamicObject> e : getHorizontalBizItemMap(bizItemGroup).entrySet()) {
            if (row.containsProperty(e.getKey()) && row.get(e.getKey()) != null
                && !"".equals(String.valueOf(row.get(e.getKey())))) {
                addDetail(details, row, e.getValue(), row.get(e.getKey()));
            }
        }
    }

    private static void addDetail(DynamicObjectCollection details, DynamicObject row, DynamicObject item,
        Object value) {
        DynamicObject detail = details.addNew();
        detail.set("bizitem", item);
        detail.set("value", value == null ? null : (value instanceof java.util.Date
            ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date)value) : String.valueOf(value)));
        if (row.containsProperty("effectivedate")) {
            detail.set("effectivedate", row.get("effectivedate"));
        }
        if (row.containsProperty("expirydate")) {
            detail.set("expirydate", row.get("expirydate"));
        }
    }

    /**
     * Runs an operation on stored entries: "save" gives new entries their codes and saves them; any other operation
     * (the dialog's "save_validate", whose result it ignores) does nothing and returns an empty result.
     */
    public static OperationResult invokeOperation(String operationKey, DynamicObject[] entries) {
        return invokeOperation(operationKey, OperateOption.create(), entries);
    }

    public static OperationResult invokeOperation(String operationKey, OperateOption option, DynamicObject[] entries) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            // new entries get their business data codes, as the entries a user keys in by hand ("Manual")
            List<String> codes = HPDIServiceUtils.getBizDataCodes("Manual", entries.length);
            for (int i = 0; i < entries.length; i++) {
                String code = entries[i].getString("bizdatacode");
                if (code == null || code.isEmpty()) {
                    entries[i].set("bizdatacode", codes.get(i));
                }
            }
            SaveServiceHelper.save(entries);
            for (DynamicObject entry : entries) {
                result.getSuccessPkIds().add(entry.getPkValue());
            }
        }
        return result;
    }

    /** Old bills kept their values in the entry; nothing is left to move here. */
    public static void bizDataBillDetailUpdateForOldData() {
    }

    /**
     * Whether entry permissions and org filters use the versioned org field adminorgvid (true) or adminorg: the
     * app parameter hpdi_appparam.entrypermbyadminorgvid (false when unset).
     */
    public static boolean checkEntryPermByAdminorgvid() {
        DynamicObject param = new SWCDataServiceHelper("hpdi_appparam").queryOne("entrypermbyadminorgvid", new QFilter[0]);
        return param != null && param.getBoolean("entrypermbyadminorgvid");
    }
}
