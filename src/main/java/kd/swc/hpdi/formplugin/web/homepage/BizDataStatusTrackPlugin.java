/*
 * Builds a card, and a larger popup of the same form, that counts business data per business item
 * group across three sources: submitted bills, their entry rows, and business data records linked
 * to those bills by bill number. beforeBindData reads the date range and item group from an
 * enclosing view through handleHomeFilter, then handleData queries, copies, groups and joins the
 * Algo data sets and writes the merged rows into the entryentity grid. The "more" custom parameter
 * tells the two modes apart: set to "1", the title panel is hidden, filters come from one view
 * further up, and the row limit is lifted. Clicking a count opens a filtered list that repeats the
 * same date range, group and status codes.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hpdi.business.bizdata.enums.BizDataStatusEnum;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Grid hyperlink and pager events come to this plugin through the listeners registered in
 * registerListener.
 */
public class BizDataStatusTrackPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, PagerClickListener {

    private static final Log logger = LogFactory.getLog(BizDataStatusTrackPlugin.class);
    /**
     * Key of the button that opens the popup, and also the custom parameter name that marks a
     * popup instance when its value is "1".
     */
    private static final String KEY_MORE = "more";
    private static final String HPDI_BIZDATASTATUSTRACK = "hpdi_bizdatastatustrack";
    /**
     * 显示行数
     */
    private static final int DISPLAY_NUMBER = 5;

    private static final char HYPHEN = '-';

    private static final String FORE_COLOR_212121 = "#212121";

    private static final String FORE_COLOR_FB2323 = "#FB2323";

    private static final String TITLE_FLEX_PANEL = "titleflexpanel";

    /**
     * Alias of the per (group, status) count of distinct business data codes that setStatusAmount
     * reads.
     */
    private static final String ALIAS_BIZDATASTATUSCOUNT = "bizDataStatusCount";

    /**
     * Bill columns: the group id is aliased to bizitemgroup and the failure count to
     * submitfailednum, so both line up with the grid field names used in later joins and
     * groupings.
     */
    private static final String BIZ_DATA_SELECT_FIELDS = "id,billno,bizitemgroup.id as bizitemgroup,personcount,bizdatacount,bizdatafailcount as submitfailednum, createtime";

    /**
     * Entry columns: the bill link, the employee position relation id used to count distinct
     * employees, and the per-entry status.
     */
    private static final String BIZ_DATA_ENT_SELECT_FIELDS = "bizdatabillid, empposorgrel.id as empposorgrel, bizdatastatus";

    /**
     * Final left-side columns in grid order. setTableValueSetter reads some of them at other
     * positions than the ones it writes, so change the order only together with that method.
     */
    private static final String[] LEFT_TABLE_FIELDS = {"bizitemgroup", "bizitemgroupname", "persontime",
            "bizdatanum", "submitfailednum", "empcount", "empfailcount", "entcount"};

    /**
     * Status count columns in grid order, matching slots 1 to 4 of the pivot arrays filled by
     * setStatusAmount.
     */
    private static final String[] RIGHT_TABLE_FIELDS = {"tocalculatepayrollnum",
            "failedtransferpayrollnum", "transferredpayrollnum", "rejecttransferpayrollnum"};

    /**
     * Column layout of the in-memory pivot set: group id, then one count per status code "1", "4",
     * "3" and "6".
     */
    private static final String[] BIZ_DATA_FIELDS = {"bizitemgroup", "tocalculatepayrollnum",
            "failedtransferpayrollnum", "transferredpayrollnum", "rejecttransferpayrollnum"};

    /**
     * Types paired by position with BIZ_DATA_FIELDS, so both arrays must keep the same length and
     * order.
     */
    private static final DataType[] BIZ_DATA_TYPES = {DataType.LongType, DataType.IntegerType,
            DataType.IntegerType, DataType.IntegerType, DataType.IntegerType};

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The widget security check runs before the base class handles the open event.
        SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(args);
        super.preOpenForm(args);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The popup opened from click passes more = "1". That instance hides its own title panel,
        // because the hosting modal already has a frame.
        Object more = this.getView().getFormShowParameter().getCustomParam(KEY_MORE);
        if (null != more && SWCStringUtils.equals((String) more, "1")) {
            this.getView().setVisible(false, TITLE_FLEX_PANEL);
        } else {
            this.getView().setVisible(true, TITLE_FLEX_PANEL);
        }

