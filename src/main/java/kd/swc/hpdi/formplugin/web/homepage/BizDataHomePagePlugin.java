/*
 * Builds a home-page grid container that shows a rolling carousel of business item groups whose
 * reporting windows close soonest, along with a date-range filter and shortcuts into data
 * reporting. When data is bound, getRecentlyBizItemGroupInfo runs queryAllBizItemGroup,
 * queryAllCalPeriod, BizDataHelper.getCod, queryAllDataByCod and filterTotalList in turn,
 * producing one text line per group. Alongside the texts, the page cache receives the group ids in
 * display order, a map from group to period type, and the time the carousel data was set.
 * beforeDoOperation later reads these three cache entries to work out which group the carousel is
 * showing and preselect it in the reporting choice dialog. That dialog's close callback then opens
 * the bill.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据提报首页插件
 */
public class BizDataHomePagePlugin extends GridContainerPlugin implements ItemClickListener, BeforeF7SelectListener, BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(BizDataHomePagePlugin.class);
    /**
     * Map keys shared by queryAllDataByCod's result rows and the text builder; the same strings
     * also appear literally in queryAllCalPeriod and filterTotalList, so renaming one means
     * renaming all of them.
     */
    private static final String KEY_BIZ_ITEM_GROUP_ID = "bizitemgroupid";
    private static final String KEY_BIZ_ITEM_GROUP_NAME = "bizitemgroupname";
    /**
     * The start-time key is optional in result rows: queryAllDataByCod puts it only when the
     * returned entry has one, and the text builder switches format depending on whether it is
     * present.
     */
    private static final String KEY_START_TIME = "starttime";
    private static final String KEY_END_TIME = "endtime";


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 当前时间
        Date currentDate = new Date();
        // 30天前时间
        Date startDate = SWCDateTimeUtils.addDay(currentDate, -30L);
        // The default range runs from 30 days before now up to now, both keeping the time of day;
        // when propertyChanged resets an emptied range, it uses today at midnight instead.
        getModel().setValue("datarange_startdate", startDate);
        getModel().setValue("datarange_enddate", currentDate);

        DateRangeEdit endDateEdit = (DateRangeEdit) this.getView().getControl("daterangefield");
        // Caps the picker at the moment the form binds, so later days cannot be picked in this
        // session.
        endDateEdit.setMaxDate(new Date());

        MessageCarouselContainer mcc = (MessageCarouselContainer) getControl("messagecarouselcontainerap");
        List<Map<String, Object>> data = new ArrayList(10);

        // 获取临近截止的业务数据组提示文本
        String[] texts = getRecentlyBizItemGroupInfo();
        // Null or empty means no group has an open window ahead, so the whole time panel is
        // hidden; the carousel still receives an empty data list below.
        if(texts == null || texts.length == 0){
            getView().setVisible(Boolean.FALSE, new String[]{"timepanelap"});
        }else{
            logger.info(MessageFormat.format("----------texts[0]:[{0}]----------",texts[0]));
        }
        Map<String, Object> propsMap = null;
        Map<String, Object> controlsMap = null;
        // Each text becomes one carousel item shaped as {labelap: {text: ...}}, meaning it fills
        // the text property of that item's labelap control.
        if (texts != null) {
            for (int i = 0; i < texts.length; i++) {
                propsMap = new HashMap();
                controlsMap = new HashMap();
                propsMap.put("text", texts[i]);
                controlsMap.put("labelap", propsMap);
                data.add(controlsMap);
            }
        }
        mcc.setData(data);
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Records, as an epoch-millisecond string, when the carousel data was set;
        // beforeDoOperation measures elapsed time from this value to find which item is on screen.
        pageCache.put("startTime", System.currentTimeMillis()+"");
    }

    /**
     * 获取有临近截止时间的业务数据组信息
     *
     * @return
     */
    private String[] getRecentlyBizItemGroupInfo() {
        // Stays null when queryAllDataByCod yields no rows, which beforeBindData treats the same
        // as having no texts.
        String[] result = null;

        // 记录各步骤查询耗时
        Long startTime = System.currentTimeMillis();

        // 查询所有有效的业务数据项组
        DynamicObject[] bizItemGroups = queryAllBizItemGroup();
        Long endTime = System.currentTimeMillis();
        logger.info(MessageFormat.format("queryAllBizItemGroup:{0}", endTime - startTime));

        startTime = System.currentTimeMillis();

        // 查询业务数据组，所有的自然月
        List<Map<String, Object>> params = queryAllCalPeriod(bizItemGroups);
        endTime = System.currentTimeMillis();
        logger.info(MessageFormat.format("queryAllCalPeriod:{0}", endTime - startTime));

        startTime = System.currentTimeMillis();

        // Sends the per-period parameter maps to BizDataHelper.getCod; queryAllDataByCod expects
        // the reply to carry a success flag and data entries holding id, starttime and endtime.
        Map<String, Object> codResult = BizDataHelper.getCod(params);
        endTime = System.currentTimeMillis();
        logger.info(MessageFormat.format("getCod:{0}", endTime - startTime));

        // 根据提报周期截止时间，提报周期 对结果进行筛选
        // true 比较截止时间为当前时间后   false 不进行时间比较
        List<Map<String, Object>> totalDataList = queryAllDataByCod(codResult, params, true);

        if (CollectionUtils.isEmpty(totalDataList)) {
            return result;
        }

        logger.info(MessageFormat.format("----------totalDataList size:[{0}]----------", totalDataList.size()));

        // 数据筛选
        List<Map<String, Object>> filterList = filterTotalList(totalDataList);

        logger.info(MessageFormat.format("----------filterList size:[{0}]----------", filterList.size()));

        List<String> textStrList = new ArrayList(10);

        //缓存业务数据组ID
        List<Long> groupIds = new ArrayList(10);
        Map<Long, Long> groupIdPeriodRls = new HashMap<>(16);

        // groupIds and textStrList are filled in the same loop, so position i in groupIds is the
        // group of carousel item i; beforeDoOperation relies on this alignment.
        for (Map<String, Object> filterMap : filterList) {
            groupIds.add((Long) filterMap.get(KEY_BIZ_ITEM_GROUP_ID));
            // Keyed by group id, with the calperiodtype id of the chosen row as the value;
            // filterList holds one row per group, so no key is overwritten.
            groupIdPeriodRls.put((Long) filterMap.get(KEY_BIZ_ITEM_GROUP_ID), (Long) filterMap.get("calperiodtype"));
            StringBuilder sb = new StringBuilder();
            sb.append(filterMap.get(KEY_BIZ_ITEM_GROUP_NAME));
            sb.append("   ");
            // 根据是否有开始时间判断拼装时间格式
            if(filterMap.get(KEY_START_TIME) == null){
                sb.append(HRInteDateTimeUtil.formatDate("hsas_paynodescm", "endtime", (Date) filterMap.get(KEY_END_TIME)));
                String cutoff = ResManager.loadKDString("截止", "BizDataHomePagePlugin_3", "swc-hpdi-formplugin", new Object[0]);
                sb.append(cutoff);
            }else{
            	sb.append(HRInteDateTimeUtil.formatDate("hsas_paynodescm", "starttime", (Date) filterMap.get(KEY_START_TIME)));
            	sb.append('~');
            	sb.append(HRInteDateTimeUtil.formatDate("hsas_paynodescm", "endtime", (Date) filterMap.get(KEY_END_TIME)));
            }
            sb.append("   ");
            String remain = ResManager.loadKDString("剩余", "BizDataHomePagePlugin_4", "swc-hpdi-formplugin", new Object[0]);
            sb.append(remain);
            // Each line ends up as name, three spaces, the dates, three spaces, the localized
            // remaining word, then the countdown computed in queryAllDataByCod.
            sb.append(filterMap.get("countdown"));
            textStrList.add(sb.toString());
        }

        //缓存业务数据组ID 提报提报周期
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // The cache is written only when there are groups; beforeDoOperation skips preselection
        // whenever groupIds is absent.
        if (!CollectionUtils.isEmpty(groupIds)) {
            pageCache.put("groupIds", SerializationUtils.toJsonString(groupIds));
            pageCache.put("groupIdPeriodRls", SerializationUtils.toJsonString(groupIdPeriodRls));
        }
        logger.info(MessageFormat.format("----------textStrList size:[{0}]----------", textStrList.size()));

        logger.info(MessageFormat.format("----------textStrList:[{0}]----------", textStrList.toString()));
        return textStrList.toArray(new String[0]);
    }

    /**
     * 查询所有的业务数据项组 可用，已启用的
     *
     * @return
     */
    public static DynamicObject[] queryAllBizItemGroup() {
        // Returns groups with enable 1 and status C, further limited by the user's data rule and
        // business-org permission; it loads name, calperiodtype and createorg, which
        // queryAllCalPeriod reads.
        DynamicObject[] result = null;
        // 查询可用，启用的业务数据项组
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        // 数据权限
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
                "hpdi_bizdatabill", "47150e89000000ac");
        QFilter bizitemgroupQFilter = null;
        // Data-rule filters are read against the bill entity, so only the first one on property
        // bizitemgroup is taken and rewritten onto id with the same compare operator and value,
        // because this query runs on the group entity itself.
        if (!CollectionUtils.isEmpty(permissionFilter)) {
            for (QFilter filter : permissionFilter) {
                if ("bizitemgroup".equals(filter.getProperty())) {
                    bizitemgroupQFilter = new QFilter("id", filter.getCP(), filter.getValue());
                    break;
                }

            }
        }

        // The permission id filter and the org filter are chained onto statusQFilter with and, so
        // both apply through the second array element of the query.
        if (bizitemgroupQFilter != null) {
            statusQFilter.and(bizitemgroupQFilter);
        }
        //业务组织权限
        statusQFilter.and(BizDataHelper.getOrgFilterBizOrgPerm());

        SWCDataServiceHelper swcDataServiceHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
        result = swcDataServiceHelper.query(
                "name,calperiodtype,createorg", new QFilter[]{enableQFilter, statusQFilter});
        return result;
    }

    /**
     * 查询业务数据组中的所有的自然月
     *
     * @return
     */
    public static List<Map<String, Object>> queryAllCalPeriod(DynamicObject[] bizItemGroups) {
        // Builds one parameter map per period entry of each group's period type; a group with no
        // period type, or whose type is not found, adds nothing.
        List<Map<String, Object>> result = new ArrayList<>(10);
        // 提报周期ID
        List<Long> calPeriodTypeIds = new ArrayList(10);
        // Period type ids are collected first so every type loads in one in query; a type shared
        // by several groups is listed once per group.
        for (DynamicObject bizItemGroup : bizItemGroups) {
            DynamicObject calperiodType = bizItemGroup.getDynamicObject("calperiodtype");
            if (calperiodType != null) {
                calPeriodTypeIds.add(calperiodType.getLong("id"));
            }
        }

        // 查询提报周期下自然年
        SWCDataServiceHelper calperiodTypeHelper = HPDIDataServiceHelper.HSBS_CALPERIODTYPE_HELPER;
        DynamicObject[] calperiodTypeDetails = calperiodTypeHelper.query(
                "entryentity.startdate,entryentity.enddate,entryentity.periodnumber,entryentity.periodname",
                new QFilter[]{new QFilter("id", "in", calPeriodTypeIds)});

        Map<Long, List<DynamicObject>> calperiodTypeDetailMap = new HashMap(16);
        if (calperiodTypeDetails != null && calperiodTypeDetails.length > 0) {
            List<DynamicObject> calperiodTypeDetailList = new ArrayList(Arrays.asList(calperiodTypeDetails));
            // Grouped by type id; only the first object of each list is used below.
            calperiodTypeDetailMap = calperiodTypeDetailList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("id")));
        }


        for (DynamicObject bizItemGroup : bizItemGroups) {

            List<DynamicObject> calperiodTypeList = calperiodTypeDetailMap.get(bizItemGroup.getLong("calperiodtype.id"));
            if (!CollectionUtils.isEmpty(calperiodTypeList)) {
                // 每次只取第一条数据进行处理
                DynamicObject calperiodTypeDetail = calperiodTypeList.get(0);
                DynamicObjectCollection entryEntities = calperiodTypeDetail.getDynamicObjectCollection("entryentity");
                // 自然月
                entryEntities.forEach(obj -> {
                    Map<String, Object> parameterMap = new HashMap<>(16);
                    // periodNumber
                    parameterMap.put("periodnumber", obj.get("periodnumber"));
                    // calperiod
                    parameterMap.put("calperiod", obj.get("id"));
                    // calperiodtype
                    parameterMap.put("calperiodtype", calperiodTypeDetail.get("id"));
                    // calperiodstartdate
                    parameterMap.put("calperiodstartdate", obj.get("startdate"));
                    // calperiodenddate
                    parameterMap.put("calperiodenddate", obj.get("enddate"));
                    // orgId
                    parameterMap.put("orgId", bizItemGroup.getLong("createorg.id"));
                    // bizitemgroupid
                    parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
                    // bizitemgroupname
                    parameterMap.put(KEY_BIZ_ITEM_GROUP_NAME, bizItemGroup.getString("name"));
                    // The composite id joins group id and period number, so group 1001 with period
                    // number 3 gives 1001_3; queryAllDataByCod matches the ids returned by getCod
                    // against this string, so both sides must use the same format.
                    parameterMap.put("id", bizItemGroup.getLong("id") + "_" + obj.get("periodnumber"));
                    result.add(parameterMap);
                });
            }
        }

        return result;
    }

    /**
     * COD查询 结果
     *
     * @param codResult          cod查询结果
     * @param params             参数
     * @param isCompareToCurrDate 比较当前时间
     * @return
     */
    public static List<Map<String, Object>> queryAllDataByCod(Map<String, Object> codResult, List<Map<String, Object>> params, boolean isCompareToCurrDate) {
        // Returns an empty list when codResult is null, not successful, or has no data.
        List<Map<String, Object>> result = new ArrayList<>(10);
        if (codResult != null) {
            if ((Boolean) codResult.get("success")) {
                if (codResult.get("data") != null) {
                    JSONArray jsonArray = (JSONArray) codResult.get("data");

                    for (int j = 0; j < jsonArray.size(); j++) {
                        // Entry values are cast straight to Date and String, so each data entry
                        // must hold Date objects for the times and a string id.
                        Date endTime = (Date) jsonArray.getJSONObject(j).get(KEY_END_TIME);
                        Date startTime = (Date) jsonArray.getJSONObject(j).get(KEY_START_TIME);
                        String id = (String) jsonArray.getJSONObject(j).get("id");
                        boolean isOk = false;
                        // An entry counts only if it has an end time; when isCompareToCurrDate is
                        // set, that end time must also lie after the current moment, so a window
                        // that ended an hour ago is dropped.
                        if(endTime != null){
                            if (isCompareToCurrDate && endTime.after(new Date())) {
                                isOk = true;
                            }
                            if (!isCompareToCurrDate) {
                                isOk = true;
                            }
                        }
                        if (isOk) {
                            // Linear search for the first parameter map whose composite id equals
                            // the entry id; an entry that matches no map adds nothing, and a
                            // non-null id is required at this point.
                            for (Map<String, Object> param : params) {
                                if (id.equals(param.get("id"))) {
                                    Map<String, Object> filterMap = new HashMap<>(16);
                                    filterMap.put("calperiod", param.get("calperiod"));
                                    filterMap.put("calperiodtype", param.get("calperiodtype"));
                                    filterMap.put("calperiodstartdate", param.get("calperiodstartdate"));
                                    filterMap.put("calperiodenddate", param.get("calperiodenddate"));
                                    filterMap.put(KEY_BIZ_ITEM_GROUP_ID, param.get(KEY_BIZ_ITEM_GROUP_ID));
                                    filterMap.put(KEY_BIZ_ITEM_GROUP_NAME, param.get(KEY_BIZ_ITEM_GROUP_NAME));
                                    filterMap.put(KEY_END_TIME, endTime);
                                    if (startTime != null) {
                                        filterMap.put(KEY_START_TIME, startTime);
                                    }
                                    // The countdown is measured against a fresh current time for
                                    // each row.
                                    filterMap.put("countdown", BizDataHelper.getCountDownByTime(endTime, new Date()));
                                    result.add(filterMap);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 过滤数据：按业务数据组分组，然后按截止时间进行排序，筛选出每组截止时间最早的一条
     *
     * @param totalDataList
     * @return
     */
    public static List<Map<String, Object>> filterTotalList(List<Map<String, Object>> totalDataList) {
        // Groups rows by bizitemgroupid, sorts each group ascending by endtime and keeps the
        // first, so a group with windows ending on the 10th and the 5th keeps the 5th. Every row
        // needs a non-null endtime, which queryAllDataByCod ensures. Output order follows the
        // grouping map, not the end times.
        List<Map<String, Object>> result = new ArrayList<>(10);
        Map<Long, List<Map<String, Object>>> partionMap = totalDataList.stream().collect(Collectors.groupingBy(mp -> (Long) mp.get("bizitemgroupid")));
        partionMap.forEach((groupId, list) -> {
            if(!CollectionUtils.isEmpty(list)){
                list.sort((o1, o2) -> {
                    int res = ((Date) o1.get("endtime")).compareTo((Date) o2.get("endtime"));
                    return res;
                });
                result.add(list.get(0));
            }
        });
        return result;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // Today is taken without a time of day here, so a reset range starts at midnight.
        Date currentDate = SWCDateTimeUtils.getTodayDateWithoutTime();
        Date startDate = (Date) getModel().getValue("datarange_startdate");
        Date endDate = (Date) getModel().getValue("datarange_enddate");
        // If either bound is cleared, both are restored to the default range, and nothing is
        // refreshed during this call.
        if (SWCObjectUtils.isEmpty(startDate) || SWCObjectUtils.isEmpty(endDate)) {
            // 30天前时间
            startDate = SWCDateTimeUtils.addDay(currentDate, -30L);
            getModel().setValue("datarange_startdate", startDate);
            getModel().setValue("datarange_enddate", currentDate);
            return;
        }

        String fieldKey = args.getProperty().getName();
        if ("datarange_startdate".equals(fieldKey)) {
            // A start date that dateDiff places after today only shows a tip; the value is kept
            // and the grid is not refreshed.
            if (!SWCObjectUtils.isEmpty(startDate) && SWCDateTimeUtils.dateDiff(currentDate, startDate) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("开始时间需小于当前时间。",
                        "BizDataHomePagePlugin_1", "swc-hpdi-formplugin", new Object[0]));
                return;
            }

            refreshGridContainer();
        }

        if ("datarange_enddate".equals(fieldKey)) {
            if (!SWCObjectUtils.isEmpty(endDate) && SWCDateTimeUtils.dateDiff(currentDate, endDate) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("结束时间需早于当前时间。",
                        "BizDataHomePagePlugin_2", "swc-hpdi-formplugin", new Object[0]));
                return;
            }
            // Each accepted change to either bound, or to bizitemgroup, reloads the grid container
            // through refreshGridContainer.
            refreshGridContainer();
        }
        if ("bizitemgroup".equals(fieldKey)) {
            refreshGridContainer();
        }
    }

    /**
     * 消息轮播控件内容区域块项点击（未处理）
     *
     * @param evt 事件对象
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
    }

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        // Hooks the group field's F7 list and the carousel's item and plain click events to this
        // plugin.
        BasedataEdit basedataEdit = (BasedataEdit) getControl("bizitemgroup");
        basedataEdit.addBeforeF7SelectListener(this);
        MessageCarouselContainer mcc = (MessageCarouselContainer) this.getView().getControl("messagecarouselcontainerap");
        mcc.addItemClickListener(this);
        mcc.addClickListener(this);
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent args) {
        String key = args.getProperty().getName();
        switch (key) {
            case "bizitemgroup":
                // Data-rule filters come from the bill entity, so those on bizitemgroup are
                // rewritten as id filters for the group list; unlike queryAllBizItemGroup, every
                // matching rule is kept, not only the first.
                List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
                        "hpdi_bizdatabill", "47150e89000000ac");
                ListShowParameter adminOrgParameter = (ListShowParameter) args.getFormShowParameter();
                List<QFilter> filters = new ArrayList<>(10);
                if (!CollectionUtils.isEmpty(permissionFilter)) {
                    for (QFilter qFilter : permissionFilter) {
                        if ("bizitemgroup".equals(qFilter.getProperty())) {
                            QFilter groupItemFilter = new QFilter("id", qFilter.getCP(), qFilter.getValue());
                            filters.add(groupItemFilter);
                        }
                    }
                }
                filters.add(BizDataHelper.getOrgFilterBizOrgPerm());
                // setQFilters replaces the list's filters with this list, which always includes
                // the business-org filter.
                adminOrgParameter.getListFilterParameter().setQFilters(filters);
                break;
            default:

                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent args) {
        String key = args.getFieldName();
        switch (key) {
            case "bizitemgroup":
                // For the filter-panel F7, rules are fetched for the group entity itself and added
                // unchanged, so no rewriting is needed; a null list adds nothing.
                List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
                        "hsbs_bizitemgroup", "47150e89000000ac");
                if (permissionFilter != null) {
                    for (QFilter qFilter : permissionFilter) {
                        args.addCustomQFilter(qFilter);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            // Opens the reporting choice dialog as a modal with billtype 1 and, when the cached
            // carousel state exists, preselects the group currently on screen.
            case "immediatelyhandle":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("hpdi_bizdatabillchoicetpl");
                SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
                showParameter.setCaption(ResManager.loadKDString("业务数据提报",
                        "BizDataBillList_1", "swc-hpdi-formplugin", new Object[0]));
                showParameter.setCustomParam("billtype", "1");
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                String startTime = pageCache.get("startTime");
                String groupIds = pageCache.get("groupIds");
                String groupIdPeriodRlsStr = pageCache.get("groupIdPeriodRls");

                if (!SWCStringUtils.isEmpty(startTime) && !SWCStringUtils.isEmpty(groupIds)) {
                    List<Long> groupIdList = SerializationUtils.fromJsonString(groupIds, List.class);
                    Map<Long, Long> groupIdPeriodRls = SerializationUtils.fromJsonString(groupIdPeriodRlsStr, Map.class);
                    Long nowTimeStamp = System.currentTimeMillis();
                    // 按轮播间隔推算当前展示的业务数据组
                    int count = (int) ((nowTimeStamp - Long.parseLong(startTime)) / 3500L + 1L);
                    int idSize = groupIdList.size();
                    int index = (count%idSize==0)?idSize-1:count%idSize-1;
                    showParameter.setCustomParam("bizitemgroup", groupIdList.get(index));
                    // The map was serialized with Long keys, but JSON object keys come back as
                    // strings, hence String.valueOf for the lookup; the value passed is the
                    // group's calperiodtype id.
                    showParameter.setCustomParam("calperiod", groupIdPeriodRls.get(String.valueOf(groupIdList.get(index))));
                }

                // The action id ties this dialog's close back to closedCallBack, which then opens
                // the bill.
                CloseCallBack callBack = new CloseCallBack(this, "hpdi_bizdatabillchoicetplopen");
                showParameter.setCloseCallBack(callBack);
                getView().showForm(showParameter);
                break;
            case "showall":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("hpdi_timewindowview");
                SWCSecurityServiceHelper.setSwcSecurityFlag(formShowParameter);
                // showall opens the time window view as a fixed 960 by 580 pixel modal with its
                // title shown.
                StyleCss css = new StyleCss();
                css.setWidth("960px");
                css.setHeight("580px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
                formShowParameter.setShowTitle(true);
                formShowParameter.setHasRight(true);
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the choice dialog's close is handled here; other callbacks reach only the parent.
        if (StringUtils.equals(event.getActionId(), "hpdi_bizdatabillchoicetplopen")) {
            openBizDataBill(event);
        }
    }

    private void openBizDataBill(ClosedCallBackEvent event) {
        BillShowParameter show = new BillShowParameter();

        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Null return data opens nothing.
        if (null == returnData) {
            return;
        }

        // Opens the reporting bill in a new main tab, passing the dialog's billtype, calperiod,
        // bizItemGroupId and orgId through as custom parameters.
        show.setFormId("hpdi_bizdatabill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("billtype", returnData.get("billtype"));
        show.setCustomParam("calperiod", returnData.get("calperiod"));
        show.setCustomParam("bizItemGroupId", returnData.get("bizItemGroupId"));
        show.setCustomParam("orgId", returnData.get("orgId"));
        List<Long> mulBizItemIds = (List<Long>) returnData.get("mulBizItemIds");
        // mulBizItemIds is passed on only when the list is non-empty, so the bill never receives
        // an empty list.
        if (!CollectionUtils.isEmpty(mulBizItemIds)) {
            show.setCustomParam("mulBizItemIds", mulBizItemIds);
        }
        this.getView().showForm(show);
    }
}
