/*
 * Drives the business data import error log list. It limits rows by data rule and organization
 * permissions, shows a combined match failure count per row, presets filter panel defaults, and
 * opens the business data bill behind a clicked bill number. The custom list data provider and
 * packageData share mapMatchFailMap. Each page fetch loads the error logs of that page and stores,
 * per primary key, the sum of multi-match and no-match file counts, which packageData reads when
 * formatting the "matchfailnum" column. Item group choices in the filter panel and in its F7 list
 * are narrowed by the same organization permission filter.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataErrorList extends AbstractListPlugin {

    /** 操作时间 */
    private static final String OPERATETIME = "operatetime";
    /**
     * Holds the match failure count per error log primary key and is replaced on every page fetch.
     * While it is null, packageData leaves the column as it is.
     */
    private Map<Object, Integer> mapMatchFailMap;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        ListDataProvider defaultListDataProvider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The page rows come from the base provider, and their primary keys are used to
                // load the full error log records for the counts.
                DynamicObjectCollection rows = super.getData(start, limit);
                Object[] pkIds = rows.stream().map(DataEntityBase::getPkValue).toArray();
                // Example: a log with matchmorefilenum 2 and notmatchfilenum 1 maps to 3.
                mapMatchFailMap = Arrays.stream(HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.query(pkIds))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy.getInt("matchmorefilenum")
                        + dy.getInt("notmatchfilenum")));
                return rows;
            }
        };
        args.setListDataProvider(defaultListDataProvider);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 用户授权数据权限规则
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
                "hpdi_bizdataerrorlog", "47150e89000000ac");
        // Data rule filters are added only when the service returns a list; the organization
        // filter below is added in every case.
        if (authorizedDataRuleQFilter != null) {
            evt.getQFilters().addAll(authorizedDataRuleQFilter);
        }
        // 组织过滤器
        QFilter orgFilter = BizDataHelper.assembleOrgFilterByBizOrgPerm();
        evt.getQFilters().add(orgFilter);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        String fieldKey = ((ColumnDesc)evt.getSource()).getFieldKey();
        if (mapMatchFailMap != null && "matchfailnum".equals(fieldKey)) {
            Integer matchFailNum = mapMatchFailMap.get(evt.getRowData().getPkValue());
            // 匹配失败数为0时不显示
            evt.setFormatValue(matchFailNum == 0 ? null : matchFailNum);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilterColumnList != null) {
            // A "condition" parameter from the caller supplies the operatetime range from
            // startdate and enddate, and optionally the item group name.
            Map<String, Object> customParam = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("condition");
            if (customParam != null && customParam.size() > 0) {
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                    String fieldName = commFilter.getFieldName();
                    if (OPERATETIME.equals(fieldName)) {
                        commFilter
                            .setDefaultValues(new Object[] {customParam.get("startdate"), customParam.get("enddate")});
                    }
                    // The item group default is set only when the condition carries one, and it is
                    // converted to a string.
                    if (fieldName.equals("bizitemgroup.name") && customParam.get("bizitemgroup") != null) {
                        commFilter.setDefaultValues(new Object[] {String.valueOf(customParam.get("bizitemgroup"))});
                    }

                }
            } else {
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                    String fieldName = commFilter.getFieldName();
                    if (OPERATETIME.equals(fieldName)) {
                        // Without a condition, operatetime defaults to the last 30 days: from
                        // midnight of the day 30 days before now until the current moment.
                        Date startDate = SWCDateTimeUtils.truncateDate(SWCDateTimeUtils.addDay(new Date(), -30L));
                        Date endDate = new Date();
                        commFilter.setDefaultValues(new Object[] {SWCDateTimeUtils.format(startDate, null, null, null),
                            SWCDateTimeUtils.format(endDate, null, null, null)});
                    }
                }
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 单击单据编号，打开关联单据
        if (SWCStringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())) {
            // 获取导入错误日志ID
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            // The focused row's primary key is the error log id.
            Long id = (Long)listView.getFocusRowPkId();
            DynamicObject errorObj =
                HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.queryOne("billno", id);
            DynamicObject bizDataBill = null;
            // The bill is looked up only when the error log exists and has a non-empty bill
            // number; otherwise bizDataBill stays null and the "not found" notification is shown.
            if (!SWCObjectUtils.isEmpty(errorObj) && !SWCStringUtils.isEmpty(errorObj.getString("billno"))) {
                // 获取业务数据提报单据
                bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, org.id",
                    new QFilter[] {new QFilter("billno", "=", errorObj.getString("billno"))});
            }
            if (SWCObjectUtils.isEmpty(bizDataBill)) {
                // 提示：“关联单据不存在”
                this.getView().showErrorNotification(ResManager.loadKDString("关联单据不存在", "BizDataList_0",
                    "swc-hpdi-formplugin", new Object[0]));
                return;
            }
            if (bizDataBill != null) {
                // The user needs permission on the bill's own organization before it is opened.
                if (!BizDataHelper.hasOrgPermission(bizDataBill.getLong("org.id"))) {
                    // 提示：“您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。”
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", "BizDataList_10",
                            "swc-hpdi-formplugin", new Object[0]));
                    return;
                }

                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("hpdi_bizdatabill");
                parameter.setPkId(bizDataBill.getLong("id"));
                // The bill opens in view status in a new main tab page.
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 按组织权限过滤过滤面板中的业务项目组
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 当前过滤字段名称
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemgroup.name":
                // Item group choices in the panel get the organization permission filter for
                // "hsbs_bizitemgroup" built for the "hpdi_bizdatabill" form.
                List<QFilter> filters = args.getQFilters();
                // 组织权限过滤器
                QFilter orgFilter =
                    SWCPermissionServiceHelper.getOrgFilterByOrgPerm("0NXW1VOPH+QV",
                        "hpdi_bizdatabill", "47150e89000000ac", "hsbs_bizitemgroup");
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 按组织权限过滤过滤面板F7列表中的业务项目组
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 当前过滤字段名称
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemgroup.name":
                // The F7 list gets the same filter as the panel column, so both offer the same
                // item groups.
                List<QFilter> filters = args.getQfilters();
                // 组织权限过滤器
                QFilter orgFilter =
                    SWCPermissionServiceHelper.getOrgFilterByOrgPerm("0NXW1VOPH+QV",
                        "hpdi_bizdatabill", "47150e89000000ac", "hsbs_bizitemgroup");
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }

}