        // The grid is filled through AbstractFormDataModel batch methods in setEntryEntity, so any
        // other model type leaves the grid empty.
        IDataModel dataModel = this.getModel();
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }

        // The filter map is either empty or holds all three keys datarange_startdate,
        // datarange_enddate and bizitemgroup. getFilter depends on that.
        Map<String, Object> filterMap = this.handleHomeFilter();

        this.handleData(dataModel, filterMap);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Only the "more" button gets a click listener, so click handles no other key.
        this.addClickListeners(KEY_MORE);

        // Hyperlink clicks on the count columns open the filtered lists. Pager clicks are handled
        // by an empty method.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addPagerClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case KEY_MORE:
                //点击更多按钮
                FormShowParameter formShowParameter = new FormShowParameter();
                // Opens this same form as a 1000 by 490 modal. The "more" flag makes the new
                // instance show every group and read its filters through its parent, which is this
                // card.
                formShowParameter.setFormId(HPDI_BIZDATASTATUSTRACK);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("490");
                inlineStyleCss.setWidth("1000");
                formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                formShowParameter.setCustomParam(KEY_MORE, "1");
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取点击的超链接列
        String fieldName = hyperLinkClickEvent.getFieldName();

        Map<String, Object> customParam = new HashMap<>(7);

        // Holds two strings, the start day at 00:00:00 and the end day at 23:59:59, not Date
        // objects.
        List<String> dateDataRangeList = new ArrayList<>(2);

        // 获取过滤条件
        Map<String, Object> filterMap = this.handleHomeFilter();
        // With an empty filter map no date condition is passed, so the opened list is limited only
        // by group and status.
        if (!filterMap.isEmpty()) {
            // 申报日期范围
            Date startDate = (Date) filterMap.get("datarange_startdate");
            Date endDate = (Date) filterMap.get("datarange_enddate");
            // 设置日期范围（yyyy-MM-dd 00:00:00 - yyyy-MM-dd 23:59:59）
            dateDataRangeList.add(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
            // Failed-submission counts come from bills filtered by auditdate, while the other
            // counts come from business data filtered by submitdate. The opened list gets the same
            // kind of date, so its rows match the number that was clicked.
            dateDataRangeList.add(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
            // 若点击的是提交失败人数列
            if (SWCStringUtils.equals(fieldName, "submitfailednum")) {
                // 审核日期范围
                customParam.put("auditdate", dateDataRangeList);
            } else {
                // 提交日期范围
                customParam.put("submitdate", dateDataRangeList);
            }
        }

        // The clicked grid row gives the item group. Row indexes match the setter indexes that
        // setEntryEntity used to create the rows.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        long bizItemGroupId = entryRowEntity.getLong("bizitemgroup");
        customParam.put("bizitemgroup", bizItemGroupId);

        // The status codes sent below match those that setStatusAmount put in each column. For
        // example, a click on failedtransferpayrollnum sends "4", the code counted into that
        // column.
        switch (fieldName) {
            // 打开业务数据批次列表
            case "submitfailednum":
                // The same two batch statuses that handleData uses to select failed bills for
                // submitfailednum.
                List<String> dataStatus = new ArrayList<>(3);
                dataStatus.add(BizDataStatusEnum.PART_PRESENT.getCode());
                dataStatus.add(BizDataStatusEnum.ALL_FAILED_PRESENT.getCode());
                customParam.put("datastatus", dataStatus);
                // The value of this extra marker is just its own name. It goes into the condition
                // map together with the dates, group and statuses.
                customParam.put("isStatusTrackFlag", "isStatusTrackFlag");
                this.openBizDataBillListPage(customParam);
                break;
            // 打开业务数据单据列表-待发放
            case "tocalculatepayrollnum":
                // Code "1" fills tocalculatepayrollnum in setStatusAmount.
                customParam.put("bizdatastatus", "1");
                this.openBizDataListPage(customParam, bizItemGroupId);
                break;
            // 打开业务数据单据列表-失败
            case "failedtransferpayrollnum":
                customParam.put("bizdatastatus", "4");
                this.openBizDataListPage(customParam, bizItemGroupId);
                break;
            // 打开业务数据单据列表-已发放
            case "transferredpayrollnum":
                customParam.put("bizdatastatus", "3");
                this.openBizDataListPage(customParam, bizItemGroupId);
                break;
            // 打开业务数据单据列表-已驳回
            case "rejecttransferpayrollnum":
                customParam.put("bizdatastatus", "6");
                this.openBizDataListPage(customParam, bizItemGroupId);
                break;
            default:
                break;
        }
    }

    /**
     * Registered as a listener in registerListener, but the body does nothing, so paging has no
     * effect here.
     */
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {

    }

    /**
     * 处理首页及更多弹窗过滤条件
     *
     * @return
     */
    private Map<String, Object> handleHomeFilter() {
        // Filled only after both dates parse, so a parse failure leaves the map empty and the
        // caller runs with no date or group conditions.
        Map<String, Object> filterMap = new HashMap<>(5);

        Object more = this.getView().getFormShowParameter().getCustomParam(KEY_MORE);

        IFormView formView;
        // In the popup, the card that opened it is the parent. In either mode the filter fields
        // are then read from that view's own parent model.
        if (null != more && SWCStringUtils.equals((String) more, "1")) {
            // 获取父表单
            formView = this.getView().getParentView();
        } else {
            formView = this.getView();
        }

        // Filters are applied only when BizDataErrorComparePlugin.validateRightDate accepts the
        // view. Otherwise an empty map is returned.
        if (BizDataErrorComparePlugin.validateRightDate(formView)) {
            IDataModel dataModel = formView.getParentView().getModel();

            Date startDate = (Date) dataModel.getValue("datarange_startdate");
            Date endDate = (Date) dataModel.getValue("datarange_enddate");
            DynamicObject bizItemGroup = (DynamicObject) dataModel.getValue("bizitemgroup");
            // No selected group gives id 0, which getFilter treats as no group condition.
            long bizItemGroupId = SWCObjectUtils.isEmpty(bizItemGroup) ? 0 : bizItemGroup.getLong("id");

            // Widens the range to whole days: any start day becomes that day at 00:00:00 and any
            // end day that day at 23:59:59, so inclusive >= and <= comparisons cover both end days
            // completely.
            try {
                startDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
                endDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");

                filterMap.put("datarange_startdate", startDate);
                filterMap.put("datarange_enddate", endDate);
                filterMap.put("bizitemgroup", bizItemGroupId);
            } catch (Exception parseException) {
                // A failure is only logged, and the card then shows unfiltered data.
                BizDataStatusTrackPlugin.logger.info(MessageFormat.format("BizDataStatusTrackPlugin-handleHomeFilter parseException:{0}", parseException.getMessage()));
            }
        }

        return filterMap;
    }

    /**
     * 处理数据
     *
     * @param dataModel
     */
    private void handleData(IDataModel dataModel, Map<String, Object> filterMap) {
        // 业务数据单据数据集
        DataSet bizDataBillDataSet = null;
        // 业务数据单据数据集-copy
        DataSet copyBizDataBillDataSet = null;
        // 业务数据单据按业务数据分组数据集
        DataSet groupedBizDataBillDataSet = null;
        // 业务数据单据按业务数据分组数据集-copy
        DataSet copyGroupedBizDataBillDataSet = null;
        // 业务数据单据数据集-批次状态为“部分失败”和“全部失败“
        DataSet billDataSet1 = null;
        // 业务数据单据按业务数据分组（提交失败人数）数据集
        DataSet submitFailedNumDataSet = null;
        // 业务数据数据集
        DataSet bizDataDataSet = null;
        // 业务数据按业务数据分组数据集
        DataSet groupBizDataSet = null;
        // 业务数据按业务数据分组数据集（增加业务数据各业务数据状态行）
        DataSet tempBizDataSet = null;
        // 业务数据单据按业务数据分组数据集-join按业务数据数据集分组数据集
        DataSet joinedResultDataSet = null;
        // 业务数据组名称数据集
        DataSet bizItemGroupNameDataSet = null;
        // 最终结果数据集
        DataSet resultDataSet = null;
        // 业务数据单据数据集（未join）
        DataSet bizDataBillDataSet1 = null;
        // 业务数据单据数据集（未join）-copy
        DataSet copyEntBizDataBillDataSet = null;
        // 业务数据单据明细数据集
        DataSet bizDataBillEntDataSet = null;
        // 业务数据单据明细数据集-copy
        DataSet copyEntDataSet = null;
        // 按业务数据单据分组数据集
        DataSet groupedEntDataSet = null;
        // 按业务数据单据分组员工数据集
        DataSet groupedEntEmpDataSet = null;
        // 失败单据join失败人数数据集
        DataSet billDataSet2 = null;
        // 业务数据单据明细数据集-失败
        DataSet billEntFailDataSet = null;
        // 按业务数据单据分组数据集-失败人数
        DataSet groupedEntFailDataSet = null;

        // Every intermediate data set is declared above so the finally block can close each one
        // that was created, even when a later step throws.
        try {
            // 获取业务数据单据数据集
            bizDataBillDataSet1 = this.getBizDataBillDataSet(filterMap, null);
            // The ids are read from a copy, so bizDataBillDataSet1 itself is still unread for the
            // join below. The ids list every submitted bill that passes the filters.
            copyEntBizDataBillDataSet = bizDataBillDataSet1.copy();
            // 获取业务数据单据ids
            List<Long> bizDataBillIds = getBizDataBillIds(copyEntBizDataBillDataSet);
            // 获取业务数据单据分录数据集
            bizDataBillEntDataSet = getBizDataBillEntDataSet(bizDataBillIds, null);
            // The copy gives a second pass over the entries. Below, grouping by (employee, bill)
            // and then by bill counts distinct employees per bill as empcount, while grouping the
            // copy by bill counts raw rows as entcount. For example, a bill with rows for employee
            // A twice and B once gets empcount 2 and entcount 3. Left joins keep bills without
            // entries, with null counts.
            copyEntDataSet = bizDataBillEntDataSet.copy();
            // 统计实际组数 分组（员工岗位副表id，单据id）->分组（单据id）->统计单据id组数
            groupedEntEmpDataSet = bizDataBillEntDataSet.groupBy(new String[]{"empposorgrel", "bizdatabillid"}).finish()
                                         .groupBy(new String[]{"bizdatabillid"}).count("empcount").finish();
            // 获取按单据id分组数据集（人次）
            groupedEntDataSet = copyEntDataSet.groupBy(new String[]{"bizdatabillid"}).count("entcount").finish();
            // 将单据明细按分录分组，计算人次，并join到单据表，更新存入单据数据集
            bizDataBillDataSet = bizDataBillDataSet1.join(groupedEntEmpDataSet, JoinType.LEFT).on("id", "bizdatabillid")
                                         .select(new String[]{"id", "billno", "bizitemgroup", "personcount", "bizdatacount", "submitfailednum", "empcount"}).finish()
                                         .join(groupedEntDataSet, JoinType.LEFT).on("id", "bizdatabillid")
                                         .select(new String[]{"billno", "bizitemgroup", "personcount", "bizdatacount", "submitfailednum", "empcount", "entcount"}).finish();


            // 赋值bizDataBillDataSet为临时数据集
            copyBizDataBillDataSet = bizDataBillDataSet.copy();

            // 业务数据单据按业务数据组分组数据集
            groupedBizDataBillDataSet = bizDataBillDataSet.groupBy(new String[]{"bizitemgroup"}).sum("personcount", "persontime").sum("bizdatacount", "bizdatanum")
                                                // 员工数及分录行数
                                                .sum("empcount").sum("entcount").finish();
            // 赋值groupedBizDataBillDataSet为临时数据集
            copyGroupedBizDataBillDataSet = groupedBizDataBillDataSet.copy();

            // 业务数据单据
            List<String> dataStatus = new ArrayList<>(2);
            // Failed bills are queried with the same filters plus a batch status of partly or
            // fully failed. Their submitfailednum is summed per group later.
            dataStatus.add(BizDataStatusEnum.PART_PRESENT.getCode());
            dataStatus.add(BizDataStatusEnum.ALL_FAILED_PRESENT.getCode());
            // 获取批次状态（“部分失败”、“全部失败”）的单据数据集
            billDataSet1 = this.getBizDataBillDataSet(filterMap, dataStatus);


            // Entries with status "2" are taken from all filtered bills. Because of the join
            // below, only those belonging to failed bills count toward empfailcount.
            List<String> bizDataStatus = new ArrayList<>();
            bizDataStatus.add("2");
            // 业务数据单据分录数据集
            billEntFailDataSet = getBizDataBillEntDataSet(bizDataBillIds, bizDataStatus);
            // 统计实际组数 分组（员工岗位副表id，单据id）->分组（单据id）->统计单据id组数
            groupedEntFailDataSet = billEntFailDataSet.groupBy(new String[]{"empposorgrel", "bizdatabillid"}).finish()
                                            .groupBy(new String[]{"bizdatabillid"}).count("empfailcount").finish();
            // A left join keeps failed bills with no status "2" entries. The group sums then give
            // one row per group with submitfailednum and empfailcount.
            billDataSet2 = billDataSet1.join(groupedEntFailDataSet, JoinType.LEFT).on("id", "bizdatabillid")
                    .select(new String[]{"bizitemgroup", "submitfailednum", "empfailcount"}).finish();

            // 组统计
            submitFailedNumDataSet = billDataSet2.groupBy(new String[]{"bizitemgroup"}).sum("submitfailednum").sum("empfailcount").finish();
            // 获取业务数据单据号集合
            List<String> billNumbers = this.getBizDataBillNumbers(copyBizDataBillDataSet);
            // 获取业务数据组ids
            List<Long> bizItemGroupIds = getBizItemGroupIds(groupedBizDataBillDataSet);
            // 获取业务数据集合
            bizDataDataSet = this.getBizDataSet(billNumbers, filterMap);
            // 分组统计（业务数据code，组别，状态）
            // 然后分组统计（组别，状态）
            // 获得DataSet(组别，状态，count(bizDataCode))
            groupBizDataSet = bizDataDataSet.groupBy(new String[]{"bizdatacode", "bizitemgroup", "bizdatastatus"}).finish()
                                      .groupBy(new String[]{"bizitemgroup", "bizdatastatus"}).count(ALIAS_BIZDATASTATUSCOUNT).finish();

            // 创建动态空数据集
            Collection<Object[]> collection = new ArrayList<>();
            // The pivot set is built from an empty collection. The group arrays added to that
            // collection in the loop below are its rows in the join further down.
            RowMeta rowMeta = RowMetaFactory.createRowMeta(BIZ_DATA_FIELDS, BIZ_DATA_TYPES);
            CollectionInput inputs = new CollectionInput(rowMeta, collection);
            tempBizDataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});

            // join业务数据分组表，转置列头（业务数据状态）为列
            Object[] tempData = new Object[BIZ_DATA_FIELDS.length];
            // Each row is one (group, status) pair from groupBizDataSet. A first grouping by code
            // makes the count per distinct business data code: codes X, X and Y in group G with
            // status "1" count as 2.
            for (Row row : groupBizDataSet) {
                // 当前业务数据组id
                String tempBizItemGroup = row.getString(BIZ_DATA_FIELDS[0]);
                // 判断是否同一集合
                if (!tempBizItemGroup.equals(tempData[0])) {
                    // A new array starts whenever the group differs from the previous row's group,
                    // so rows of one group must come consecutively to land in a single array.
                    // Slots for statuses that never appear stay null.
                    tempData = new Object[BIZ_DATA_FIELDS.length];
                    collection.add(tempData);
                }
                // The group id is stored as a string, and the next row's group is compared against
                // this string.
                tempData[0] = tempBizItemGroup;
                // 设置状态人数
                setStatusAmount(tempData, row);
            }

            // Both joins are left joins from the grouped bills, so every group with submitted
            // bills keeps a row even without failures or business data. The second select takes
            // the four status counts from the pivot set.
            joinedResultDataSet = copyGroupedBizDataBillDataSet.join(submitFailedNumDataSet, JoinType.LEFT)
                                          .on("bizitemgroup", "bizitemgroup")
                                          .select(new String[]{"bizitemgroup", "persontime", "bizdatanum", "submitfailednum", "empcount", "empfailcount", "entcount",}).finish()
                                          .join(tempBizDataSet, JoinType.LEFT)
                                          .on("bizitemgroup", "bizitemgroup")
                                          .select(new String[]{"bizitemgroup", "persontime", "bizdatanum", "submitfailednum", "empcount", "empfailcount", "entcount"}, RIGHT_TABLE_FIELDS).finish();

            // 获取业务数据集合name名称
            bizItemGroupNameDataSet = this.getBizItemGroupName(bizItemGroupIds);

            // join业务数据集合name
            resultDataSet = joinedResultDataSet.join(bizItemGroupNameDataSet)
                                    .on("bizitemgroup", "id")
                                    .select(LEFT_TABLE_FIELDS, RIGHT_TABLE_FIELDS).finish();

            //设置table值
            setEntryEntity(dataModel, resultDataSet);
        } finally {
            // Each set is closed only if it was created, so an exception partway through the
            // pipeline still frees every earlier set.
            if (null != bizDataBillDataSet) {
                bizDataBillDataSet.close();
            }

            if (null != groupedBizDataBillDataSet) {
                groupedBizDataBillDataSet.close();
            }

            if (null != copyBizDataBillDataSet) {
                copyBizDataBillDataSet.close();
            }

            if (null != submitFailedNumDataSet) {
                submitFailedNumDataSet.close();
            }

            if (null != billDataSet1) {
                billDataSet1.close();
            }

            if (null != copyGroupedBizDataBillDataSet) {
                copyGroupedBizDataBillDataSet.close();
            }

            if (null != bizDataDataSet) {
                bizDataDataSet.close();
            }

            if (null != groupBizDataSet) {
                groupBizDataSet.close();
            }

            if (null != tempBizDataSet) {
                tempBizDataSet.close();
            }

            if (null != joinedResultDataSet) {
                joinedResultDataSet.close();
            }

            if (null != bizItemGroupNameDataSet) {
                bizItemGroupNameDataSet.close();
            }

            if (null != resultDataSet) {
                resultDataSet.close();
            }

            if (null != bizDataBillDataSet1) {
                bizDataBillDataSet1.close();
            }

            if (null != copyEntBizDataBillDataSet) {
                copyEntBizDataBillDataSet.close();
            }

            if (null != bizDataBillEntDataSet) {
                bizDataBillEntDataSet.close();
            }

            if (null != copyEntDataSet) {
                copyEntDataSet.close();
            }

            if (null != groupedEntDataSet) {
                groupedEntDataSet.close();
            }

            if (null != groupedEntEmpDataSet) {
                groupedEntEmpDataSet.close();
            }
            if (null != billDataSet2) {
                billDataSet2.close();
            }

            if (null != billEntFailDataSet) {
                billEntFailDataSet.close();
            }

            if (null != groupedEntFailDataSet) {
                groupedEntFailDataSet.close();
            }
        }
    }

    /**
     * 获取业务数据单据号集合
     *
     * @param dataSet
     * @return
     */
    private List<String> getBizDataBillNumbers(DataSet dataSet) {
        // Reads the set to its end, so the caller passes a copy when the set is needed again. The
        // list keeps duplicate bill numbers.
        List<String> billNumbers = new ArrayList<>(10);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            billNumbers.add(row.getString("billno"));
        }

        return billNumbers;
    }

    /**
     * 获取业务数据单据id集合
     *
     * @param dataSet
     * @return
     */
    private List<Long> getBizDataBillIds(DataSet dataSet) {
        // Consumes the given set; the caller passes the copy made for this purpose.
        List<Long> billIds = new ArrayList<>(10);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            billIds.add(row.getLong("id"));

        }

        return billIds;
    }

    /**
     * 获取业务数据组集合
     *
     * @param groupedBizDataBillDataSet
     * @return
     */
    private List<Long> getBizItemGroupIds(DataSet groupedBizDataBillDataSet) {
        // Consumes groupedBizDataBillDataSet, which is why the join in handleData uses
        // copyGroupedBizDataBillDataSet instead.
        List<Long> bizItemGroupIds = new ArrayList<>(10);

        while (groupedBizDataBillDataSet.hasNext()) {
            Row row = groupedBizDataBillDataSet.next();

            bizItemGroupIds.add(row.getLong("bizitemgroup"));
        }

        return bizItemGroupIds;
    }


    /**
     * 获取业务数据单据数据集
     *
     * @param filterMap
     * @param dataStatus
     * @return
     */
    private DataSet getBizDataBillDataSet(Map<String, Object> filterMap, List<String> dataStatus) {
        // Only bills with status "C" are counted, limited by the business organization permission
        // and by the home filters applied through getFilter with flag 1.
        QFilter bizDataBillFilter = new QFilter("billstatus", "=", "C");
        // A null or empty status list, as in the first call from handleData, means no batch status
        // condition.
        if (!SWCListUtils.isEmpty(dataStatus)) {
            bizDataBillFilter.and("datastatus", "in", dataStatus);
        }
        // 设置业务组织权限过滤条件
        bizDataBillFilter.and(BizDataHelper.assembleOrgFilterByBizOrgPerm());

        // 设置首页过滤条件
        this.getFilter(filterMap, bizDataBillFilter, 1);


        // Rows come newest first by createtime. The later groupings do not depend on that order.
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "hpdi_bizdatabill",
                BIZ_DATA_SELECT_FIELDS,
                new QFilter[]{bizDataBillFilter},
                "createtime desc");
    }

    /**
     * 获取业务数据明细数据集
     *
     * @param bizDataBillIds
     * @param bizDataStatus
     * @return
     */
    private DataSet getBizDataBillEntDataSet(List<Long> bizDataBillIds, List<String> bizDataStatus) {
        // 单据id过滤条件
        QFilter bizDataBillEntFilter = new QFilter("bizdatabillid", "in", bizDataBillIds);

        // Without a status list all entries of the given bills are returned. handleData passes
        // ["2"] to get only entries counted as failed.
        if (!SWCListUtils.isEmpty(bizDataStatus)) {
            bizDataBillEntFilter.and("bizdatastatus", "in", bizDataStatus);
        }

        // 业务数据维度过滤
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem(
                "0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac");


        // A null set of dimension ids adds no dimension condition. Any non-null set, even an empty
        // one, becomes an "in" condition on bizdatadim.id.
        if (null != bizDataDimIds) {
            QFilter bizDataDimFilter = new QFilter("bizdatadim.id", "in", bizDataDimIds);
            bizDataBillEntFilter.and(bizDataDimFilter);
        }

        // No sort order is given. The result is only grouped by handleData.
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "hpdi_bizdatabillent",
                BIZ_DATA_ENT_SELECT_FIELDS,
                new QFilter[]{bizDataBillEntFilter},
                null);
    }

    /**
     * 获取业务数据
     *
     * @param billNumbers
     * @param filterMap
     * @return
     */
    private DataSet getBizDataSet(List<String> billNumbers, Map<String, Object> filterMap) {
        // Business data is linked to bills by bill number through applyno, not by bill id.
        QFilter bizDataFilter = new QFilter("applyno", "in", billNumbers);

        // Flag 0 filters by submitdate and adds no data rule filters, unlike the bill query.
        this.getFilter(filterMap, bizDataFilter, 0);

        // 业务数据维度过滤
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem(
                "0NXW1VOPH+QV", "hpdi_allbizdata", "47150e89000000ac");

        // Same dimension rule as for bill entries: null means no condition, any other set limits
        // bizdatadim.id.
        if (null != bizDataDimIds) {
            QFilter bizDataDimFilter = new QFilter("bizdatadim.id", "in", bizDataDimIds);
            bizDataFilter.and(bizDataDimFilter);
        }


        // The group id is aliased to bizitemgroup so the data set groups and joins on the same
        // name as the bill sets.
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "hpdi_bizdata",
                "bizitemgroup.id as bizitemgroup,bizdatastatus,bizdatacode",
                new QFilter[]{bizDataFilter},
                null);
    }

    /**
     * 设置过滤条件
     *
     * @param filterMap 表单上的过滤条件
     * @param filter    查询过滤条件
     * @param flag      1为审核日期，0为申报日期
     */
    private void getFilter(Map<String, Object> filterMap, QFilter filter, int flag) {
        // An empty map adds no date or group conditions. When it is not empty, the group key is
        // unboxed to long, which works because handleHomeFilter puts all three keys together.
        if (!filterMap.isEmpty()) {
            // 申报日期范围
            Date startDate = (Date) filterMap.get("datarange_startdate");
            // Both dates must be present before a range is added; a single bound is never applied.
            Date endDate = (Date) filterMap.get("datarange_enddate");
            // 获得业务项目组ID
            long bizItemGroupId = (long) filterMap.get("bizitemgroup");
            if (startDate != null && endDate != null) {
                // Bills are matched on auditdate and business data on submitdate. hyperLinkClick
                // picks the same date kind for each column.
                if (flag == 1) {
                    // 审核日期筛选
                    filter.and("auditdate", ">=", startDate);
                    filter.and("auditdate", "<=", endDate);
                } else {
                    // 提交日期筛选
                    filter.and("submitdate", ">=", startDate);
                    filter.and("submitdate", "<=", endDate);
                }
            }
            // An id of 0 means no group was chosen.
            if (bizItemGroupId != 0) {
                // 业务项目组ID
                filter.and("bizitemgroup", "=", bizItemGroupId);
            }
        }

        // 只有查询单据才需要过滤权限
        if (flag == 1) {
            // 数据权限过滤
            List<QFilter> permissionFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                    "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");

            // Each data rule filter is ANDed into the given filter, so a row must satisfy all of
            // them. A null or empty list adds nothing.
            if (null != permissionFilters && permissionFilters.size() > 0) {
                permissionFilters.stream().forEach(permissionFilter -> {
                    filter.and(permissionFilter);

                    // Logs the property and value of every applied rule filter.
                    BizDataStatusTrackPlugin.logger.info(MessageFormat.format("BizDataStatusTrackPlugin-getDateFilter,permissionFilter.getProperty()={0},permissionFilter.getValue()={1}", permissionFilter.getProperty(), permissionFilter.getValue().toString()));

                });
            }
        }


    }


    /**
     * 设置状态数量
     *
     * @param tempData
     * @param row
     */
    private void setStatusAmount(Object[] tempData, Row row) {
        // Maps each status code to a fixed pivot slot: "1" to slot 1, "4" to slot 2, "3" to slot
        // 3, "6" to slot 4. Any other status is ignored, so those records show in no column.
        String bizDataStatus = row.getString("bizdatastatus");

        // A later row with the same status for the same group would overwrite the slot, but the
        // grouping before it gives one row per (group, status).
        switch (bizDataStatus) {
            case "1":
                tempData[1] = row.getInteger(ALIAS_BIZDATASTATUSCOUNT);
                break;
            case "4":
                tempData[2] = row.getInteger(ALIAS_BIZDATASTATUSCOUNT);
                break;
            case "3":
                tempData[3] = row.getInteger(ALIAS_BIZDATASTATUSCOUNT);
                break;
            case "6":
                tempData[4] = row.getInteger(ALIAS_BIZDATASTATUSCOUNT);
                break;
            default:
                break;
        }
    }

    /**
     * 通过业务数据组id集合查询业务数据组名字
     *
     * @param bizItemGroupIds
     * @return 业务数据组名数据集
     */
    private DataSet getBizItemGroupName(List<Long> bizItemGroupIds) {
        // Returns id and bizitemgroupname for each listed group. handleData joins on id, without
        // an explicit JoinType.
        QFilter filter = new QFilter("id", "in", bizItemGroupIds);

        // The group ids are read from the grouped bill set, so names are fetched only for groups
        // that have submitted bills.
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "hsbs_bizitemgroup",
                "id,name as bizitemgroupname",
                new QFilter[]{filter},
                null);
    }

    /**
     * Creates the grid rows in a single batch. When not in popup mode it stops after
     * DISPLAY_NUMBER rows have been written.
     */
    private void setEntryEntity(IDataModel dataModel, DataSet resultDataSet) {
        Object more = this.getView().getFormShowParameter().getCustomParam(KEY_MORE);
        // True on the card and false in the popup.
        boolean isControlPageNum = null == more || !SWCStringUtils.equals((String) more, "1");

        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // Row creation happens between beginInit and endInit, and updateView then refreshes the
        // grid on the client.
        model.beginInit();

        TableValueSetter setter = new TableValueSetter();
        int index = 0;
        // Rows with a null or 0 entcount are skipped and do not use up a display slot. With seven
        // groups of which two have no entries, the card shows the first five that have entries.
        while (resultDataSet.hasNext() && (!isControlPageNum || index < DISPLAY_NUMBER)) {
            Row row = resultDataSet.next();
            // entcount is the summed entry row count per group. It decides whether the group is
            // shown at all.
            Integer bizDataNum = row.getInteger("entcount");
            // 过滤分录数为0的业务数据组
            if (null != bizDataNum && 0 != bizDataNum) {
                this.setTableValueSetter(setter, index, row);
                ++index;
            }

        }

        // index is both the setter row and the grid row used by setForeColor, so colors line up
        // with the rows created here.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * tableValue赋值
     *
     * @param setter
     * @param index
     * @param row
     */
    private void setTableValueSetter(TableValueSetter setter, int index, Row row) {
        // Reads positions 5, 7 and 6 (empcount, entcount and empfailcount) but writes them into
        // positions 2, 3 and 4 (persontime, bizdatanum and submitfailednum). The grid's person,
        // data and failure columns therefore show the employee and entry counts.
        String bizItemGroupName = row.getString(LEFT_TABLE_FIELDS[1]);
        // Shown as persontime: the distinct employee count per group.
        Integer personTime = row.getInteger(LEFT_TABLE_FIELDS[5]);
        Integer bizDataNum = row.getInteger(LEFT_TABLE_FIELDS[7]);
        Integer idCount = row.getInteger(LEFT_TABLE_FIELDS[6]);

        setter.set(LEFT_TABLE_FIELDS[0], row.getString(LEFT_TABLE_FIELDS[0]), index);
        setter.set(LEFT_TABLE_FIELDS[1], bizItemGroupName, index);
        // Null or 0 is written unchanged. Any other value is formatted as text with the default
        // locale's grouping, for example 12345 becomes "12,345" in a locale that groups thousands
        // with commas.
        setter.set(LEFT_TABLE_FIELDS[2], isEmpty(personTime) ? personTime : DecimalFormat.getNumberInstance().format(personTime), index);
        setter.set(LEFT_TABLE_FIELDS[3], isEmpty(bizDataNum) ? bizDataNum : DecimalFormat.getNumberInstance().format(bizDataNum), index);
        setter.set(LEFT_TABLE_FIELDS[4], isEmpty(idCount) ? idCount : DecimalFormat.getNumberInstance().format(idCount), index);

        // Only a nonzero failure count gets the FORE_COLOR_FB2323 foreground.
        if (!isEmpty(idCount)) {
            setForeColor(LEFT_TABLE_FIELDS[4], index, FORE_COLOR_FB2323);
        }

        setRightTableValueSetter(setter, index, row);
    }

    /**
     * Writes the four status counts from the pivot. Groups with no business data of a status get
     * null here.
     */
    private void setRightTableValueSetter(TableValueSetter setter, int index, Row row) {
        Integer toCalculatePayrollNum = row.getInteger(RIGHT_TABLE_FIELDS[0]);
        Integer failedTransferPayrollNum = row.getInteger(RIGHT_TABLE_FIELDS[1]);
        Integer transferredPayrollNum = row.getInteger(RIGHT_TABLE_FIELDS[2]);
        Integer rejectTransferPayrollNum = row.getInteger(RIGHT_TABLE_FIELDS[3]);

        // Same rule as the left columns: null and 0 stay raw, other numbers become
        // locale-formatted text.
        setter.set(RIGHT_TABLE_FIELDS[0], isEmpty(toCalculatePayrollNum) ? toCalculatePayrollNum : DecimalFormat.getNumberInstance().format(toCalculatePayrollNum), index);
        setter.set(RIGHT_TABLE_FIELDS[1], isEmpty(failedTransferPayrollNum) ? failedTransferPayrollNum : DecimalFormat.getNumberInstance().format(failedTransferPayrollNum), index);
        setter.set(RIGHT_TABLE_FIELDS[2], isEmpty(transferredPayrollNum) ? transferredPayrollNum : DecimalFormat.getNumberInstance().format(transferredPayrollNum), index);
        setter.set(RIGHT_TABLE_FIELDS[3], isEmpty(rejectTransferPayrollNum) ? rejectTransferPayrollNum : DecimalFormat.getNumberInstance().format(rejectTransferPayrollNum), index);

        // Every status column with a nonzero count gets the same FORE_COLOR_FB2323 foreground.
        if (!isEmpty(toCalculatePayrollNum)) {
            setForeColor(RIGHT_TABLE_FIELDS[0], index, FORE_COLOR_FB2323);
        }

        if (!isEmpty(failedTransferPayrollNum)) {
            setForeColor(RIGHT_TABLE_FIELDS[1], index, FORE_COLOR_FB2323);
        }

        if (!isEmpty(transferredPayrollNum)) {
            setForeColor(RIGHT_TABLE_FIELDS[2], index, FORE_COLOR_FB2323);
        }

        if (!isEmpty(rejectTransferPayrollNum)) {
            setForeColor(RIGHT_TABLE_FIELDS[3], index, FORE_COLOR_FB2323);
        }
    }

    /**
     * Sends the style of one cell per call, so styling a whole row takes one call per column.
     */
    private void setForeColor(String fieldKey, int rowIndex, String foreColor) {
        EntryGrid entryGrid = this.getControl("entryentity");
        ArrayList<CellStyle> cellStyles = new ArrayList<>();
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setRow(rowIndex);
        cellStyle.setForeColor(foreColor);
        cellStyles.add(cellStyle);

        // Each call passes a list with a single style for the given field and row.
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * Treats null and 0 alike, both for display and for coloring.
     */
    private boolean isEmpty(Integer number) {
        return null == number || 0 == number;
    }

    /**
     * 跳转业务数据单据详情列表
     *
     * @param customParam
     */
    private void openBizDataListPage(Map<String, Object> customParam, long bizItemGroupId) {

        // 当前业务项目组维度
        DynamicObject bizItemGroup = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOriginalOne(
                "id,modeltype",
                bizItemGroupId);

        // With no group found, only a log line is written and no list opens.
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            BizDataStatusTrackPlugin.logger.info("BizDataStatusTrackPlugin-openBizDataListPage queryBizItemGroupModelType result is empty!");
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();

        // The list opens in a new main tab, not as a modal.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);


        // The model type decides which list form opens: "1" opens hpdi_bizdatalist and "2" opens
        // hpdi_bizdataherizonlist.
        String modelType = bizItemGroup.getString("modeltype");

        BizDataStatusTrackPlugin.logger.info("BizDataStatusTrackPlugin-openBizDataListPage queryBizItemGroupModelType is:{}", modelType);

        // For any other value, showForm is called without a form id having been set.
        switch (modelType) {
            case "1":
                formShowParameter.setCustomParam("condition", customParam);
                formShowParameter.setFormId("hpdi_bizdatalist");
                break;
            case "2":
                formShowParameter.setCustomParam("condition", customParam);

                // The horizontal list also gets the group id as its own parameter, outside the
                // condition map.
                formShowParameter.setCustomParam("bizitemgroup", bizItemGroupId);
                formShowParameter.setFormId("hpdi_bizdataherizonlist");
                break;
            default:
                break;
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开业务数据单据，传入日期范围customParam
     *
     * @param customParam
     */
    private void openBizDataBillListPage(Map<String, Object> customParam) {
        // Opens the bill list in a new main tab. The condition map carries the auditdate range,
        // group, failed statuses and marker.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hpdi_bizdatabill");

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCustomParam("condition", customParam);

        // Filter scheme "0" is passed to the bill list, which receives its restrictions through
        // the condition parameter.
        showParameter.setFilterSchemeId("0");

        this.getView().showForm(showParameter);
    }
}
