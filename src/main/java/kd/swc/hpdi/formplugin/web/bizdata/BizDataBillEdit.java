/*
 * Runs the edit form of a business data bill. It fills header fields from the opening form's
 * custom parameters, sets toolbars and panels by bill status and opening context, checks entry
 * fields as they change, and reacts to save, submit, modify, abandon and flag operations.
 * Framework events call in a fixed order: createNewData or loadData switch off entry sorting,
 * afterCreateNewData and beforeBindData set defaults and layout, and afterBindData styles rows and
 * queues a client callback that computes the totals. Edits that need the user's decision go
 * through confirm dialogs, handled by callback id in confirmCallBack, and page cache keys such as
 * isReSetVal, oldPeriod and bizdatabill_operationstatus carry state between these events. Edited
 * entry rows are serialized into an app cache keyed by the bill's primary key, and the helper's
 * entry data cache for the bill is cleared after a successful save, submit or submit-and-effect
 * and when the page is released.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.swc.hpdi.business.bizdata.enums.BizDataStatusEnum;
import kd.swc.hpdi.business.helper.BizDataBillCalSumHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.constants.BillTypeEnum;
import kd.swc.hpdi.common.constants.BizDataConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 业务数据单编辑页面插件
 *
 */
public class BizDataBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(BizDataBillEdit.class);

    private static final String BILL_NO_LABEL = "billnolabel";
    private static final String SUMMARY_CREATOR = "summarycreator";
    private static final String SUMMARY_CREATE_TIME = "summarycreatetime";
    private static final String HEAD_PANEL_VIEW = "headpanelview";
    private static final String OVER_ALL_VIEW = "overallview";
    private static final String EXPORT_ENTRY = "exportentry";
    /**
     * Entry toolbar container; init makes it visible on approval nodes.
     */
    private static final String ENTRY_PANEL = "advcontoolbarap";

    /**
     * Maps each bill status code to the key of the label that shows it. setBillStatusColor hides
     * every label in this map and then shows only the one for the current status. Seven entries
     * fit in the initial capacity of 16 without a resize.
     */
    private static final Map<String, String> BILL_STATUS_COLOR_MAP = new HashMap<>(16);

    private static final String LABEL_TMP_SAVE = "labeltmpsave";
    private static final String LABEL_SUBMIT = "labelsubmit";
    private static final String LABEL_APPROVE_PASS = "labelapprovepass";
    private static final String LABEL_APPROVING = "labelapproving";
    private static final String LABEL_APPROVE_NOT_PASS = "labelapprovenotpass";
    private static final String LABEL_RESUBMIT = "labelresubmit";
    private static final String LABEL_ABANDON = "labelabandon";

    /**
     * Page cache key for the previous business data group id. When the delete-entries confirm is
     * cancelled, confirmCallBack reads it to put the old group back, and then clears it in either
     * case.
     */
    private static final String CACHE_BIZITEM_GROUP_ID = "cache_bizitemgroupid";
    /**
     * Page cache flag that confirmCallBack sets to "1" just before it writes the old group back.
     */
    private static final String RESET_VALUE = "resetvalue";

    /**
     * Label control whose text setBillTypeLabel fills with the bill type description.
     */
    private static final String KEY_BILL_TYPE_LABEL = "billtypelabel";
    private static final String KEY_START_TIME = "starttime";

    private static final String KEY_END_TIME = "endtime";

    /**
     * 是否重置值
     */
    private static final String KEY_IS_RESET_VAL = "isReSetVal";

    /**
     * 弹窗标记：修改业务项目后是否清空已录入当前行数据
     */
    public static final String CHANGE_BIZITEM_CONFIRM = "change_bizitem_confirm";

    public static final String INITPRECISION = "0.0000000000";

    /**
     * 分录字段变化时不写入变化行缓存的字段
     */
    private static final Set<String> EXCLUDE_ENTRY_FIELD_SET = new HashSet<>(16);

    /**
     * 根据BizItem为key保存业务项目数据
     * bizitem - bizitem_dyn
     */
    private Map<String, DynamicObject> cacheBizItemMap = new HashMap<>(16);

    static {
        // Codes A to G each map to exactly one of the seven status labels. The map is only
        // iterated to hide all of them, so insertion order does not matter.
        BILL_STATUS_COLOR_MAP.put("A", LABEL_TMP_SAVE);
        BILL_STATUS_COLOR_MAP.put("B", LABEL_SUBMIT);
        BILL_STATUS_COLOR_MAP.put("C", LABEL_APPROVE_PASS);
        BILL_STATUS_COLOR_MAP.put("D", LABEL_APPROVING);
        BILL_STATUS_COLOR_MAP.put("E", LABEL_APPROVE_NOT_PASS);
        BILL_STATUS_COLOR_MAP.put("G", LABEL_RESUBMIT);
        BILL_STATUS_COLOR_MAP.put("F", LABEL_ABANDON);
    }

    static {
        // 排除bizitem 字段，在选择业务项目数据时 手动根据bizitem反设值
        EXCLUDE_ENTRY_FIELD_SET.add("bizitem");
        // failFlag and cancelFlag set these four columns and persist the rows themselves through
        // executeOp. Leaving them out keeps those flag updates from entering the changed-row
        // cache.
        EXCLUDE_ENTRY_FIELD_SET.add("approvedesc");
        EXCLUDE_ENTRY_FIELD_SET.add("dataapprovestatus");
        EXCLUDE_ENTRY_FIELD_SET.add("errormsg");
        EXCLUDE_ENTRY_FIELD_SET.add("submiterror");
    }

    /**
     * On a new bill, setting MODEL_BOSENTRYSERVERFILTERSORT to false before entries bind turns off
     * server-side entry sorting. loadData does the same for a bill that already exists.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 绑定分录前不排序
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", false);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);

        // 从待处理任务打开时，记录引用单据编号
        if ("hstc".equals(args.getFormShowParameter().getCustomParam("showway"))) {
            // The cast unboxes ifProcessing, so that parameter must be present whenever showway is
            // hstc. When the pending-task pool parameter is also present, the bill is read by
            // billID and its billno becomes modelbillno. init then treats the form as a person
            // node, and save, submit and period-change handling branch on that value.
            if ((boolean) args.getFormShowParameter().getCustomParam("ifProcessing")) {
                if (args.getFormShowParameter().getCustomParam("pooltype-mytask") != null) {
                    SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdatabill");
                    String billID = (String) args.getFormShowParameter().getCustomParam("billID");
                    DynamicObject bizData = bizDataHelper.queryOne(billID);
                    args.getFormShowParameter().setCustomParam("modelbillno", bizData.get("billno"));
                }
            }
        }
    }

    /**
     * 加载数据时分录不排序
     *
     * @param args
     */
    public void loadData(LoadDataEventArgs args) {
        // Applies the same sorting switch as createNewData when an existing bill is loaded.
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", false);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        // 使用事件传递过来的BillModel对象设置单据类型
        BillModel billModel = (BillModel) eventObject.getSource();
        // Only a billtype parameter equal to "2" is written into the data entity; any other value
        // leaves the entity's own billtype. Type 2 later hides the period fields and skips several
        // F7 listeners.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("billtype");
        if (SWCStringUtils.equals(customParam, "2")) {
            billModel.getDataEntity().set("billtype", "2");
        }
        BizDataBillEntryHelper.setEntityFieldVisible(getView());
        // 获取业务项目组ID 前端表单赋值
        Long bizItemGroupId =
            (Long) getView().getFormShowParameter().getCustomParam("bizItemGroupId");
        // The group and org parameters are passed to setValue even when absent, so a missing
        // parameter writes null into the field.
        getModel().setValue("bizitemgroup", bizItemGroupId);
        // 设置业务组织
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        this.getModel().setValue("org", orgId);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 初始化各字段状态
        init();
        // 设置分录表格字段显示
        BizDataBillEntryHelper.setEntityFieldVisible(getView());
        // 冻结人员编号、姓名列
        initGridConfig();
        // 初始化业务项目数据
        initBizItemGroup();
        // 默认加载多范围参看字段
        initMulBizItem();
        // 更新tab显示
        UpdateTabNameHelper.updateTabName(getView(), "billno");
    }

    /**
     * 前端回调后计算汇总数据
     *
     * @param evt
     */
    @Override
    public void clientCallBack(ClientCallBackEvent evt) {
        // Only calSummary is handled. afterBindData queues it, so the summary is computed in a
        // separate round trip after binding.
        if ("calSummary".equals(evt.getName())) {
            BizDataBillCalSumHelper.getInstance().doCalculate(this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {

        // 设置分录字段必录
        BizDataBillEntryHelper.setMustInputForUpdateExpiryDate(getView());
        // 设置匹配规则相关字段必录
        BizDataBillEntryHelper.setMatchRuleFieldsMustInput(getView());

        // 设置不同数据状态，对应的数据样式显示
        setUserDefinedColor();
        // 显示单据\创建人\创建时间
        updateSummary();

        // 执行计算汇总前端请求
        getView().addClientCallBack("calSummary");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // 行政组织字段F7事件监听
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        // 业务数据组F7事件监听
        BasedataEdit bizItemGroup = this.getView().getControl("bizitemgroup");
        bizItemGroup.addBeforeF7SelectListener(this);

        String billType = this.getModel().getDataEntity().getString("billtype");
        if ("2".equals(billType)) {
            return;
        }
        // 设置期间字段基础资料F7过滤的监听
        BasedataEdit calPeriod = this.getView().getControl("calperiod");
        calPeriod.addBeforeF7SelectListener(this);
        // 非横向表格时监听业务项目
        if (!BizDataBillEntryHelper.isHorizontalTable(getView())) {
            BasedataEdit bizItem = this.getView().getControl("bizitem");
            bizItem.addBeforeF7SelectListener(this);
        }

        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    /**
     * 属性改变触发事件
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeData = args.getChangeSet();
        // The parent name tells entry fields (entryentity) apart from header fields. Only entry
        // changes reach the row cache.
        String parentName = args.getProperty().getParent().getName();

        // Any entry field outside EXCLUDE_ENTRY_FIELD_SET caches its row at once. A bizitem change
        // is cached further down, and only when the new item is kept.
        if ("entryentity".equals(parentName) && !EXCLUDE_ENTRY_FIELD_SET.contains(fieldKey)) {
            // 分录字段变化时，保存变化行数据到缓存中
            saveChangedRowCache(changeData[0].getDataEntity());
        }

        // 横向表格中业务项目列的值变化时校验值
        DynamicObject bizItemGroup = this.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        // In a horizontal table, a change to a business item column is handled here and the method
        // returns before the switch. A Date value is not checked; any other non-empty value is
        // checked as a string by the item's column key.
        if (null != bizItemGroup && BizDataBillEntryHelper.isHorizontalTable(getView())) {
            Map<String, DynamicObject> bizItemMap =
                    BizDataBillEntryHelper.getHorizontalBizItemMap(
                            this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            if (bizItemMap.containsKey(fieldKey)) {
                ChangeData itemData = args.getChangeSet()[0];
                if (itemData.getNewValue() instanceof Date) {
                    return;
                }
                String newValue = (String) itemData.getNewValue();
                if (!SWCStringUtils.isEmpty(newValue)) {
                    BizDataBillEntryCheckingHelper.checkValue(getView(), itemData, newValue, fieldKey);
                }
                return;
            }
        }

        switch (fieldKey) {
            case "calperiod":

                // 如果是设置值，就不走弹窗，直接把isReSetVal这个字段设置为null

                IPageCache pageCache = this.getView().getService(IPageCache.class);

                // The No branch of changeperiodconfirm sets this flag just before it writes the
                // old period back. Seeing the flag here means this change is that restore, so the
                // flag is cleared and no second dialog opens.
                if (pageCache.get(KEY_IS_RESET_VAL) != null) {
                    pageCache.put(KEY_IS_RESET_VAL, null);
                    return;
                }

                DynamicObjectCollection entryEntities =
                        this.getModel().getEntryEntity("entryentity");
                // The old period id is stored as text, "0" when there was no old period, so the No
                // branch of changeperiodconfirm can set it back.
                DynamicObject oldPeriodObj = (DynamicObject) changeData[0].getOldValue();
                pageCache.put(
                        "oldPeriod", String.valueOf(oldPeriodObj == null ? 0 : oldPeriodObj.getLong("id")));
                // When entries exist, the confirm dialog decides what happens, and the countdown
                // is not recomputed here. With no entries, the change is accepted and the
                // countdown is refreshed at once.
                if (!CollectionUtils.isEmpty(entryEntities) && pageCache.get(KEY_IS_RESET_VAL) == null) {
                    // 已有分录时重新选择期间，需要弹窗提醒
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString(
                                            "修改薪资期间，将清空已添加的业务数据，是否继续？",
                                            "BizDataBillEdit_9",
                                            "swc-hpdi-formplugin",
                                            new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("changeperiodconfirm"));
                    break;
                }
                setCountDownVal();
                break;

            case "bizitem":
                // 业务项目字段监听个性化处理
                int rowIndex = changeData[0].getRowIndex();
                DynamicObject newBizItemObj = (DynamicObject) changeData[0].getNewValue();
                DynamicObject oldBizItemObj = (DynamicObject) changeData[0].getOldValue();
                // The data type of the newly chosen item drives field enablement and the default
                // currency. It is null when the item is cleared.
                Long dataTypeId =
                        SWCObjectUtils.isEmpty(newBizItemObj)
                                ? null
                                : newBizItemObj.getLong("datatype.id");

                // 如果更新的业务项目数据不一致，给出提示
                if (!SWCObjectUtils.isEmpty(oldBizItemObj)
                        && !SWCObjectUtils.equals(newBizItemObj, oldBizItemObj)) {
                    // 初始化参数大小，4 = newbizitem+oldbizitem+datatypeid+rowindex
                    Map<String, Object> customMap = new HashMap<>(4);
                    customMap.put("rowIndex", rowIndex);
                    customMap.put("datatypeid", dataTypeId);
                    if (!SWCObjectUtils.isEmpty(oldBizItemObj)) {
                        customMap.put("oldBizItemId", oldBizItemObj.getLong("id"));
                    }
                    if (!SWCObjectUtils.isEmpty(newBizItemObj)) {
                        customMap.put("bizitem.id", newBizItemObj.getLong("id"));
                    }
                    String customValue = JSON.toJSONString(customMap);
                    // 给出提示并确定操作-》触发事件 confirmCallBack
                    changeBizItemConfirm(customValue);
                } else {
                    // 若一致则保存缓存
                    saveChangedRowCache(changeData[0].getDataEntity());
                    // The item is kept, so the row's editable fields and its currency are set from
                    // the new data type.
                    BizDataBillEntryHelper.setEntryFieldEnable(getView());
                    // 设置币别
                    BizDataBillEntryHelper.setEntryCurrency(getView(), dataTypeId, rowIndex);
                }
                break;

            case "effectivedate":
                // 生效日期 校验合法性
                ChangeData effectiveDateChangeData = args.getChangeSet()[0];
                Date effectiveDate = (Date) effectiveDateChangeData.getNewValue();
                // A cleared date is not checked. Only a non-null effective date goes to
                // checkEffectiveDate.
                if (effectiveDate != null) {
                    BizDataBillEntryCheckingHelper.checkEffectiveDate(
                            getView(), effectiveDateChangeData, effectiveDate);
                }
                break;

            case "expirydate":
                // 失效日期 校验合法性
                ChangeData expiryDateChangeData = args.getChangeSet()[0];
                Date expiryDate = (Date) expiryDateChangeData.getNewValue();
                // Same rule for the expiry date: only a non-null value is checked.
                if (expiryDate != null) {
                    BizDataBillEntryCheckingHelper.checkExpiryDate(
                            getView(), expiryDateChangeData, expiryDate);
                }
                break;

            case "value":
                // 校验数据值合法性
                ChangeData valueData = args.getChangeSet()[0];
                String newValue = (String) valueData.getNewValue();
                // An empty value string is not checked. Any other value is checked with the field
                // key "value" against the row's item.
                if (!SWCStringUtils.isEmpty(newValue)) {
                    BizDataBillEntryCheckingHelper.checkValue(getView(), valueData, newValue, fieldKey);
                }
                break;
            case "currency":
                ChangeData currencyChangeData = args.getChangeSet()[0];
                DynamicObject currencyValue = (DynamicObject) currencyChangeData.getNewValue();
                // The precision check runs only when a currency is chosen, not when the currency
                // is cleared.
                if (!SWCObjectUtils.isEmpty(currencyValue)) {
                    BizDataBillEntryCheckingHelper.checkCurrencyPrecision(
                            getView(), currencyChangeData, currencyValue);
                }
                break;
            case "bizitemgroup":
                break;
        }
    }
    /**
     * 对应按钮点击前的状态校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case "save":
                // A bill with no rule version gets one from the current business data group before
                // the save runs, so the saved bill carries it.
                String ruleVersionStr = (String) this.getModel().getValue("bizdataruleversion");
                if (SWCStringUtils.isEmpty(ruleVersionStr)) {
                    ruleVersionStr = BizDataHelper.getRuleVersionByBizItemGroup(getView());
                    // 手动更新业务数据规则版本字段
                    this.getModel().setValue("bizdataruleversion", ruleVersionStr);
                }
                break;
            // The three submit keys share one check. With rows present, person becomes the key
            // field of the entry's dynamic type. With no rows, checkEntryData cancels the
            // operation and shows a notice.
            case "submit":
            case "submitandeffect":
            case "dosubmit":
                // 提交时校验分录数据
                DynamicObjectCollection entryEntity =
                        this.getModel().getEntryEntity("entryentity");
                if (entryEntity != null && entryEntity.size() > 0) {
                    EntryType entryType = (EntryType)
                        this.getModel()
                            .getDataEntity()
                            .getDynamicObjectCollection("entryentity")
                            .getDynamicObjectType();
                    entryType.setKeyField("person");
                } else {
                    checkEntryData(args);
                }
                break;
            case "dofail":
                beforeDoFail();
                break;
            case "docancel":
                beforeDoCancel();
                break;
            case "abandon":
                // Abandon checks are handled by BizDataHelper. Its confirm returns to this plugin
                // under abandon_confirm.
                BizDataHelper.abandonBeforeDo(this.getView());
                break;
            default:
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        QFilter qFilter = null;
        switch (fieldKey) {
            case "calperiod": // 期间
                // 根据业务组的期间类型 过滤期间
                DynamicObject bizItemGroup =
                        (DynamicObject) this.getModel().getValue("bizitemgroup");
                // The period type is read from the business data group. Without a group there is
                // no period type, and the F7 lists no period.
                DynamicObject calperiodType =
                        bizItemGroup == null ? null : bizItemGroup.getDynamicObject("calperiodtype");
                List<Long> idList = new ArrayList<>(10);
                if (!SWCObjectUtils.isEmpty(calperiodType)) {
                    // The period type's detail is read for its entryentity, and each entry row's
                    // id becomes an allowed period id. For a type whose entry ids are 11, 12 and
                    // 13, the F7 lists only those three.
                    SWCDataServiceHelper swcDataServiceHelper = HPDIDataServiceHelper.HSBS_CALPERIODTYPE_HELPER;
                    DynamicObject calperiodTypeDetail =
                            swcDataServiceHelper.queryOne(
                                    "id,entryentity", (Object) calperiodType.getPkValue());
                    DynamicObjectCollection entryEntities =
                            calperiodTypeDetail.getDynamicObjectCollection("entryentity");
                    entryEntities.forEach(obj -> idList.add(obj.getLong("id")));
                }
                qFilter = new QFilter("id", "in", idList);
                break;
            case "currency":
                // The currency filter is built by the entry helper from the event, so it can
                // depend on the row being edited.
                qFilter = BizDataBillEntryHelper.getCurrencyFilter(this.getView(), beforeF7SelectEvent);
                break;
            default:
                break;
        }
        ListShowParameter showParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // For fields other than calperiod and currency, qFilter stays null and is passed to
        // setFilter as it is.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 弹窗关闭回调事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "abandon_confirm":
                BizDataHelper.abandonCheckClose(this.getView(), messageBoxClosedEvent);
                break;
            case "delete_entry_confirm":
                // The result is compared by name. Cancel puts back the group cached under
                // cache_bizitemgroupid, setting resetvalue first, and then works out the prompt
                // and cycle fields again for the restored group.
                if ("Cancel".equals(messageBoxClosedEvent.getResult().name())) {
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    String oldID = pageCache.get(CACHE_BIZITEM_GROUP_ID);
                    if (oldID != null && !"".equals(oldID)) {
                        pageCache.put(RESET_VALUE, "1");
                        this.getView().getModel().setValue("bizitemgroup", Long.valueOf(oldID));
                        // Both views are hidden first, then shown again only when the restored
                        // group contains loop items.
                        setPromptView(false);
                        setCycleItemView(false);
                        Long bizItemGroupId = this.getModel().getDataEntity().getLong("bizitemgroup.id");
                        if (BizDataHelper.isContainLoopItem(bizItemGroupId)) {
                            setPromptView(true);
                            setCycleItemView(true);
                        }
                    }
                    // The cached previous group id is cleared whether or not it held a value.
                    pageCache.put(CACHE_BIZITEM_GROUP_ID, null);
                } else {
                    // deleteEntryConfirm checks for Yes itself; any other result restores
                    // old_bizitemgroup. The period is then cleared for every result except Cancel.
                    deleteEntryConfirm(messageBoxClosedEvent);
                    // 清空期间字段
                    this.getModel().setValue("calperiod", null);
                }
                break;
            case "changeperiodconfirm":
                // 用户选择的是Yes还是其他
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Yes removes all entry rows. When the bill came from a referenced bill,
                    // modify is invoked again so the form stays editable.
                    BizDataBillEntryHelper.deleteEntryData(getView());
                    String modelBillNo =
                            (String) this.getView().getFormShowParameter().getCustomParam("modelbillno");
                    if (!SWCStringUtils.isEmpty(modelBillNo)) {
                        // 引用单据下单时，重新进入修改状态
                        getView().invokeOperation("modify");
                    }
                } else {
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    // This is the same key as KEY_IS_RESET_VAL. The calperiod branch of
                    // propertyChanged sees it and skips the dialog when the old period is written
                    // back just below.
                    pageCache.put("isReSetVal", "1");
                    // 需要重新设置值
                    this.getModel().setValue("calperiod", pageCache.get("oldPeriod"));
                }
                break;
            case CHANGE_BIZITEM_CONFIRM:
                // 刷新分录
                getView().updateView("entryentity");
                // 获取缓存值
                Map<String, Object> customMap =
                        JSON.parseObject(messageBoxClosedEvent.getCustomVaule(), Map.class);
                Integer rowIndex = (Integer) customMap.computeIfAbsent("rowIndex", item -> Integer.class);
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                // Every model write below sits between beginInit and endInit, the same bracketing
                // that updateSummary uses when filling fields.
                model.beginInit();
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    Long bizItemId = (Long) customMap.get("bizitem.id");
                    // cacheBizItemMap is rebuilt from the group's item entries only when the
                    // chosen id is missing. Keys are item ids as strings, and when two entries
                    // share an id the first value is kept.
                    if (!cacheBizItemMap.containsKey(String.valueOf(bizItemId))) {
                        DynamicObjectCollection bizItemEntries =
                                this.getModel()
                                        .getDataEntity()
                                        .getDynamicObject("bizitemgroup")
                                        .getDynamicObjectCollection("entryentity");
                        // 以bizitem为key，重新初始化
                        cacheBizItemMap =
                                bizItemEntries.stream()
                                        .collect(
                                                Collectors.toMap(
                                                        entry -> entry.getString("bizitem.id"),
                                                        entry -> entry.getDynamicObject("bizitem"),
                                                        (k1, k2) -> k1));
                    }
                    DynamicObject bizItem = cacheBizItemMap.get(String.valueOf(bizItemId));
                    // MapUtils.getLong turns any Number into a Long, so datatypeid works whether
                    // fastjson parsed it as Integer or Long. It returns null when the key is
                    // absent.
                    Long dataTypeId = MapUtils.getLong(customMap, "datatypeid");
                    // 应用新值并清空该行已录入数据
                    int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(getView());
                    // The new item is set by id and by object, and every field entered for that
                    // item is cleared in the model at the row's overall index.
                    getModel().setValue("bizitem_id", bizItemId, rowIndex.intValue());
                    getModel().setValue("bizitem", bizItem, rowIndex.intValue());
                    getModel().setValue("value", null, rowIndex.intValue());
                    getModel().setValue("currency", null, rowIndex.intValue());
                    getModel().setValue("effectivedate", null, rowIndex.intValue());
                    getModel().setValue("expirydate", null, rowIndex.intValue());
                    getModel().setValue("remark", null, rowIndex.intValue());
                    getModel().setValue("relationdata", null, rowIndex.intValue());

                    // 当前页内的行
                    DynamicObject row =
                            (DynamicObject)
                                    getModel()
                                            .getEntryEntity("entryentity")
                                            .get(rowIndex - startRowIndex);
                    // 设置字段
                    row.set("bizitem_id", bizItemId);
                    row.set("bizitem", bizItem);
                    row.set("value", null);
                    row.set("currency", null);
                    row.set("effectivedate", null);
                    row.set("expirydate", null);
                    row.set("remark", null);
                    row.set("relationdata", null);
                    row.set("seq", rowIndex + 1);
                    // 币别根据项目数据类型设置，币别由系统填充时使用业务数据组的预设币别
                    if (null != dataTypeId && 1020 == dataTypeId.longValue()) {
                        boolean sysFillCurrency =
                                "2".equals(
                                        this.getModel().getDataEntity().getString("bizitemgroup.currencyfilltype"));
                        if (sysFillCurrency) {
                            DynamicObject currency =
                                    (DynamicObject)
                                            this.getModel()
                                                    .getDataEntity()
                                                    .getDynamicObject("bizitemgroup.sysfillcurrency");
                            row.set("currency", currency);
                            getModel().setValue("currency", currency, rowIndex.intValue());
                        }
                    }

                    // 应用值，保存缓存
                    saveChangedRowCache(row);
                } else {
                    // 选择否，即将业务项目重新恢复为以前的值
                    Long oldBizItemId = (Long) customMap.computeIfAbsent("oldBizItemId", item -> Long.class);
                    this.getModel().setValue("bizitem", oldBizItemId, rowIndex.intValue());
                }
                // 重新刷新界面
                model.endInit();
                getView().updateView("entryentity");
                BizDataBillEntryHelper.setEntryFieldEnable(getView());
                BizDataBillEntryHelper.setEntryFieldMustInput(getView());
                BizDataBillEntryHelper.setFieldsNotQuickAddNew(getView());
                break;
            default:
                break;
        }
        // Text alignment and match-rule must-input rules are applied again after every confirm
        // dialog, whatever its callback id.
        BizDataBillEntryHelper.setFieldsTextAlign(this.getView());
        // 设置匹配规则相关字段必录
        BizDataBillEntryHelper.setMatchRuleFieldsMustInput(getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String key = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        String billNo = (String) this.getView().getModel().getValue("billno");
        getModel().getEntryEntity("entryentity");
        String modelBillNo =
            (String) this.getView().getFormShowParameter().getCustomParam("modelbillno");
        OperationResult opResult = args.getOperationResult();

        switch (key) {
            case "save":
                // is_self_save comes from the operation option and is false when the variable is
                // missing. deleteEntryConfirm sets it to true for its own save.
                boolean isSelfSave =
                        Boolean.parseBoolean(
                                formOperate
                                        .getOption()
                                        .getVariableValue("is_self_save", String.valueOf(false)));
                afterSaveDo(args, formOperate);

                BizDataHelper.refreshEntryEntity(getModel());
                // The newentryoperation marker is dropped after every save attempt, successful or
                // not.
                this.getView().getPageCache().remove("newentryoperation");

                String billStatus =
                        this.getModel().getDataEntity().getString("billstatus");
                // 保存成功
                boolean saveSuccess = opResult != null && opResult.isSuccess();
                if (saveSuccess) {

                    getView().invokeOperation("refresh");

                    if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
                        this.getView().getParentView().sendFormAction(this.getView());
                    }
                    // 自保存不切换为查看状态
                    if (!isSelfSave
                            && !SWCStringUtils.isEmpty(modelBillNo)
                            && SWCStringUtils.equals(billStatus, "D")) {
                        changeViewStatus(args);
                        this.getPageCache()
                                .put("bizdatabill_operationstatus", "VIEW");
                    }

                    // 保存成功后，移除缓存中的分录数据
                    BizDataBillEntryHelper.removeEntryDataCache(
                            true, getModel().getDataEntity().getLong("id"), null);
                }

                // This refresh and the parent notification run whether or not the save succeeded.
                getView().invokeOperation("refresh");
                if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
                    this.getView().getParentView().sendFormAction(this.getView());
                }

                // 引用单据下单, 保存不成功则改回可编辑
                if (!SWCStringUtils.isEmpty(modelBillNo) && !saveSuccess) {
                    getView().invokeOperation("modify");
                }
                break;
            case "submit":
                afterSubmitDo(args);
                if (opResult != null && opResult.isSuccess()) {
                    // 提交成功后，移除缓存中的分录数据
                    BizDataBillEntryHelper.removeEntryDataCache(
                            true, getModel().getDataEntity().getLong("id"), null);
                }
                getView().invokeOperation("refresh");
                BizDataHelper.refreshEntryEntity(getModel());
                break;
            case "modify":
                changeEditBar(args);
                if (opResult != null && opResult.isSuccess()) {
                    // 清掉分页的行数和页码缓存，分页时重新取
                    IPageCache pageCache = this.getPageCache();
                    pageCache.put("pagerows", null);
                    pageCache.put("pageindex", null);
                }
                break;
            case "submitandeffect":
                afterSubmitAndEffect(args);
                if (opResult != null && opResult.isSuccess()) {
                    // 提交成功后，移除缓存中的分录数据
                    BizDataBillEntryHelper.removeEntryDataCache(
                            true, getModel().getDataEntity().getLong("id"), null);
                }
                BizDataHelper.refreshEntryEntity(getModel());
                getView().invokeOperation("refresh");
                break;
            case "showeditview":
                showEditView(args);
                break;
            case "dosubmit":
                // A failed direct submit goes back to modify so the form is editable again. A
                // successful one stops after the refresh.
                getView().invokeOperation("refresh");
                if (opResult != null && opResult.isSuccess()) {
                    break;
                }
                getView().invokeOperation("modify");
                break;
            case "unsubmit":
                afterUnSubmit(args);
                break;
            case "doabandon":
                BizDataHelper.afterDoAbandon(getView(), args);
                getView().invokeOperation("refresh");
                break;
            case "refreshcountdown":
                // Recomputes the countdown on request, using the same rules as a period change.
                setCountDownVal();
                break;
            case "refresh":
                // After a refresh, entry editability is applied again from the reloaded data.
                BizDataBillEntryHelper.setEntryFieldEnable(getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Action ids equal the flag form ids that beforeDoFail and beforeDoCancel put on their
        // close callbacks.
        switch (actionId) {
            case "hpdi_bizdatacancelflag":
                cancelFlag(event);
                break;
            case "hpdi_bizdatafailflag":
                failFlag(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
    }

    @Override
    public void pageRelease(EventObject evt) {
        super.pageRelease(evt);
        // 关闭页面时清除当前单据的分录缓存
        Object pkId =
                ((BillShowParameter) ((BillView) evt.getSource()).getFormShowParameter()).getPkId();
        logger.info("...BizDataBillEdit.pageRelease pkId is: {}", pkId);
        Long bizDataBillId = null;
        if (pkId instanceof Long) {
            bizDataBillId = (Long) pkId;
        } else if (pkId instanceof String) {
            bizDataBillId = Long.parseLong(pkId.toString());
        } else {
            return;
        }
        BizDataBillEntryHelper.removeEntryDataCache(true, bizDataBillId, null);
    }

    // 初始化业务项目数据
    private void initBizItemGroup() {
        // 初始化业务数据组，通过customparam传递前端form赋值
        Long groupId = (Long) this.getView().getFormShowParameter().getCustomParam("bizitemgroup");
        // The group and period are set only when their parameters are present, so an existing bill
        // keeps its stored values.
        if (!SWCObjectUtils.isEmpty(groupId)) {
            this.getModel().setValue("bizitemgroup", groupId);
        }
        // 初始化期间，通过customparam传递前端form赋值
        Long calperiodId = (Long) this.getView().getFormShowParameter().getCustomParam("calperiod");
        if (!SWCObjectUtils.isEmpty(calperiodId)) {
            this.getModel().setValue("calperiod", calperiodId);
        }

        // The org is filled only when no orgId parameter was passed and the bill has no org. It
        // starts from the request's current org. If the user lacks all-org permission and that org
        // is not in the permitted list, the first permitted org is used instead. An empty
        // permitted list keeps the current org.
        if (!this.getView().getFormShowParameter().getCustomParams().containsKey("orgId")
                && SWCObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObject("org"))) {
            Long orgId = RequestContext.get().getOrgId();
            HasPermOrgResult permOrgResult =
                    SWCPermissionServiceHelper.getPermOrgs(
                            "29",
                            "0NXW1VOPH+QV",
                            "hpdi_bizdatabill",
                            "47150e89000000ac");
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            if (!permOrgResult.hasAllOrgPerm()
                    && !CollectionUtils.isEmpty(hasPermOrgs)
                    && !hasPermOrgs.contains(orgId)) {
                // 当前组织没权限，取默认第一个有权限的组织
                orgId = permOrgResult.getHasPermOrgs().get(0);
            }
            this.getModel().setValue("org", orgId);
        }
    }

    // 冻结分录的人员编号、姓名列
    private void initGridConfig() {
        String entryId = this.getView().getEntityId();
        String formId = this.getView().getFormShowParameter().getFormId();
        GridConfigDAO gridConfigDAO = new GridConfigDAO();

        // Reads the saved column layout for entryentity. When none is saved, it falls back to the
        // form's own field layout.
        List<GridConfigurationRow> gridConfigByDB = gridConfigDAO.getGridConfig(formId, "entryentity");
        if (gridConfigByDB.isEmpty()) {
            gridConfigByDB =
                    GridConfigRenderUtils.getFieldApInfo(this.getView(), entryId, "entryentity");
        }
        boolean isSave = false;
        // personnumber and personname are frozen. The layout is written back only if at least one
        // of them was not frozen yet, so later binds find both frozen and save nothing.
        for (GridConfigurationRow configurationRow : gridConfigByDB) {
            if ("personnumber".equals(configurationRow.getFieldKey())
                    || "personname".equals(configurationRow.getFieldKey())) {
                if (!configurationRow.isFreeze()) {
                    configurationRow.setFreeze(true);
                    isSave = true;
                }
            }
        }
        if (isSave) {
            gridConfigDAO.saveGridConfig(formId, "entryentity", gridConfigByDB);
        }
    }

    // 显示单据编号、创建人、创建时间
    private void updateSummary() {
        IDataModel model = getModel();
        Object summaryBillNo = model.getValue("billno");
        DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
        Object summaryCreatetime = model.getValue("createtime");

        // billno is cast to String for the label, so it must be a String or null.
        model.beginInit();
        Label label = (Label) getControl(BILL_NO_LABEL);
        label.setText((String) summaryBillNo);

        // The creator name is filled only when a creator exists. The create time is set even when
        // it is null.
        if (summaryCreator != null) {
            model.setValue(SUMMARY_CREATOR, summaryCreator.getString("name"));
        }
        model.setValue(SUMMARY_CREATE_TIME, summaryCreatetime);

        model.endInit();
        this.getView().updateView(HEAD_PANEL_VIEW);
        this.getView().updateView(OVER_ALL_VIEW);
        // Marking the model unchanged means filling these display fields does not leave the bill
        // marked as edited.
        model.setDataChanged(false);
    }

    /**
     * 设置业务申请截止时间
     */
    private void setCountDownVal() {
        // Type 2 leaves the countdown as it is. For other types it is first set to "-", so a
        // missing group or period, a zero group id or an empty period number shows a dash instead
        // of an old value.
        String billType = this.getModel().getDataEntity().getString("billtype");
        if ("2".equals(billType)) {
            return;
        }
        this.getModel().setValue("countdown", "-");
        DynamicObject bizItemGroup = this.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        DynamicObject calPeriod = this.getModel().getDataEntity().getDynamicObject("calperiod");
        if (SWCObjectUtils.isEmpty(bizItemGroup) || SWCObjectUtils.isEmpty(calPeriod)) {
            return;
        }
        Long bizItemGroupId = bizItemGroup.getLong("id");
        String calperiodNumber = calPeriod.getString("number");
        if (bizItemGroupId == null
                || bizItemGroupId == 0L
                || SWCObjectUtils.isEmpty(calperiodNumber)) {
            return;
        }
        String countDownVal = getCountDownByPeriod(bizItemGroupId, calperiodNumber);
        this.getModel().setValue("countdown", countDownVal);
    }

    /**
     * 通过业务项目组和期间，获取距离业务申请截止时间的剩余时间
     *
     * @param bizItemGroupId
     * @param calperiodNumber
     * @return
     */
    private String getCountDownByPeriod(Long bizItemGroupId, String calperiodNumber) {
        // Only endtime from the pay node query is used. BizDataHelper turns the time between it
        // and now into the displayed text.
        String countDown;
        Map<String, Object> codResult = getCodResult(bizItemGroupId, calperiodNumber);
        logger.info(MessageFormat.format("result date is {0},{1}", codResult.get("starttime"), codResult.get("endtime")));
        Date endTime = (Date) codResult.get("endtime");
        Date nowDate = new Date();
        countDown = BizDataHelper.getCountDownByTime(endTime, nowDate);
        return countDown;
    }

    /**
     * 判断当前时间是否已经超过截止时间
     *
     * @param bizItemGroupId
     * @param calperiodNumber
     * @return
     */
    private boolean isOutTime(Long bizItemGroupId, String calperiodNumber) {
        // Returns true only when an end time exists and the current moment is after it. A missing
        // end time counts as not late.
        boolean result = false;
        Map<String, Object> codResult = getCodResult(bizItemGroupId, calperiodNumber);
        logger.info(MessageFormat.format("result date is {0},{1}", codResult.get("starttime"), codResult.get("endtime")));
        Date endTime = (Date) codResult.get("endtime");
        Date nowDate = new Date();
        if (!SWCObjectUtils.isEmpty(endTime)
                && (nowDate.after(endTime))) {
            result = true;
        }
        return result;
    }

    /**
     * The pay node query uses the group id, the period number and the group's creating org, not
     * the bill's own org.
     */
    private Map<String, Object> getCodResult(Long bizItemGroupId, String calperiodNumber) {

        // 获取业务数据组的创建组织
        Long orgId = this.getModel().getDataEntity().getLong("bizitemgroup.createorg.id");
        Map<String, Object> parameterMap = new HashMap<>(16);
        parameterMap.put("bizitemgroupid", bizItemGroupId);
        parameterMap.put("periodnumber", calperiodNumber);
        parameterMap.put("org", orgId);
        logger.info(MessageFormat.format("bizitemgroupid is {0} periodnumber is {1} org is {2}", bizItemGroupId, calperiodNumber, orgId));
        Map<String, Object> result = HPDIServiceUtils.queryPayNodeTime(parameterMap);
        logger.info(MessageFormat.format("result date is {0},{1}", result.get("starttime"), result.get("endtime")));
        return result;
    }

    // 初始化界面状态
    private void init() {

        // The save button is visible only for ADDNEW and EDIT. Later steps may show or hide it
        // again.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            this.getView().setVisible(true, "bar_save");
        } else {
            this.getView().setVisible(false, "bar_save");
        }

        // A non-empty modelbillno marks a person node, the only case where dosubmit is shown.
        String modelBillNo =
                (String) this.getView().getFormShowParameter().getCustomParam("modelbillno");
        boolean isPersonNode = false;
        if (StringUtils.isEmpty(modelBillNo)) {
            this.getView().setVisible(false, "dosubmit");
        } else {
            // 人员节点操作显示
            isPersonNode = true;
            this.getView().setVisible(true, "dosubmit");
        }

        // 非人员节点的编辑状态，显示保存、隐藏修改
        if (!isPersonNode && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(true, "bar_save");
            this.getView().setVisible(false, "modify");
        }

        // 主栏工具栏设置
        setMainBar(isPersonNode);
        // 分录按钮设置
        BizDataBillEntryHelper.showEntryCol(this.getView());

        // 根据是否为审批节点执行不同操作
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing CURNODE becomes the text "null", which does not start with AuditTask, so only
        // a real AuditTask node or the presence of sscId makes this an approval node.
        String curNode = String.valueOf(customParams.get("CURNODE"));
        logger.info(MessageFormat.format("========================customParams is {0}", JSON.toJSONString(customParams)));
        boolean isApproveNode =
                (StringUtils.isNotEmpty(curNode) && curNode.startsWith("AuditTask")) || customParams.containsKey("sscId");
        // On approval nodes the flag panel is hidden when the form is opened from the task pool
        // (showway hstc) and shown otherwise. The main and entry toolbars are shown in both cases.
        if (isApproveNode) {
            if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
                this.getView().setVisible(false, "flagpanel");
            } else {
                this.getView().setVisible(true, "flagpanel");
            }
            this.getView().setVisible(true, "toolbarap");
            // 分录工具栏显示
            this.getView().setVisible(true, ENTRY_PANEL);
        } else {
            // 不是审批节点则隐藏标记面板
            this.getView().setVisible(false, "flagpanel");
        }
        // 设置分录字段显示
        BizDataBillEntryHelper.setEntryFieldDisplay(this.getView(), isApproveNode);
        // 分录自定义样式
        setUserDefinedColor();
        setBillStatusColor();
        // 设置单据类型label
        setBillTypeLabel();
        // 设置普通提示
        setPromptView(false);
        // 设置循环项目相关字段显示
        setCycleItemViewByGroupId();
        // 设置期间字段状态
        setCalPeriodStatus();
        // 业务数据录入倒计时
        setCountDownVal();

        // 设置分录字段不可编辑控制
        setEntryDisable();
    }

    private void setCalPeriodStatus() {
        this.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        this.getView().setEnable(true, "calperiod");

        // Type 2 hides the period, handle type and field group panel, and returns before calperiod
        // is made required. All other types show them and require the period.
        String billType = this.getModel().getDataEntity().getString("billtype");
        if ("2".equals(billType)) {
            this.getView().setVisible(false, "calperiod");
            this.getView().setVisible(false, "handletype");
            this.getView().setVisible(false, "fieldgrouppanelap");
            return;
        } else {
            this.getView().setVisible(true, "calperiod");
            this.getView().setVisible(true, "handletype");
            this.getView().setVisible(true, "fieldgrouppanelap");
        }

        FieldEdit fieldEdit = (FieldEdit) getControl("calperiod");
        fieldEdit.setMustInput(true);
    }

    private void setPromptView(Boolean flag) {
        // The hint area shows the prompt for groups with loop items.
        getView().setVisible(flag, "iconandhintapflex");
    }

    /**
     * 设置和是否循环业务项有关的字段
     *
     * @param flag 操作标记
     */
    private void setCycleItemView(Boolean flag) {

        // The cycle flag, the relation data column and its two buttons are shown or hidden
        // together. When hidden, relationdata is also recorded through the helper as a hidden
        // entry field.
        getView().setVisible(flag, "iscycle");
        getView().setVisible(flag, "relationdata");
        getView().setVisible(flag, "viewrelationdata");
        getView().setVisible(flag, "refreshrelationdata");
        if (!flag) {
            BizDataBillEntryHelper.setCustomParamHideenEntryField(
                    this.getView(), "relationdata");
        }
        DynamicObject billObj = getModel().getDataEntity();
        // Whatever the flag, the refresh-relation button stays visible only while the bill's
        // datastatus equals BizDataStatusEnum.NOT_PRESENT's code.
        if (!BizDataStatusEnum.NOT_PRESENT
                .getCode()
                .equals(billObj.getString("datastatus"))) {
            getView().setVisible(false, "refreshrelationdata");
        }
    }

    /**
     * 当前业务数据组包含循环业务项目时，显示相关字段和提示语
     */
    private void setCycleItemViewByGroupId() {
        // Everything is hidden first. The cycle fields and prompt are shown only for a saved group
        // with loop items, and never for type 2.
        setCycleItemView(false);
        Long bizItemGroupId = getModel().getDataEntity().getLong("bizitemgroup.id");
        String billType = this.getModel().getDataEntity().getString("billtype");
        if (bizItemGroupId != null
                && bizItemGroupId != 0L
                && BizDataHelper.isContainLoopItem(bizItemGroupId)
            // 修改数据记录时不显示
            && !"2".equals(billType)) {
            setCycleItemView(true);
            setPromptView(true);
        }
    }

    /**
     * 设置各种状态下，主界面显示的toolbar
     *
     * @param isPersonNode 是否为人员节点（存在引用单据）
     */
    private void setMainBar(boolean isPersonNode) {
        // 从待处理任务打开时，强制进入修改状态
        if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
            // Under the same conditions as preOpenForm, edit is recorded before modify is invoked.
            // The status D branch below then finds a recorded status and does not force view.
            if ((boolean) this.getView().getFormShowParameter().getCustomParam("ifProcessing")) {
                if (this.getView().getFormShowParameter().getCustomParam("pooltype-mytask") != null) {
                    this.getPageCache()
                            .put("bizdatabill_operationstatus", "edit");
                    this.getView().invokeOperation("modify");
                }
            }
        }

        String billStatus = this.getModel().getDataEntity().getString("billstatus");

        // Each status code has its own button set. A status not listed here keeps the visibility
        // set by init.
        if ("A".equals(billStatus)) {
            // 暂存状态，显示修改和废弃
            this.getView().setVisible(false, "unsubmit", "viewflow");
            this.getView().setVisible(true, "modify", "doabandon");
        } else if ("G".equals(billStatus)) {
            this.getView().setVisible(false, "unsubmit");
        } else if ("B".equals(billStatus)) {
            this.getView().setVisible(false, "bar_save",
                    "modify", "bar_submit", "submitandeffect", "doabandon");
        } else if (isPersonNode && "D".equals(billStatus)) {
            // 人员节点审批中的单据，首次打开时切换为查看状态
            this.getView().setVisible(false, "bar_submit", "submitandeffect", "unsubmit", "doabandon");
            // Only the first pass with no recorded status forces VIEW on an EDIT form. After that
            // the cached value, VIEW or edit, stops the switch, so a later modify is not undone on
            // rebind.
            String status = this.getPageCache().get("bizdatabill_operationstatus");
            if (status == null) {
                if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                    this.getView().setStatus(OperationStatus.VIEW);
                }
            }
            if (status == null) {
                this.getPageCache().put("bizdatabill_operationstatus", "VIEW");
            }
        } else if ("E".equals(billStatus)
                || "C".equals(billStatus)
                || "D".equals(billStatus)) {

            this.getView().setVisible(false, "bar_save", "modify", "bar_submit",
                    "submitandeffect", "unsubmit", "doabandon");
        } else if ("F".equals(billStatus)) {
            this.getView().setVisible(false, "bar_save", "modify", "bar_submit",
                    "submitandeffect", "unsubmit", "viewflow", "doabandon");
        }
    }

    private void beforeDoFail() {
        int[] selectRows =
                BizDataHelper.getEntryIndexArrByEntryName(this.getView(), "entryentity");
        // At least one entry row must be selected. Without one, an error notice is shown and the
        // fail-flag dialog does not open.
        if (selectRows.length < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务数据”。",
                    "BizDataBillEdit_4", "swc-hpdi-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_bizdatafailflag");
        // The fail-flag form opens as a modal and returns through closedCallBack under its own
        // form id.
        SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
        parameter.setCloseCallBack(
                new CloseCallBack(this, "hpdi_bizdatafailflag"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void beforeDoCancel() {
        int[] selectRows =
                BizDataHelper.getEntryIndexArrByEntryName(this.getView(), "entryentity");
        // Same selection rule as beforeDoFail, for the cancel-flag dialog.
        if (selectRows.length < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务数据”。",
                    "BizDataBillEdit_4", "swc-hpdi-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_bizdatacancelflag");
        SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
        parameter.setCloseCallBack(
                new CloseCallBack(
                        this, "hpdi_bizdatacancelflag"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void checkEntryData(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryColl =
                this.getModel().getEntryEntity("entryentity");
        // Called only when the entry is null or empty. It shows a notice and cancels the submit.
        if (CollectionUtils.isEmpty(entryColl)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先添加业务数据再提交。",
                    "BizDataBillEdit_1", "swc-hpdi-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private void afterSaveDo(AfterDoOperationEventArgs args, FormOperate formOperate) {
        // A failed save changes nothing here.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        boolean isSelfSave =
                Boolean.parseBoolean(
                        formOperate
                                .getOption()
                                .getVariableValue("is_self_save", String.valueOf(false)));
        OperationResult operationResult = args.getOperationResult();
        // A self save hides the operation message and keeps the current status and toolbar.
        if (isSelfSave) {
            operationResult.setShowMessage(false);
            return;
        }

        String doSubmit = formOperate.getOption().getVariableValue("dosubmit", "");
        // A non-empty dosubmit option marks a save made as part of a submit, so a submit success
        // notice is shown.
        if (StringUtils.isNotEmpty(doSubmit)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                    "BizDataBillEdit_3", "swc-hpdi-formplugin", new Object[0]));
        }
        changeViewStatus(args);
    }

    private void afterSubmitDo(AfterDoOperationEventArgs args) {
        // A failed submit changes nothing. A successful one swaps the editing buttons for unsubmit
        // and viewflow and refreshes.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }

        this.getView().setVisible(false,
                "bar_save", "modify", "bar_submit", "submitandeffect", "doabandon");
        this.getView().setVisible(true, "unsubmit", "viewflow");
        this.getView().invokeOperation("refresh");
    }

    private void changeEditBar(AfterDoOperationEventArgs args) {
        // After a successful modify the form becomes editable. Modify, abandon, unsubmit and
        // viewflow are hidden and save is shown.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        this.getView().setVisible(false, "modify", "doabandon", "unsubmit", "viewflow");
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(true, "bar_save");

        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // A bill in status G also shows viewflow and keeps abandon hidden.
        if ("G".equals(billStatus)) {
            this.getView().setVisible(true, "viewflow");
            this.getView().setVisible(false, "doabandon");
        }

        String modelBillNo =
                (String) this.getView().getFormShowParameter().getCustomParam("modelbillno");
        // For a referenced bill, recording edit in the page cache stops setMainBar from forcing
        // view on the next bind.
        if (!StringUtils.isEmpty(modelBillNo)) {
            this.getView().setVisible(true, "viewflow");
            ((BillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            // 记录当前为修改状态
            this.getPageCache()
                    .put("bizdatabill_operationstatus", "edit");
        }
        BizDataBillEntryHelper.setEntryFieldEnable(getView());
    }

    private void changeViewStatus(AfterDoOperationEventArgs args) {
        // The form status changes to VIEW only on success, but the toolbar switch below runs in
        // every case.
        if (args.getOperationResult().isSuccess()) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
        this.getView().setVisible(false, "bar_save");
        this.getView().setVisible(true, "modify");

        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Only a bill in status A (temporary save) offers abandon after switching to view.
        if ("A".equals(billStatus)) {
            this.getView().setVisible(true, "doabandon");
        }
    }

    private void afterSubmitAndEffect(AfterDoOperationEventArgs args) {
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        operationResult.setShowMessage(false);
        // The status C is written locally, and the dirty flag is cleared just below so this write
        // does not leave the bill marked as changed.
        this.getModel().setValue("billstatus", "C");
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("is_self_save", "true");

        this.getView().getModel().setDataChanged(false);
        // Editing and submit actions, and the refresh-relation button, are hidden after a
        // successful submit-and-effect.
        this.getView().setVisible(false, "bar_save", "modify", "bar_submit",
                "submitandeffect", "doabandon", "refreshrelationdata");
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "BizDataBillEdit_0", "swc-hpdi-formplugin", new Object[0]));
    }

    private void showEditView(AfterDoOperationEventArgs args) {
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        // 引用单据不改状态
        String modelBillNo =
                (String) this.getView().getFormShowParameter().getCustomParam("modelbillno");
        // A referenced bill keeps its current status. Its edit state is handled by modify and
        // changeEditBar.
        if (!StringUtils.isEmpty(modelBillNo)) {
            return;
        }
        changeEditBar(args);
        this.getView().setVisible(true, "bar_save", "doabandon");
        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    private void afterUnSubmit(AfterDoOperationEventArgs args) {
        if (!args.getOperationResult().isSuccess()) {
            return;
        }

        // A successful unsubmit shows the editing and submit actions again and goes back to view
        // status.
        this.getView().setVisible(false, "unsubmit", "viewflow");
        this.getView()
                .setVisible(
                        true, "modify", "bar_submit", "submitandeffect", "doabandon");
        this.getView().setStatus(OperationStatus.VIEW);
    }

    private void cancelFlag(ClosedCallBackEvent event) {
        String returnData = (String) event.getReturnData();
        // A null return means the dialog was closed without confirming, so nothing changes.
        if (null == returnData) {
            return;
        }
        DynamicObjectCollection bizDataBillEntry =
                getModel().getEntryEntity("entryentity");

        int[] selectRows =
                BizDataHelper.getEntryIndexArrByEntryName(this.getView(), "entryentity");

        List<Long> entryIds = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            // selectRows index the current entry list, but the model is written at seq minus one.
            // seq is one-based, so seq 7 writes model row 6.
            DynamicObject bizDataDy = (DynamicObject) bizDataBillEntry.get(row);
            String bizDataStatus =
                    bizDataDy.getString("bizdatastatus");

            int rowIndex = bizDataDy.getInt("seq") - 1;

            // Rows whose bizdatastatus is "1" are skipped. The other rows have their approval text
            // and errors cleared and dataapprovestatus set to "2".
            if (!"1".equals(bizDataStatus)) {
                getModel().setValue("approvedesc", "", rowIndex);
                getModel().setValue("errormsg", "", rowIndex);
                getModel().setValue("dataapprovestatus", "2", rowIndex);
                getModel().setValue("submiterror", null, rowIndex);
                entryIds.add(bizDataDy.getLong("id"));
            }
        }

        setUserDefinedColor();

        // Only the rows changed above are saved, and an empty list saves nothing.
        this.cancelFlagUpdateEntry(entryIds);
    }

    private void failFlag(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null or empty map from the dialog changes nothing.
        if (null == returnData || returnData.isEmpty()) {
            return;
        }
        DynamicObjectCollection bizDataBillEntry =
                getModel().getEntryEntity("entryentity");

        int[] selectRows =
                BizDataHelper.getEntryIndexArrByEntryName(this.getView(), "entryentity");

        List<Long> entryIds = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            DynamicObject bizDataDy = (DynamicObject) bizDataBillEntry.get(row);
            String bizDataStatus =
                    bizDataDy.getString("bizdatastatus");
            int rowIndex = bizDataDy.getInt("seq") - 1;

            // The same "1" status rule as cancelFlag. The kept rows get the dialog's approvedesc
            // and dataapprovestatus "1".
            if (!"1".equals(bizDataStatus)) {
                getModel()
                        .setValue(
                                "approvedesc",
                                returnData.get("approvedesc"),
                                rowIndex);
                getModel()
                        .setValue("dataapprovestatus", "1", rowIndex);
                entryIds.add(bizDataDy.getLong("id"));
            }
        }

        setUserDefinedColor();
        this.failFlagUpdateEntry(
                entryIds, String.valueOf(returnData.get("approvedesc")));
    }

    /** 设置分录校验相关列的字体颜色 */
    private void setUserDefinedColor() {
        DynamicObjectCollection bizDataBillEntry =
                getModel().getEntryEntity("entryentity");

        // count is the row's position in the list returned by getEntryEntity, which is the index
        // that setGridStyle uses.
        int count = 0;
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        for (DynamicObject bizDataDy : bizDataBillEntry) {
            // Every row's approval status, error and submit-error cells are drawn in colour
            // #FD6C6A.
            SWCGridUtils.setGridStyle(clientService, "entryentity", count,
                    "dataapprovestatus", "#FD6C6A");
            SWCGridUtils.setGridStyle(clientService, "entryentity", count,
                    "errormsg", "#FD6C6A");
            SWCGridUtils.setGridStyle(clientService, "entryentity", count,
                    "submiterror", "#FD6C6A");

            String bizDataStatus =
                    bizDataDy.getString("bizdatastatus");
            // The bizdatastatus cell is coloured only when its value is "2".
            if ("2".equals(bizDataStatus)) {
                SWCGridUtils.setGridStyle(
                        clientService, "entryentity", count, "bizdatastatus", "#FD6C6A");
            }
            count++;
        }
    }

    private void setBillStatusColor() {
        // Every status label is hidden first, so at most one is visible afterwards.
        Iterator<String> iterator = BILL_STATUS_COLOR_MAP.keySet().iterator();
        while (iterator.hasNext()) {
            this.getView().setVisible(false, BILL_STATUS_COLOR_MAP.get(iterator.next()));
        }

        // New bills show no status label. Otherwise the label mapped to the status is shown, so
        // status C shows labelapprovepass.
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
            String billStatus =
                    this.getModel().getDataEntity().getString("billstatus");
            if (!SWCStringUtils.isEmpty(billStatus)) {
                this.getView().setVisible(true, BILL_STATUS_COLOR_MAP.get(billStatus));
            }
        }
    }

    private void deleteEntryConfirm(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes removes all entry rows, clears the three count fields and sets the rule version for
        // the group that is now chosen.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            this.getModel().setValue("personcount", null);
            this.getModel().setValue("bizitemcount", null);
            this.getModel().setValue("bizdatacount", null);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("is_self_save", "true");
            BizDataHelper.setRuleVersionCaseSaveBizItemGroup(getView());
            // Without a group, the stored bill is changed directly and delGroup is set. With a
            // group, the self save makes afterSaveDo hide the message and skip the switch to view.
            if (this.getModel().getDataEntity().getDynamicObject("bizitemgroup") == null) {
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                pageCache.put("delGroup", "1");
                this.updateBillObjCaseNullBizItemGroup();
            } else {
                this.getView().invokeOperation("save", operateOption);
            }
            this.getView().invokeOperation("refresh");
        } else {
            // 恢复原来已选的业务数据组
            Long oldBizItemGroupId =
                    Long.parseLong(this.getView().getPageCache().get("old_bizitemgroup"));
            IDataModel dataModel = this.getModel();
            dataModel.beginInit();
            this.getModel().setValue("bizitemgroup", oldBizItemGroupId);
            this.getView().updateView("bizitemgroup");
            dataModel.endInit();
        }
    }

    // 业务数据组为空时，查询对应单据并清空业务数据组及相关字段
    private void updateBillObjCaseNullBizItemGroup() {
        // The stored bill is found by billno. If it is found, its group, entries, counts, rule
        // version and period are set to null and written with updateOne. If no bill matches,
        // nothing is written.
        String billNo = (String) this.getModel().getValue("billno");
        DynamicObject billObj =
                HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(
                        "bizitemgroup,entryentity,personcount,bizitemcount,bizdatacount,bizdataruleversion,calperiod",
                        new QFilter[] {new QFilter("billno", "=", billNo)});
        if (null != billObj) {
            billObj.set("bizitemgroup", null);
            billObj.set("entryentity", null);
            billObj.set("personcount", null);
            billObj.set("bizitemcount", null);
            billObj.set("bizdatacount", null);
            billObj.set("bizdataruleversion", null);
            billObj.set("calperiod", null);

            HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.updateOne(billObj);
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            pageCache.put("delGroup", "1");
        }
    }

    private void setBillTypeLabel() {
        Label billTypeLabel = this.getView().getControl(KEY_BILL_TYPE_LABEL);
        Object billTypeObj = this.getModel().getValue("billtype");
        if (null != billTypeObj) {
            String billType = (String) billTypeObj;
            // Type "1" and type "2" each get their enum description. Any other value leaves the
            // label text as it is.
            if (SWCStringUtils.equals(billType, "1")) {
                billTypeLabel.setText(BillTypeEnum.ADDING_SERVICE_DATA.getDesc());
            } else if (SWCStringUtils.equals(
                    billType, "2")) {
                billTypeLabel.setText(BillTypeEnum.UPDATE_EXPIRY_DATE.getDesc());
                // 更新失效日期单据：记录原业务数据编码
                DynamicObjectCollection entity =
                        this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                // For type "2", each entry's current bizdatacode is copied into
                // originalbizdatacode.
                entity.forEach(data -> {
                    data.set("originalbizdatacode", data.getString("bizdatacode"));
                });
            }
        }
    }

    // 设置分录字段不可编辑控制
    protected void setEntryDisable() {
        // Locks the entry fields listed in
        // BizDataConstants.DEFAULT_DISABLE_BIZDATABILL_ENTRY_FIELDS. Because the method is
        // protected, a subclass can override it to lock a different set.
        getView().setEnable(false, BizDataConstants.DEFAULT_DISABLE_BIZDATABILL_ENTRY_FIELDS);
    }

    private void changeBizItemConfirm(String customValue) {
        String message = ResManager.loadKDString("重新选择业务项目将清空该行已录入数据，是否继续？",
            "BizDataBillEdit_19", "swc-hpdi-formplugin", new Object[0]);
        // The JSON custom value goes through the dialog unchanged and comes back in
        // confirmCallBack under CHANGE_BIZITEM_CONFIRM.
        this.getView()
                .showConfirm(
                        null,
                        message,
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(BizDataBillEdit.CHANGE_BIZITEM_CONFIRM, this),
                        new HashMap<>(0),
                        customValue);
    }

    private void failFlagUpdateEntry(List<Long> entryIds, String approveDesc) {
        // Reads the entry rows from storage by id and applies the same fail values shown on
        // screen, so what is saved matches the view.
        DynamicObject[] objects = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(entryIds.toArray());
        for (DynamicObject object : objects) {
            object.set("approvedesc", approveDesc);
            object.set("dataapprovestatus", "1");
        }
        this.executeOp("save", objects);
    }

    private void cancelFlagUpdateEntry(List<Long> entryIds) {
        // Same pattern as failFlagUpdateEntry, with the cancel values.
        DynamicObject[] objects = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(entryIds.toArray());
        for (DynamicObject object : objects) {
            object.set("approvedesc", "");
            object.set("errormsg", "");
            object.set("dataapprovestatus", "2");
            object.set("submiterror", null);
        }
        this.executeOp("save", objects);
    }

    private void executeOp(String opName, DynamicObject[] dys) {
        // With no rows there is no operation and no refresh.
        if (null == dys || 0 == dys.length) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The operation runs locally with an empty option. Only a failed result is shown to the
        // user, and a refresh follows in both cases.
        OperationResult result = opImpl.localInvokeOperation(opName, dys, operateOption);
        if (result != null && !result.isSuccess()) {
            this.getView().showOperationResult(result);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 缓存变化行数据（BillID + EntryID， dynObj）
     *
     * @param changedDy 变化的分录行
     */
    private void saveChangedRowCache(DynamicObject changedDy) {

        // Each bill has its own cache region, named from its primary key with Locale.ROOT so the
        // name does not depend on the locale. Example: bill pk 123 and row id 456 with seq 3 use
        // region hpdi_bizdatabill_entry_changed_123. The id set gains 456, the map gets "456" to
        // 3, and key "456" holds the serialized row.
        ISWCAppCache appCache =
                SWCAppCache.get(
                        String.format(
                                Locale.ROOT,
                                "hpdi_bizdatabill_entry_changed_%s",
                                getModel().getDataEntity().getPkValue()));
        Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
        Map<String, Integer> changedEntryMap = appCache.get("changed_entry_map", HashMap.class);

        Long entryId = changedDy.getLong("id");

        // A row with id 0 has no id yet and is not cached.
        if (entryId == 0) {
            return;
        }

        if (null == changedEntryIds) {
            changedEntryIds = new HashSet<>(16);
        }
        if (null == changedEntryMap) {
            changedEntryMap = new HashMap<>(16);
        }
        // The id set is written back only when the id is new. The seq map is written on every
        // call, because a row's seq can change.
        if (changedEntryIds.add(entryId)) {
            appCache.put("changed_entry_id_collection", changedEntryIds);
        }
        changedEntryMap.put(String.valueOf(entryId), changedDy.getInt("seq"));
        appCache.put("changed_entry_map", changedEntryMap);

        // Each call replaces the stored Base64 copy of the row, so the cache holds the latest
        // state of each changed row.
        appCache.put(String.valueOf(entryId), SerializationUtils.serializeToBase64(changedDy));
    }

    /**
     * 多范围参看字段赋初始值
     */
    private void initMulBizItem() {
        MulBasedataDynamicObjectCollection bizItems = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("mulbizitem");
        // Existing values are kept. Only an empty field is filled from the mulBizItemIds page
        // parameter, and an empty parameter changes nothing.
        if (!CollectionUtils.isEmpty(bizItems)) {
            return;
        }
        // 使用页面参数传入的业务项目ID
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> mulBizItemIds = (List<Long>) customParams.get("mulBizItemIds");
        if (CollectionUtils.isEmpty(mulBizItemIds)) {
            return;
        }
        getModel().setValue("mulbizitem", mulBizItemIds.toArray());
    }

}
