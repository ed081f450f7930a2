/*
 * Backs a list page of business-data records shown as a horizontal table, with one extra column
 * per business item of the selected item group, and exports that list to an Excel workbook in the
 * background. The item-group id and the roll-back flag are read from the shared app cache
 * "bizdatagroupcacheid" under keys built from this page's id. Those values drive the entity type,
 * the columns, the row filter and the export filter. While the list loads, the entity type and its
 * columns gain the item properties, and the data provider fills their values into each page of
 * rows. Export counts the matching rows, opens a progress form, then writes pages on pool threads
 * into one sheet. Progress is reported through the page cache and the app cache.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ListVisible;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hpdi.business.bizdata.export.BizDataExportDataHelper;
import kd.swc.hpdi.business.bizdata.herizonlist.BizDataHorizonListExportService;
import kd.swc.hpdi.business.bizdata.herizonlist.BizDataHorizonRecordHelper;
import kd.swc.hpdi.business.bizdata.herizonlist.BizDataHorizonRecordService;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.vo.BizDataRecordExportProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * List plugin whose platform events (entity type, control, columns, data provider, filter,
 * operations) are overridden so that the standard record list gains item columns for the current
 * group.
 */
public class BizDataRecordBasePlugin extends SWCDataBaseList {

    /**
     * Shared by the export lambdas, which log on pool threads.
     */
    public final Log log = LogFactory.getLog(BizDataRecordBasePlugin.class);

    private static final String CLOSE_LABEL = "donothing_close";
    private static final String BIZITEMGROUP = "bizitemgroup";
    /**
     * Item-group details keyed by group id, so the entity type and the columns reuse one lookup
     * per page instance; a null lookup result is stored as null and therefore fetched again next
     * time.
     */
    private Map<Long, DynamicObject> cacheBizItemMap = new HashMap<Long, DynamicObject>(16);
    /**
     * Data-type id to storage-type code, loaded lazily by getCacheDataTypeMap and kept only when
     * non-empty.
     */
    private Map<Long, String> cacheDataTypeMap;
    private static final int TEXT_DEFAULT_LENGTH = 1000;
    private static final int NUM_DEFAULT_LENGTH = 10;
    private static final String KEY_BILL_LIST_AP = "billlistap";

    /**
     * Created once by createBillList and returned on every later request for the list control.
     */
    private BizDataEntityTypeBillList billList;

    private static final String EXPORT = "donothing_export";

    /**
     * Rows per export page; also the row-access window of the streaming workbook.
     */
    public static final Integer PAGE_SIZE = 100;

    private static final String MODULE_NAME = "swc-hpdi-formplugin";

    public static final int ROW_ACCESS_WINDOWS_SIZE = PAGE_SIZE;

    /**
     * 进度条进度
     */
    private static final String PROGRESS = "progress";
    /**
     * Page-cache key prefix for the count of exported rows, suffixed with the task id just like
     * PROGRESS.
     */
    private static final String COMPLETE = "complete";
    /**
     * 初始化状态
     */
    private static final int START = 0;

    /**
     * 缓存Key
     */
    public static final String CACHE_CALTABLE_EXPORT_KEY = "SWC_CALTABLE_%s";

    /**
     * 等待导出完成的最长分钟数
     */
    public static final int MAX_EXPORT_AWAIT_MINUTES = 30;

    /**算薪使用状态的属性名称*/
    public static final String KEY_USAGESTATUS = "usagestatus";

