/*
 * Adds a pay-node countdown column and list behaviour to the report bill list. Before each page of
 * rows is formatted, beforePackageData builds one query parameter map per qualifying billtype "1"
 * row and queries all their pay node times in a single batch call. It caches row id to countdown
 * text in the page cache, and packageData reads that cache cell by cell to reformat the countdown
 * column. Operation hooks route abandon, status refresh, submit-and-effect and the new-bill and
 * expiry-date keys to helpers or to a modal chooser, whose close callback opens a bill tab. Filter
 * hooks seed default filter values from the opener's "condition" parameter and add permission,
 * creator and organization filters.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataTransSalaryStatusHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.formplugin.web.HPDIResMgrFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 提报管理页面实现
 *
 */
public class BizDataBillList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(BizDataBillList.class);

    /**
     * 页面缓存中倒计时map（id,倒计时值）的键
     */
    private static final String PAGE_CACHE_KEY = "countDownMap";

    /**
     * Runs before a page of rows is formatted and rebuilds the cache that packageData reads. It
     * returns early with the cache left empty when no row qualifies or the data is null.
     */
    @Override
    public void beforePackageData(final BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        // 页面数据被清除，先清除缓存
        final SWCPageCache hpdiPageCache = new SWCPageCache(this.getView());
        // Removed first so that an empty parameter list or a failed query leaves no countdowns
        // from an earlier page for packageData to show.
        hpdiPageCache.remove(PAGE_CACHE_KEY);
        // 查询倒计时数据
        List<Map<String, Object>> params = getParamsOfQueryPayNodeTimes(dataEvent);
        if (SWCListUtils.isEmpty(params)) {
            return;
        }
        // A single batch call covers every qualifying row of the page; the result map is read
        // through its success, message and data keys.
        final Map<String, Object> result = HPDIServiceUtils.queryPayNodeTimes(params);
        boolean isSuccess = ((boolean) result.get("success"));
        if (!isSuccess) {
            // A failed query is only logged; the cache stays empty, so the countdown column keeps
            // its unformatted value.
            logger.error(MessageFormat.format("BizDataBillList-PayNodeHelper.queryPayNodeTimeBatch() exception:{0}",
                result.get("message")));
        } else {
            Object dataObj = result.get("data");
            if (dataObj == null) {
                return;
            }
            // 返回结果id+倒计时值。倒计时map:id,倒计时值
            final Map<String, String> idAndCountDownMap = new HashMap<>(16);
            JSONArray data = (JSONArray) result.get("data");
            // 查询返回的数据和形成接口入参保持顺序一致
            for (int j = 0; j < data.size(); j++) {
                String returnedId = (String) data.getJSONObject(j).get("id");
                Date endTime = (Date) data.getJSONObject(j).get("endtime");
                Date startTime = (Date) data.getJSONObject(j).get("starttime");
                logger.info(MessageFormat.format("BizDataBillList-result:startTime"
                        + " is {0}, endTime is {1}", startTime, endTime));
                Date nowDate = new Date();
                // The text is computed against the moment of this loop, so displayed countdowns
                // stay fixed until the next page load.
                String countDownByTime = BizDataHelper.getCountDownByTime(endTime, nowDate);
                // A row with empty countdown text gets no map entry, and packageData then leaves
                // its cell unchanged.
                if (SWCStringUtils.isEmpty(countDownByTime)) {
                    continue;
                }
                // Keys are the id strings as returned, while packageData looks them up with
                // String.valueOf of the row's long id, so a returned id must be the decimal form
                // of the id sent, e.g. 1001 sent and "1001" returned.
                idAndCountDownMap.put(returnedId, countDownByTime);
            }
            hpdiPageCache.put(PAGE_CACHE_KEY, idAndCountDownMap);
        }
    }

    /**
     * Called once per cell. Only the countdown column of rows whose billtype is "1" is changed,
     * and its display value is replaced by the cached text.
     */
    @Override
    public void packageData(final PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        // 表头
        final String fieldKey = ((ColumnDesc) packageDataEvent.getSource()).getFieldKey();
        DynamicObject rowData = packageDataEvent.getRowData();
        String billType = rowData.getString("billtype");
        // 导入交接才处理信息
        if (("countdown".equals(fieldKey)) && SWCStringUtils.equals(billType, "1")) {
            long id = rowData.getLong("id");
            // 查询缓存的发薪时间和倒计时值
            final SWCPageCache hpdiPageCache = new SWCPageCache(this.getView());
            // 倒计时map:id,倒计时值
            final Map<String, String> idAndCountDownMap = (Map<String, String>) hpdiPageCache.get(PAGE_CACHE_KEY,
                Map.class);
            // 没有查询到发薪时间
            if ((idAndCountDownMap == null) || idAndCountDownMap.isEmpty()) {
                return;
            }
            // 更新格式化值
            String countDownByTime = idAndCountDownMap.get(String.valueOf(id));
            if (SWCStringUtils.isEmpty(countDownByTime)) {
                return;
            }
            packageDataEvent.setFormatValue(countDownByTime);
        }
    }

    /** 非新增状态打开单据时改为查看状态 */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        // 获取页面参数信息
        BillShowParameter billShowParameter = (BillShowParameter) event.getParameter();
        // 如果不是新增状态，修改为查看状态
        if (!billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Intercepts list operations before they run. Abandon only gets its checks from the helper,
     * while refreshstatus is fully handled here and then cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "abandon":
                BizDataHelper.abandonBeforeDo(this.getView());
                break;
            case "refreshstatus":
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                // 未选中数据行，不处理
                if (selectedRows.isEmpty()) {
                    break;
                }
                // Primary key values are cast to Long, so the list's primary keys are expected to
                // be Long values.
                final List<Long> bizDataBillIds = selectedRows.stream()
                    .map(row -> ((Long) row.getPrimaryKeyValue()))
                    .collect(Collectors.toList());
                // Status is recalculated before the refresh below so that the reloaded rows
                // already show the new status.
                BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(bizDataBillIds);
                getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(HPDIResMgrFormPlugin.getMsgOfRefreshTransStatusSuccess());
                // Cancelled because the work is already done here and the platform operation
                // should not run as well.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Dispatches on the completed operation's key; keys not listed here do nothing after the
        // operation.
        switch (key) {
            case "doabandon":
                // 提报作废回调
                BizDataHelper.afterDoAbandon(getView(), args);
                // Refreshed after the abandon callback so the list reflects the abandoned bills.
                getView().invokeOperation("refresh");
                break;
            // 提报并生效
            case "submitandeffect":
                afterSubmitAndEffect(args);
                break;
            // 更新失效日期
            case "donothing_updateexpirydate":
                // Type 2 opens the chooser with billtype "2", while donothing_newbill passes type
                // 1 and so billtype "1".
                openBizDataBillChoice(2);
                break;
            case "olddata":
                BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData();
                break;
            case "donothing_newbill":
                openBizDataBillChoice(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the abandon confirmation box is handled; its result is passed to the helper that
        // finishes the abandon check.
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "abandon_confirm":
                BizDataHelper.abandonCheckClose(this.getView(), messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Seeds common filter defaults from the "condition" map passed by the opening form. Nothing
     * changes when that map is absent or empty.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        args.getFilterContainerInitEvent().getFastFilterColumns();
        Map<String, Object> customParam = (Map) getView().getFormShowParameter().getCustomParam("condition");
        if ((customParam != null) && (customParam.size() > 0)) {
            Object statusTrackFlag = customParam.get("isStatusTrackFlag");
            List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            if (commonFilterColumnList != null) {
                boolean fromBizDataBillCard = false;
                CommonFilterColumn orgFilterColumn = null;
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                    String fieldName = commFilter.getFieldName();
                    // When isStatusTrackFlag equals its own name, the date range goes to
                    // auditdate; otherwise it goes to createtime. The range is a list read as
                    // start and end, e.g. [start, end] becomes the filter's two default values.
                    if ((statusTrackFlag != null) && SWCStringUtils.isNotEmpty((String) statusTrackFlag)
                            && SWCStringUtils.equals((String) statusTrackFlag, "isStatusTrackFlag")) {
                        if (fieldName.equals("auditdate") && (customParam.get("auditdate") != null)) {
                            List<Date> datarange = (List<Date>) customParam.get(fieldName);
                            commFilter.setDefaultValues(new Object[] {datarange.get(0), datarange.get(1)});
                        }
                    } else if (fieldName.equals("createtime") && (customParam.get("createtime") != null)) {
                        List<Date> datarange = (List<Date>) customParam.get(fieldName);
                        commFilter.setDefaultValues(new Object[] {datarange.get(0), datarange.get(1)});
                    }

                    if (fieldName.equals("billstatus") && (customParam.get("billstatus") != null)) {
                        // The value is turned into a string and reparsed as a JSON array, so it
                        // must print as valid JSON; a list [1, 2] prints as [1, 2] and parses back
                        // to two elements.
                        commFilter.setDefaultValues(JSON.parseArray(String.valueOf(customParam.get(fieldName))));
                        // Marks that a status condition was passed in; after the loop this decides
                        // whether the organization default is cleared.
                        fromBizDataBillCard = true;
                    }

                    // 业务项目组
                    if (fieldName.equals("bizitemgroup.name") && customParam.get("bizitemgroup") != null) {
                        commFilter.setDefaultValues(
                                new Object[] {String.valueOf(customParam.get("bizitemgroup"))});
                    }

                    // Only the first two entries of the datastatus list are used as defaults, so
                    // the list needs at least two elements.
                    if (fieldName.equals("datastatus") && (customParam.get("datastatus") != null)) {
                        List<String> datarange = (List<String>) customParam.get(fieldName);
                        commFilter.setDefaultValues(new Object[] {datarange.get(0), datarange.get(1)});
                        fromBizDataBillCard = true;
                    }
                    // 业务组织
                    if (fieldName.equals("org.name")) {
                        // Kept rather than changed here, because the status flags may be set by
                        // columns later in the loop.
                        orgFilterColumn = commFilter;
                    }
                }
                if (fromBizDataBillCard && (null != orgFilterColumn)) {
                    // 按单据状态或数据状态带入过滤条件时，清空业务组织过滤器默认值
                    orgFilterColumn.setDefaultValues(new Object[] {""});
                }
            }
        }
    }

    /**
     * Adds the data permission rules for the report bill to the list query. For the hstc entry
     * opened from the shared-service menu, it further limits rows to those the current user
     * created.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // 根据提报单的权限设置, 得到有效的权限规则
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            filterEvent.getQFilters().addAll(authorizedDataRuleQFilter);
        }
        // HCM共享域入口单独处理
        if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("appid"))) {
            List<QFilter> qFilters = filterEvent.getQFilters();
            if (qFilters != null) {
                String sourceSSCMenu = (String) this.getView().getFormShowParameter()
                    .getCustomParam("sourceSSCMenu");
                // sourceSSCMenu must equal "true", the text Boolean.toString gives for TRUE; any
                // other value or null adds no creator filter.
                if (HRStringUtils.equals(Boolean.toString(Boolean.TRUE), sourceSSCMenu)) {
                    qFilters.add(new QFilter("creator", "=",
                        RequestContext.get().getCurrUserId()));
                }
            }
        }

    }

    /**
     * Only the chooser opened by openBizDataBillChoice is handled; its action id is set on the
     * close callback there.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (StringUtils.equals(event.getActionId(), "hpdi_bizdatabillchoicetplopen")) {
            this.openBizDataBill(event);
        }
    }

    /**
     * The bizitemgroup.name filter column gets the same business-organization permission filter
     * that the F7 selector below adds.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemgroup.name":
                List<QFilter> filters = args.getQFilters();
                QFilter orgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemgroup.name":
                List<QFilter> filters = args.getQfilters();
                QFilter orgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 获取入参
     */
    private List<Map<String, Object>> getParamsOfQueryPayNodeTimes(final BeforePackageDataEvent dataEvent) {
        final DynamicObjectCollection pageData = dataEvent.getPageData();
        final int pageDataSize = pageData.size();
        final List<Map<String, Object>> params = new ArrayList<>(pageDataSize);
        for (int i = 0; i < pageDataSize; i++) {
            final DynamicObject rowData = ((DynamicObject) pageData.get(i));
            String billType;
            try {
                billType = rowData.getString("billtype");
            } catch (Exception exception) {
                // billtype无法按字符串读取时，不查询倒计时
                return null;
            }
            // 导入交接才处理倒计时
            if (!SWCStringUtils.equals(billType, "1")) {
                continue;
            }
            // 入参map
            final Map<String, Object> paramMap = new HashMap<>(7);
            // 业务项目组
            DynamicObject bizItemGroup = rowData.getDynamicObject("bizitemgroup");
            if (SWCObjectUtils.isEmpty(bizItemGroup)) {
                continue;
            }
            // 薪资核算周期
            DynamicObject calPeriod = rowData.getDynamicObject("calperiod");
            if (SWCObjectUtils.isEmpty(calPeriod)) {
                continue;
            }
            // The period type comes from the item group, not from the calculation period; 0 is
            // taken as no period type.
            long calPeriodTypeId = bizItemGroup.getLong("calperiodtype.id");
            // 判断工资周期是否为空
            if (calPeriodTypeId == 0) {
                continue;
            }
            long bizItemGroupId = bizItemGroup.getLong("id");
            String periodNumber = calPeriod.getString("number");
            long id = rowData.getLong("id");
            // 加入map
            paramMap.put("calperiodtype", calPeriodTypeId);
            paramMap.put("bizitemgroupid", bizItemGroupId);
            paramMap.put("periodnumber", periodNumber);
            paramMap.put("id", id);
            // The organization sent is the item group's creating organization, not an organization
            // field of the bill row.
            paramMap.put("orgId", bizItemGroup.getLong("createorg.id"));
            params.add(paramMap);
        }
        return params;
    }

    // 提报并生效后处理：有错误时刷新；有返回消息时只记录日志；否则提示成功并刷新
    private void afterSubmitAndEffect(AfterDoOperationEventArgs args) {
        List<IOperateInfo> allErrorList = args.getOperationResult().getAllErrorOrValidateInfo();
        // 存在错误或校验信息时，刷新列表后返回
        if (!CollectionUtils.isEmpty(allErrorList)) {
            getView().invokeOperation("refresh");
            return;
        }
        // A non-empty message is only logged; the default result display is left on and no refresh
        // is made here.
        String message = args.getOperationResult().getMessage();
        if (SWCStringUtils.isNotEmpty(message)) {
            logger.info(MessageFormat
                .format("BizDataBillList-afterSubmitAndEffect args.getOperationResult().getMessage() is:{0}", message));
            return;
        }
        // 不展示默认的操作结果信息
        OperationResult operationResult = args.getOperationResult();
        // Turned off so that the success notification below is the only message shown.
        operationResult.setShowMessage(false);
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BizDataBillList_0",
            "swc-hpdi-formplugin", new Object[0]));
        // 业务验证通过后刷新
        getView().invokeOperation("refresh");
    }

    /**
     * Opens a new report bill in a main tab from the chooser's returned values. Nothing opens when
     * the chooser closed without returning data.
     */
    private void openBizDataBill(ClosedCallBackEvent event) {
        final BillShowParameter show = new BillShowParameter();
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (null == returnData) {
            return;
        }
        show.setFormId("hpdi_bizdatabill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // billtype, bizItemGroupId and orgId are passed on as returned, even when null;
        // mulBizItemIds is only set when the list is non-empty.
        show.setCustomParam("billtype", returnData.get("billtype"));
        show.setCustomParam("bizItemGroupId", returnData.get("bizItemGroupId"));
        show.setCustomParam("orgId", returnData.get("orgId"));
        final List<Long> mulBizItemIds = (List<Long>) returnData.get("mulBizItemIds");
        if (!CollectionUtils.isEmpty(mulBizItemIds)) {
            show.setCustomParam("mulBizItemIds", mulBizItemIds);
        }
        getView().showForm(show);
    }

    // 打开提报信息选择器
    private void openBizDataBillChoice(int type) {
        final FormShowParameter show = new FormShowParameter();
        // ID
        show.setFormId("hpdi_bizdatabillchoicetpl");
        // 标题
        show.setCaption(ResManager.loadKDString("业务数据提报", "BizDataBillList_1", "swc-hpdi-formplugin",
            new Object[0]));
        // 安全验证
        SWCSecurityServiceHelper.setSwcSecurityFlag(show);
        // 打开方式
        show.getOpenStyle().setShowType(ShowType.Modal);
        // 按类型传入单据类型参数
        if (type == 1) {
            show.setCustomParam("billtype", "1");
        } else if (type == 2) {
            show.setCustomParam("billtype", "2");
        }
        // 关闭回调
        final CloseCallBack callBack = new CloseCallBack(this, "hpdi_bizdatabillchoicetplopen");
        show.setCloseCallBack(callBack);
        getView().showForm(show);
    }

}