    /**
     * Only the close operation is handled here, before it runs, by closing this page together with
     * its parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (SWCStringUtils.equals(operateKey, CLOSE_LABEL)) {
            pageCloseEvent();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // With no operation result there is nothing to check, so export cannot start.
        if (operationResult == null) {
            return;
        }
        // Export runs only after the export operation itself has succeeded.
        if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
            doExport();
        }
    }

    /**
     * Narrows the list rows by context: no parent view shows nothing, roll-back mode shows the
     * record ids handed in by the parent, and otherwise rows of the cached item group are shown.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // Stores the merged column filters before any branch, so that an export applies the same
        // filtering as the list even on the early-return paths.
        cacheColumnFilter(event);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // The condition 1 != 1 never holds, so the list stays empty when the page is not
            // opened from a parent.
            event.getQFilters().add(new QFilter("1", "!=", 1));
            return;
        }
        else {
            // In roll-back mode the group filter is not used; only the ids listed in the parent's
            // condition parameter are shown.
            if(parentViewIsRollBack()) {
                List<Long> bizDataRecordIds = getBizDataRecordIds();
                if(CollectionUtils.isNotEmpty(bizDataRecordIds)) {
                    event.getQFilters().add(new QFilter("id", "in", bizDataRecordIds));
                } else {
                    event.getQFilters().add(new QFilter("1", "!=", 1));
                }
                return;
            } else {
                // The parent's group field only gates the branch; the group id actually filtered
                // on is taken from the app cache entry for this page.
                DynamicObject bizItemGroupObj = (DynamicObject) parentView.getModel().getValue(BIZITEMGROUP);
                if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
                    event.getQFilters().add(new QFilter("1", "!=", 1));
                }
                else {

                    ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                    Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
                    event.getQFilters().add(new QFilter(BIZITEMGROUP, "=", bizItemGroupId));
                }
            }
        }
        cacheColumnFilter(event);
    }

    /**
     * Replaces the platform columns with the base columns plus one column per business item, then
     * hides the expiry-date column.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> newColumns = buildBizDataCloumns(columns);
        args.setListColumns(newColumns);
        // The expirydate column is looked up after the columns are replaced, so it must still be
        // present in the rebuilt list.
        IListColumn column = args.getListColumn("expirydate");
        column.setVisible(ListVisible.NOT.getVisible());
    }

    /**
     * Installs a provider that, after the standard page load, fills in the horizontal item values.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BizDataRecordLoadDataImpl());
    }

    /**
     * Data provider that adds the item properties to the loaded type and fills their values for
     * each page of rows.
     */
    public class BizDataRecordLoadDataImpl extends ListDataProvider {
        /**
         * Set once the platform asks for primary keys only when all rows are selected; from then
         * on this provider returns rows without item enrichment, and the shown code never sets it
         * back.
         */
        boolean isSelectAllRows = false;
        /**
         * Loads a page through the base provider, then extends the collection's own type with the
         * item properties so the service can write the values into those rows.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            DynamicObjectCollection bizDataRecordDatas = super.getData(start, limit);
            if (bizDataRecordDatas == null || bizDataRecordDatas.size() == 0) {
                return bizDataRecordDatas;
            }
            // A select-all load only needs primary keys, so the item lookup and the value fill are
            // skipped.
            if(isSelectAllRows) {
                return bizDataRecordDatas;
            }
            addMainEntityType((MainEntityType) bizDataRecordDatas.getDynamicObjectType());
            BizDataHorizonRecordService service = new BizDataHorizonRecordService();
            Map<Long, String> dataTypeMap = getCacheDataTypeMap();
            service.getBizDataRecordDatas(bizDataRecordDatas, dataTypeMap);
            // The usage-status values come from the form's "usageStatus" parameter and are only
            // filled in roll-back mode, matching the extra property added to the type.
            if(parentViewIsRollBack()) {
                Map<String, String> usMap = getUsageStatus();
                service.setBizDataRecordUsageStatus(bizDataRecordDatas, usMap);
            }
            return bizDataRecordDatas;

        }
        /**
         * Called by the platform for select-all; the flag turns off enrichment for the loads that
         * follow.
         */
        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            return true;
        }
    }

    /**
     * Lets the base class run, then substitutes the extended entity type so the model knows about
     * the item properties.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {

        super.getEntityType(args);
        args.setNewEntityType(getEntityType());
    }

    /**
     * Only the "billlistap" key is swapped for the custom list; every other control keeps whatever
     * the base class set.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {

        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * Builds the custom list bound to the extended entity type on first call, wires it to this
     * list view, and puts it into the control tree in place of the designed list with the same
     * key.
     */
    protected BillList createBillList(String key) {

        if (billList == null) {
            billList = new BizDataEntityTypeBillList(getEntityType());
            billList.setKey(key);
            billList.setEntityId("hpdi_bizdatarecord");
            ListView listView = (ListView) getView();
            billList.setBillFormId(listView.getBillFormId());
            billList.setView(listView);
            Container rootControl = (Container) getView().getRootControl();
            // Without this replacement the root container would still hold the designed list
            // control, not this one.
            replaceBillList(rootControl.getItems(), billList);

            return billList;
        }
        else {
            return billList;
        }
    }

    /**
     * Only a click on the application-number field is handled; it opens the submitted bill behind
     * the focused record instead of the default link action.
     */
    @Override public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if(SWCStringUtils.equals("applyno", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the platform's default hyperlink handling for this field.
            args.setCancel(true);
            IListView listView = (IListView) getView();
            Long id = (Long) listView.getFocusRowPkId();
            // Reads the record's application number, which the next query matches against the
            // bill's billno.
            DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.queryOne("applyno", id);
            if(SWCObjectUtils.isEmpty(bizData)) {
                getView().showErrorNotification(ResManager.loadKDString("关联单据不存在", "BizDataRecordBasePlugin_0", MODULE_NAME, new Object[0]));
                return;
            }
            // A record whose bill cannot be found shows the same "bill not found" notice as a
            // record that cannot be read.
            DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, org.id", new QFilter[] {new QFilter("billno", "=", bizData.getString("applyno"))});
            if(SWCObjectUtils.isEmpty(bizDataBill)) {
                getView().showErrorNotification(ResManager.loadKDString("关联单据不存在", "BizDataRecordBasePlugin_0", MODULE_NAME, new Object[0]));
                return;
            }
            // The bill opens only when the user holds the organisation permission for the bill's
            // org.
            if(!BizDataHelper.hasOrgPermission(bizDataBill.getLong("org.id"))){
                getView().showErrorNotification(ResManager.loadKDString("您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", "BizDataList_10", MODULE_NAME, new Object[0]));
                return;
            }
            // The bill opens read-only in a new main tab.
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("hpdi_bizdatabill");
            parameter.setPkId(bizDataBill.getLong("id"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            getView().showForm(parameter);
        }
    }

    /**
     * Walks the control tree depth first and puts the replacement at the first control whose key
     * matches; the return ends the scan of that one item list only.
     */
    private void replaceBillList(List<Control> items, Control billList) {

        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            // Nested containers are searched so a list placed inside panels is still found.
            if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Returns a clone of the cached record type with item properties added, so the instance held
     * by EntityMetadataCache is not extended; when cloning fails or no items apply, the cached
     * type itself is returned.
     */
    private MainEntityType getEntityType() {

        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hpdi_bizdatarecord");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        }
        catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        // A failed clone leaves null, and the unmodified cached type is used.
        if (mainEntityType == null) {
            return mainType;
        }
        MainEntityType returnEntityType = addMainEntityType(mainEntityType);
        if (returnEntityType == null) {
            return mainType;
        }
        return returnEntityType;
    }

    /**
     * Adds one property per business item of the cached group, plus a usage-status text property
     * in roll-back mode, and returns null when there is no group, no group detail or no item rows.
     */
    private MainEntityType addMainEntityType(MainEntityType mainEntityType) {
        // 从缓存中获取业务项目组ID
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        if(bizItemGroupId == null) {
            return null;
        }
        BizDataHorizonRecordHelper bizDataHorizonRecordHelper = new BizDataHorizonRecordHelper();
        // The detail is shared with buildBizDataCloumns through cacheBizItemMap, so both see the
        // same item list.
        DynamicObject bizItemGroupDetailObj = cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataHorizonRecordHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return null;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if (bizItemColl == null || bizItemColl.size() == 0) {
            return null;
        }
        Map<Long, String> dataTypeMap = getCacheDataTypeMap();
        // The data-type id of each item is mapped to its storage code; an id missing from the map
        // gives null, and addBizItemProp then adds nothing for that item.
        for (DynamicObject bizItemEntryObj : bizItemColl) {
            DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
            DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            addBizItemProp(bizItemObj, dataType, mainEntityType);
        }
        // The property name matches the usage-status column key, so the list column binds to it.
        if(parentViewIsRollBack()) {
            LocaleString usageStatusName = new LocaleString(ResManager.loadKDString("算薪使用状态", "BizDataRecordBasePlugin_5", MODULE_NAME, new Object[] {}));
            TextProp property = new TextProp();
            property.setName(KEY_USAGESTATUS);
            property.setDisplayName(usageStatusName);
            mainEntityType.addProperty(property);
        }
        return mainEntityType;

    }

    /**
     * Maps an item to a property named by its lower-cased number: text, decimal, date or, for
     * amounts, text of length 50; any other storage code adds no property.
     */
    private void addBizItemProp(DynamicObject bizItemObj, String dataType, DynamicObjectType mainEntityType) {

        // 业务项目信息
        String bizItemNumber = bizItemObj.getString("number");
        String bizItemName = bizItemObj.getString("name");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            // A stored length of 0 means no limit was set, so 1000 is used; for example datalength
            // 200 gives max length 200.
            property.setMaxLenth(bizItemObj.getInt("datalength") == 0 ? TEXT_DEFAULT_LENGTH
                : bizItemObj.getInt("datalength"));
            mainEntityType.addProperty(property);
        }
        else if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalProp property = new DecimalProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            // Precision is fixed at 23 digits; the scale comes from the item, for example
            // scalelimit "2" gives scale 2, and an empty one gives scale 10.
            property.setPrecision(23);
            String scalelimit = bizItemObj.getString("scalelimit");
            if (SWCStringUtils.isEmpty(scalelimit)) {
                property.setScale(10);
            }
            else {
                // The scale text is parsed as a whole number, so any non-numeric value throws
                // NumberFormatException.
                property.setScale(Integer.parseInt(scalelimit));
            }
            // Zero shows as 0 and null stays allowed, so an item without a value is kept apart
            // from a value of zero.
            property.setZeroShow(true);
            property.setEnableNull(true);
            mainEntityType.addProperty(property);
        }
        else if (SWCShowType.DATE.getCode().equals(dataType)) {
            DateProp property = new DateProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            mainEntityType.addProperty(property);
        }
        else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // Amounts are held as text up to 50 characters rather than as decimals.
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setMaxLenth(50);
            mainEntityType.addProperty(property);
        }
    }

    /**
     * Keeps the first 21 base columns (indexes 0 to 20), appends one column per business item,
     * then appends the remaining base columns; the base list must hold at least 21 columns, and
     * when there is no group or no item the original list is returned unchanged.
     */
    private List<IListColumn> buildBizDataCloumns(List<IListColumn> columns) {

        List<IListColumn> newColumns = new ArrayList<>(10);
        int index;
        // The loop leaves index at 21, so the tail loop below continues right after the copied
        // columns.
        for ( index = 0; index <= 20; index++) {
            newColumns.add(columns.get(index));
        }
        BizDataHorizonRecordHelper bizDataHorizonRecordHelper = new BizDataHorizonRecordHelper();
        // 从缓存中获取业务项目组ID
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        if(bizItemGroupId == null) {
            return columns;
        }
        DynamicObject bizItemGroupDetailObj = cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataHorizonRecordHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return columns;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        if (bizItemColl == null || bizItemColl.size() == 0) {
            return columns;
        }
        Map<Long, String> dataTypeMap = getCacheDataTypeMap();
        // Items without a business-item reference are skipped, so they get no column.
        for (DynamicObject bizItemObj : bizItemColl) {
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemInfo)) {
                continue;
            }
            String bizItemNumber = bizItemInfo.getString("number");
            String bizItemName = bizItemInfo.getString("name");
            DynamicObject dataTypeObj = bizItemInfo.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);
            addBizItemColumns(bizItemNumber, bizItemName, dataType, newColumns);

        }
        boolean isRollBack = parentViewIsRollBack();
        LocaleString usageStatusName = new LocaleString(ResManager.loadKDString("算薪使用状态", "BizDataRecordBasePlugin_5", MODULE_NAME, new Object[] {}));
        // In roll-back mode the usage-status column is put just before the salary-calculation-date
        // column, so it sits beside that date.
        for (; index < columns.size(); index++) {
            if(isRollBack && "calsalarydate".equals(columns.get(index).getListFieldKey())) {
                ListColumn column = new ListColumn();
                column.setCaption(usageStatusName);
                column.setKey(KEY_USAGESTATUS);
                column.setListFieldKey(KEY_USAGESTATUS);
                newColumns.add(column);
            }
            newColumns.add(columns.get(index));
        }
        return newColumns;
    }

    /**
     * Number items get a decimal column that shows zeros; text, date, amount and unknown types all
     * get a plain column, whose key matches the property name from addBizItemProp.
     */
    private void addBizItemColumns(String number, String name, String dataType, List<IListColumn> columns) {

        if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setCaption(new LocaleString(name));
            decimalCol.setKey(number.toLowerCase());
            decimalCol.setListFieldKey(number.toLowerCase());
            decimalCol.setZeroShow(true);
            columns.add(decimalCol);
        }
        else {
            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(number.toLowerCase());
            column.setListFieldKey(number.toLowerCase());
            columns.add(column);
        }
    }

    /**
     * 获取数据类型ID与存储类型的对应关系，已缓存时直接返回缓存
     *
     * @return 数据类型ID到存储类型的映射
     */
    private Map<Long, String> getCacheDataTypeMap() {
        // Cached map is reused only when non-empty, so an empty lookup is repeated on each call.
        if (cacheDataTypeMap != null && cacheDataTypeMap.size() > 0) {
            return cacheDataTypeMap;
        }
        BizDataHorizonRecordHelper bizDataHorizonRecordHelper = new BizDataHorizonRecordHelper();
        DynamicObject[] dataTypeArray = bizDataHorizonRecordHelper.getDataType();
        // No data types gives a fresh empty map that is not cached.
        if (dataTypeArray == null || dataTypeArray.length == 0) {
            return new HashMap<Long, String>(16);
        }
        Map<Long, String> dataTypeMap = new HashMap<Long, String>(16);
        for (DynamicObject dataTypeObj : dataTypeArray) {
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeObj.getString("storagetype");
            dataTypeMap.put(dataTypeId, dataType);
        }
        // The map is kept for this plugin instance and shared by columns, entity type and row
        // enrichment.
        cacheDataTypeMap = dataTypeMap;
        return cacheDataTypeMap;

    }

    /**
     * Without a parent nothing is closed; otherwise both views close and the parent's pending
     * actions are sent along with this view's response.
     */
    private void pageCloseEvent() {

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            getView().close();
            parentView.close();
            getView().sendFormAction(parentView);
        }
    }

    /**
     * Collects the selected record ids, builds the export filter and the column headers for the
     * cached group, then starts the asynchronous export.
     */
    private void doExport() {

        // A fresh list bound to this view is used just to read the current selection.
        BillList billListAp = new BillList();
        billListAp.setKey(KEY_BILL_LIST_AP);
        billListAp.setEntityId("hpdi_bizdatarecord");
        ListView listView = (ListView) getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);

        // With no selection the ids array is empty and the filter covers every row matched by the
        // group, the cached column filters or the roll-back ids.
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int index = 0; index < size; index++) {
            selectRows[index] = (Long) selectedRows.get(index).getPrimaryKeyValue();
        }

        // Without a cached group id there is no column layout, so export stops with a "no data"
        // tip.
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(getView().getPageId() + "_cachegroupid", Long.class);
        if(bizItemGroupId == null) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "BizDataRecordBasePlugin_45", MODULE_NAME, new Object[] {}));
            return;
        }
        QFilter[] filters = getQueryFilters(selectRows, bizItemGroupId);

        BizDataHorizonRecordHelper bizDataRecordListHelper = new BizDataHorizonRecordHelper();
        // Loaded fresh here, not through cacheBizItemMap.
        DynamicObject bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return;
        }
        DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        BizDataHorizonListExportService bizDataRecordListExportService = new BizDataHorizonListExportService();
        // Headers include the usage-status column only in roll-back mode, in line with the list
        // columns.
        Map<String, String> headerMap = bizDataRecordListExportService.getExportHeaders(bizItemColl, parentViewIsRollBack());

        startExport(filters, headerMap, bizItemGroupId);

    }

    /**
     * Counts matching rows, opens the progress form, then in a background task fetches pages on
     * the common export pool and writes them into one streaming sheet before saving the file.
     */
    private void startExport(QFilter[] filters, Map<String, String> headerMap, Long bizItemGroupId) {
        String downLoadTaskId = getExportTaskID();
        // An empty count stops here with a tip, so no progress form or background task is started.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hpdi_bizdatarecord", filters);
        if (totalElements == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "BizDataRecordBasePlugin_45", MODULE_NAME, new Object[] {}));
            return;
        }
        // Pages are rounded up: 250 rows at 100 per page gives 3 pages, and the latch starts at 3.
        int totalPages = (int) Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        LocalDate now = LocalDate.now();
        // The file and sheet name carry the month and day as two digits each, so 3 March gives
        // "0303".
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = MessageFormat.format(
            ResManager.loadKDString("导出列表_业务数据（横表）_{0}", "BizDataRecordBasePlugin_7", MODULE_NAME, new Object[] {}), date);
        RequestContext ctx = RequestContext.get();
        BizDataRecordExportProgressInfo progressInfo = new BizDataRecordExportProgressInfo();
        boolean isRollBackPage = parentViewIsRollBack();
        Map<String, String> usMap = getUsageStatus();
        Map<String, Object> param = new HashMap<>(16);
        param.put("isRollBackPage", isRollBackPage);
        param.put("usageStatusMap", usMap);
        // The export runs off the request thread; the request context captured above is copied
        // into each thread because platform calls there need it.
        ThreadPools.executeOnce("HPDI_BIZDATARECORD_EXPORT_EXCEL_POOL_ASYNC", () -> {

            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            log.info("hpdi bizDataRecord starting export data: {}", stopWatch.toString());

            // The workbook is closed by try-with-resources whether or not the file is written.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                // A window of -1 keeps every row in memory, which lets pages finishing out of
                // order write their rows at any index.
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);

                // 写入表头
                BizDataHorizonListExportService bizDataRecordListExportService = new BizDataHorizonListExportService();
                bizDataRecordListExportService.write2ExportHead(sheet, headerMap);
                // One lock shared by the page tasks so only one writes into the sheet at a time.
                ReentrantLock lock = new ReentrantLock();
                // Set by any page that throws, which keeps the file from being written.
                AtomicBoolean pageFailed = new AtomicBoolean(false);
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    int currentPage = pageIndex;
                    // Each page is fetched and written on the common export pool; currentPage is a
                    // fresh effectively final copy for the lambda.
                    SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
                        try {
                            RequestContext.copyAndSet(ctx);
                            List<Map<String, Object>> data =
                                bizDataRecordListExportService.getExportData(filters, bizItemGroupId, currentPage, PAGE_SIZE, param);
                            // The lock is taken only after the fetch, so pages query in parallel
                            // and only the sheet write is serialised.
                            lock.lock();
                            // Row 0 holds the headers, so page p starts at row p*100+1; page 2
                            // starts at row 201.
                            bizDataRecordListExportService.write2ExportContent(sheet, currentPage * PAGE_SIZE + 1, data, headerMap);
                        }
                        catch (Exception e) {
                            // The failure is recorded instead of rethrown, so the latch still
                            // counts down in finally.
                            pageFailed.set(true);
                            log.error("CalTableExportPlugin.doExportAll.error. ", e);
                        }
                        finally {
                            // If the fetch threw before locking, this thread does not hold the
                            // lock and must not unlock.
                            if (lock.isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                            countDownLatch.countDown();
                            SWCPageCache pageCache = new SWCPageCache(getView());
                            // Progress is the share of counted-down pages: 3 pages with 1
                            // remaining gives 66.666… percent, rounded half-even to 66.67.
                            double percent = ((totalPages - countDownLatch.getCount()) * 100.0 / totalPages);
                            double progress =
                                BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                            long complete = 0;
                            // Fewer than 100 rows report the full count at once; otherwise
                            // finished pages times 100, capped at the total, so 2 of 3 pages for
                            // 250 rows gives 200.
                            if (totalElements < PAGE_SIZE) {
                                complete = totalElements;
                            }
                            else {
                                complete = (totalPages - countDownLatch.getCount()) * PAGE_SIZE;
                                if (complete > totalElements) {
                                    complete = totalElements;
                                }
                            }
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();

                            // The same progress is also written to the task's app-cache entry,
                            // which is readable outside this page.
                            addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete, downLoadTaskId);
                        }
                    });
                }
                // flushAll runs only when every page has counted down within 30 minutes and none
                // failed. On timeout or a failed page no file is written, so no file lacks a page's
                // rows, and the workbook is still closed by the try-with-resources.
                if (countDownLatch.await(MAX_EXPORT_AWAIT_MINUTES, TimeUnit.MINUTES) && !pageFailed.get()) {
                    flushAll(headerMap, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId,
                        progressInfo, totalElements);
                }

            }
            catch (Exception e) {
                log.error(e);
            }

        });
    }

    /**
     * Widens columns, writes the workbook through the export helper, and when all pages have
     * counted down stores the file URL, progress and full count in the page cache and the task's
     * progress info.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages,
        StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId,
        BizDataRecordExportProgressInfo progressInfo, int totalElements) throws IOException {

        // 设置Excel列宽度
        List<Map<String, String>> headList = BizDataExportDataHelper.HeadMapToListMap(headers);
        // Every column except "fseq" is set to four times its current width.
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            Map<String, String> columnMap = headList.get(i);
            String key = columnMap.get("key");
            if (SWCStringUtils.equals(key, "fseq")) {
                sheet.setColumnWidth(i, columnWidth);
            }
            else {
                sheet.setColumnWidth(i, columnWidth * 4);
            }
        }
        String url = BizDataExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(getView());
        Double percent;
        // With no pages progress counts as 100; otherwise it is the share of counted-down pages,
        // which is 100 after a successful await.
        if (totalPages <= 0) {
            percent = 100.0;
        }
        else {
            percent = ((totalPages - countDownLatch.getCount()) * 100.0 / totalPages);
        }
        // The URL is published only at 100 percent, so a reader of the cache sees no link before
        // the whole file is written.
        if (percent.intValue() >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }

        double progress =
            BigDecimal.valueOf(percent.doubleValue()).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // The task info records the total as complete whatever the computed percent.
        addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        log.info("ending export data: %s,countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * Opens the modal progress form, passing this page's id, the row count and the task id so it
     * can read the progress keys that the export writes.
     */
    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
        String downLoadTaskId) {
        String pageId = getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg",
            ResManager.loadKDString("共选中%s条记录", "BizDataRecordBasePlugin_3", MODULE_NAME, new Object[] {}));
        para.setCaption(ResManager.loadKDString("业务数据（横表）导出进度", "BizDataRecordBasePlugin_6", MODULE_NAME, new Object[] {}));

        SWCPageCache pageCache = new SWCPageCache(getView());
        // With no pages the bar starts full; otherwise the starting progress and complete count
        // come from the latch, which has not counted down yet when this is called.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        }
        else {
            pageCache.put(PROGRESS + downLoadTaskId, ((totalPages - countDownLatch.getCount()) / totalPages ));
            pageCache.put(COMPLETE + downLoadTaskId, ((totalPages - countDownLatch.getCount())) * 100L);
        }
        pageCache.saveChanges();

        // The close callback names this method so a close event for the form can be told apart
        // from other callbacks.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**
     * A random UUID without dashes, 32 hex characters, keys every cache entry of one export.
     */
    private String getExportTaskID() {

        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 获取查询过滤
     * 
     * @param selectRows 选中的行
     * @param bizItemGroupId 业务项目组ID
     * @return 查询过滤条件
     */
    private QFilter[] getQueryFilters(long[] selectRows, Long bizItemGroupId) {
        // Roll-back mode filters only by ids (selected rows, else the parent's record ids, else
        // nothing matches) and skips the group and the cached column filters.
        QFilter qFilter;
        if(parentViewIsRollBack()) {
            if(null != selectRows && selectRows.length > 0) {
                qFilter = new QFilter("id", "in", selectRows);
            } else {
                List<Long> bizDataRecordIds = getBizDataRecordIds();
                if(CollectionUtils.isNotEmpty(bizDataRecordIds)) {
                    qFilter = new QFilter("id", "in", bizDataRecordIds);
                } else {
                    qFilter = new QFilter("1", "!=", 1);
                }
            }
            return qFilter.toArray();
        }
        // Normal mode ANDs the group, the selected ids when any, and every column filter cached by
        // setFilter, so the export matches the rows the list shows.
        QFilter filter = new QFilter("bizitemgroup", "=", bizItemGroupId);
        if (selectRows != null && selectRows.length > 0) {
            filter.and("id", "in", selectRows);
        }
        SWCPageCache pageCache = new SWCPageCache(getView());
        // Filters are stored as serialized strings and rebuilt here, since they cross requests
        // through the page cache.
        List<String> columnFilterList = (List<String>) pageCache.get("columnFilterList", List.class);
        if (columnFilterList != null && columnFilterList.size() > 0) {
            for (String columnFilterStr : columnFilterList) {
                QFilter columnFilter = QFilter.fromSerializedString(columnFilterStr);
                filter.and(columnFilter);
            }
        }
        QFilter[] filters = {filter};

        return filters;
    }

    /**
     * 缓存中设置进度信息
     * 
     * @param progressInfo 进度信息对象
     * @param totalElements 总数
     * @param progress 进度
     * @param complete 已完成数量
     * @param downLoadTaskId 任务ID
     */
    private void addTaskInfoToCache(BizDataRecordExportProgressInfo progressInfo, int totalElements,
        Double progress, int complete, String downLoadTaskId) {

        // The progress-info object is shared by all page tasks of one export, and each call
        // overwrites its values before storing it.
        progressInfo.setProgress(progress);
        progressInfo.setTotal(totalElements);
        progressInfo.setComplete(complete);
        // Status is always set to the initial value 0 here.
        progressInfo.setStatus(START);
        // One app cache per task: task id "abc" uses cache "SWC_CALTABLE_abc" and key
        // "progressInfo_abc".
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, CACHE_CALTABLE_EXPORT_KEY, downLoadTaskId));
        String progressInfoKey = MessageFormat.format("progressInfo_{0}", downLoadTaskId);
        appCache.put(progressInfoKey, progressInfo);
    }

    /**
     * Roll-back mode holds only when the app cache stores "1" under this page id plus
     * "_rollbackpage"; a missing entry means normal mode.
     */
    private boolean parentViewIsRollBack() {
        boolean isRollBack = false;
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        String rollBackPage = (String) appCache.get(getView().getPageId() + "_rollbackpage", String.class);
        if("1".equals(rollBackPage)) {
            isRollBack = true;
        }
        return isRollBack;
    }

    /**
     * Usage-status map passed by the opener as the "usageStatus" form parameter; null when not
     * passed.
     */
    private Map<String, String> getUsageStatus() {
        Map<String, String> usMap = (Map<String, String>)getView().getFormShowParameter().getCustomParam("usageStatus");
        return usMap;
    }

    /**
     * Parses the "bizDataRecordIds" JSON array from the parent's "condition" parameter, for
     * example "[1,2]" gives [1, 2]; the parent view and that parameter must exist, and an empty
     * string returns null.
     */
    private List<Long> getBizDataRecordIds() {
        List<Long> bizDataRecordIds = null;
        IFormView parentView = this.getView().getParentView();
        // A parent opened without a "condition" map makes customParam null and the next line
        // throws.
        Map<String, Object> customParam = (Map<String, Object>) parentView.getFormShowParameter().getCustomParam("condition");
        String bizDataRecordIdStr = (String) customParam.get("bizDataRecordIds");
        if(!SWCStringUtils.isEmpty(bizDataRecordIdStr)) {
            bizDataRecordIds = JSON.parseArray(bizDataRecordIdStr, Long.class);
        }
        return bizDataRecordIds;
    }

    /**
     * 将生效的过滤条件缓存起来
     *
     * @param event 设置过滤条件事件类
     */
    private void cacheColumnFilter(SetFilterEvent event){
        // The merged filter list is taken from the event and extended here, so the data-dimension
        // and creator filters are added to that list before serialization.
        List<QFilter> filterList = event.getMergeQFilters();
        filterList.add(getBizDataDimFilter());
        // 来自hstc应用且从自助菜单进入时，只看本人创建的数据
        if("hstc".equals(this.getView().getFormShowParameter().getCustomParam("appid"))){
            // The self-service flag is compared as the text "true".
            String sourceSSCMenu = (String) this.getView().getFormShowParameter().getCustomParam("sourceSSCMenu");
            if (HRStringUtils.equals(Boolean.toString(true), sourceSSCMenu)){
                filterList.add(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
            }
        }
        if(filterList != null && filterList.size() > 0){
            List<String> columnFilterList = new ArrayList<>(filterList.size());
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // A null dimension filter is among the nulls skipped here, so it is left out of the
            // cached list.
            for (QFilter qFilter : filterList) {
                // 过滤掉空值
                if (qFilter == null) {
                    continue;
                }
                String comulnFilterStr = qFilter.toSerializedString();
                columnFilterList.add(comulnFilterStr);
            }
            // Overwrites the previous list on every filter pass, so an export uses the latest
            // filters.
            pageCache.put("columnFilterList", columnFilterList);
        }
    }

    /**
     * Builds an id filter from the data dimensions the permission service returns for this record
     * entity; a null set gives a null filter.
     */
    private QFilter getBizDataDimFilter(){
        QFilter dimFilter = null;
        // 根据权限项获取业务数据维度
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV", "hpdi_bizdatarecord",
            "47150e89000000ac");
        log.info("*****************BizDataRecordBasePlugin.getBizDataDimFilter bizDataDimIds is :{}",bizDataDimIds);
        if (null != bizDataDimIds) {
            dimFilter = new QFilter("id", "in", bizDataDimIds);
        }
        return dimFilter;
    }
}
