/*
 * Fills a homepage card with counts of business-data bills created within the parent view's date
 * range, and opens the bill list when one of those counts is clicked. beforeBindData reads the
 * range and an optional business item group from the parent model and widens the dates to whole
 * days. It then calls showManualSubmissionBill, which sorts the bills into status buckets, counts
 * distinct people per bucket and writes three labels for each bucket. afterDoOperation rebuilds
 * the same range and group as a condition map and passes it to OpenListPage, so the list shows the
 * bills behind the clicked count.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hpdi.business.bizdata.enums.BizDataStatusEnum;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataBillCardPlugin  extends AbstractBillPlugIn {
    private static final Log LOGGER = LogFactory.getLog(BizDataBillCardPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // 工作台域检查
        SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(args);
        super.preOpenForm(args);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Nothing is computed unless BizDataErrorComparePlugin.validateRightDate accepts the view;
        // otherwise no label is written here.
        if (BizDataErrorComparePlugin.validateRightDate(this.getView())) {
            Date startDate = (Date) getView().getParentView().getModel().getValue("datarange_startdate");
            Date endDate = (Date) getView().getParentView().getModel().getValue("datarange_enddate");
            // Both ends of the range are required; if either is missing, no query runs and the
            // labels are left as they are.
            if (SWCObjectUtils.isEmpty(startDate) || SWCObjectUtils.isEmpty(endDate)) {
                return;
            }
            DynamicObject bizDataModuleDy = (DynamicObject) getView().getParentView().getModel().getValue("bizitemgroup");
            // A missing business item group becomes 0, which showManualSubmissionBill reads as "no
            // group filter".
            long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 : bizDataModuleDy.getLong("id");
            try {
                // Moves the start to midnight and the end to 23:59:59 so the whole end day is
                // included, e.g. any time on day A to any time on day B becomes A 00:00:00 to B
                // 23:59:59.
                startDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
                endDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
            } catch (ParseException parseException) {
                // If reparsing fails, only the message is logged, and the query still runs with
                // the dates as read from the parent model.
                LOGGER.info(parseException.getMessage());
            }
            showManualSubmissionBill(startDate, endDate, bizDataModule);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (BizDataErrorComparePlugin.validateRightDate(this.getView())) {
            // The operation key names which count was clicked; each branch below adds that count's
            // status condition before opening the list.
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            String operateKey = formOperate.getOperateKey();
            Date startDate = (Date) getView().getParentView().getModel().getValue("datarange_startdate");
            Date endDate = (Date) getView().getParentView().getModel().getValue("datarange_enddate");
            DynamicObject bizDataModuleDy = (DynamicObject) getView().getParentView().getModel().getValue("bizitemgroup");
            long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 : bizDataModuleDy.getLong("id");
            // This map reaches the list page as the custom parameter "condition", and its keys are
            // field names there.
            Map<String, Object> customParam = new HashMap<>();
            List<String> datarange = new ArrayList<>();
            // Uses the same whole-day widening as beforeBindData, but keeps the bounds as strings,
            // so the list covers the same creation window the card counted.
            datarange.add(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
            datarange.add(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
            customParam.put("createtime", datarange);
            // The group is added only when one is set, which mirrors the optional group filter in
            // showManualSubmissionBill.
            if(bizDataModule != 0){
                customParam.put("bizitemgroup", bizDataModule);
            }
            if ("donothing_temporarystoragecount".equals(operateKey)) {
                customParam.put("billstatus", new String[]{"A"});
                OpenListPage(customParam);
            } else if ("donothing_underapprovalcount".equals(operateKey)) {
                // Both D and B are passed because the under-approval count merges these two bill
                // statuses.
                customParam.put("billstatus", new String[]{"D", "B"});
                OpenListPage(customParam);
            } else if ("donothing_waitsubmit".equals(operateKey)) {
                customParam.put("billstatus", new String[]{"G"});
                OpenListPage(customParam);
            } else if ("donothing_approvalfailedcount".equals(operateKey)) {
                customParam.put("billstatus", new String[]{"E"});
                OpenListPage(customParam);
            } else if ("donothing_dataexceptioncount".equals(operateKey)) {
                // This count is driven by data status, not bill status, so the list includes
                // partial and all-failed bills whatever their bill status.
                List<String> dataStatus = new ArrayList<>();
                dataStatus.add(BizDataStatusEnum.ALL_FAILED_PRESENT.getCode());
                dataStatus.add(BizDataStatusEnum.PART_PRESENT.getCode());
                customParam.put("datastatus", dataStatus);
                OpenListPage(customParam);
            }
        }
    }


    /**
     * Builds one filter from the date range, the optional group, the data-rule permission filters
     * and the permitted orgs, then loads the matching bills once. For each bucket it keeps the
     * bill ids and sums bizdatacount as the entry count. Distinct person counts are then taken
     * from the entries of those ids.
     */
    private void showManualSubmissionBill(Date startDate, Date endDate, long bizItemGroup) {
        //临时、待提交数据总人次及条次
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        // Both bounds are inclusive, so a bill created exactly at either bound is counted.
        QFilter filter = new QFilter("createtime", ">=", startDate);
        filter.and(new QFilter("createtime", "<=", endDate));
        if (bizItemGroup != 0) {
            filter.and(new QFilter("bizitemgroup", "=", bizItemGroup));
        }
        // Each authorized data-rule filter is ANDed onto the filter; a null or empty list adds no
        // restriction.
        if (permissionFilter != null && permissionFilter.size() > 0) {
            permissionFilter.stream().forEach(perFilter -> filter.and(perFilter));
        }
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        // Without all-org permission, results are limited to the permitted orgs; a null org list
        // adds 1 != 1, so no bill matches and every count is 0.
        if (!permOrgResult.hasAllOrgPerm()) {
            List<Long> allOrgList = permOrgResult.getHasPermOrgs();
            if (allOrgList == null) {
                filter.and(new QFilter("1", "!=", 1));
            } else {
                filter.and(new QFilter("org", "in", allOrgList));
            }
        }
        List<Long> bizDataBillIdsOfHold = new ArrayList<>(10);        //临时保存
        List<Long> bizDataBillIdsOfApproving = new ArrayList<>(10);         //审批中
        List<Long> bizDataBillIdsOfStopApprove = new ArrayList<>(10);      //审批终止
        List<Long> bizDataBillIdsOfToSubmit = new ArrayList<>(10);          //待提交
        List<Long> bizDataBillIdsOfException = new ArrayList<>(10);          //存在异常数据
        long entryCountOfHold = 0;
        long entryCountOfApproving = 0;
        long entryCountOfStopApprove = 0;
        long entryCountOfToSubmit = 0;
        long entryCountPosOrgRel = 0;
        DynamicObject[] bizDataBills = helper.query("id,personcount,billstatus,datastatus,bizdatacount", new QFilter[]{filter});
        for (DynamicObject bizDataBill : bizDataBills) {
            long billDataId = bizDataBill.getLong("id");
            long bizDataCount = bizDataBill.getLong("bizdatacount");
            String billStatus = bizDataBill.getString("billstatus");
            // Statuses other than A, D, B, E and G fall through to default and go into none of the
            // four status buckets.
            switch (billStatus) {
                case "A":
                    bizDataBillIdsOfHold.add(billDataId);
                    entryCountOfHold += bizDataCount;
                    break;
                case "D":
                case "B":
                    bizDataBillIdsOfApproving.add(billDataId);
                    entryCountOfApproving += bizDataCount;
                    break;
                case "E":
                    bizDataBillIdsOfStopApprove.add(billDataId);
                    entryCountOfStopApprove += bizDataCount;
                    break;
                case "G":
                    bizDataBillIdsOfToSubmit.add(billDataId);
                    entryCountOfToSubmit += bizDataCount;
                    break;
                default:
                    break;
            }
            // This check is separate from bill status, so one bill can count twice, e.g. a G bill
            // with partial data raises both waitsubmit and dataexceptioncount.
            String dataStatus = bizDataBill.getString("datastatus");
            if (SWCStringUtils.equals(dataStatus, BizDataStatusEnum.PART_PRESENT.getCode())
                    || SWCStringUtils.equals(dataStatus, BizDataStatusEnum.ALL_FAILED_PRESENT.getCode())) {
                bizDataBillIdsOfException.add(billDataId);
                entryCountPosOrgRel += bizDataCount;
            }
        }
        SWCDataServiceHelper entryHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        // Counts distinct empposorgrel values among the entries of the bucket's bills, so a person
        // who appears in several bills of one bucket is counted once.
        int personCountOfHold = entryHelper.count("hpdi_bizdatabillent", "empposorgrel", getQFilter("bizdatabillid", bizDataBillIdsOfHold), WithDistinctable.get());
        int personCountOfApproving = entryHelper.count("hpdi_bizdatabillent", "empposorgrel", getQFilter("bizdatabillid", bizDataBillIdsOfApproving), WithDistinctable.get());
        int personCountOfStopApprove = entryHelper.count("hpdi_bizdatabillent", "empposorgrel", getQFilter("bizdatabillid", bizDataBillIdsOfStopApprove), WithDistinctable.get());
        int personCountOfToSubmit = entryHelper.count("hpdi_bizdatabillent", "empposorgrel", getQFilter("bizdatabillid", bizDataBillIdsOfToSubmit), WithDistinctable.get());
        int personCountPosOrgRel = entryHelper.count("hpdi_bizdatabillent", "empposorgrel", getQFilter("bizdatabillid", bizDataBillIdsOfException), WithDistinctable.get());
        setLabelText("temporarystoragecount", bizDataBillIdsOfHold.size(), personCountOfHold, entryCountOfHold);
        setLabelText("underapprovalcount", bizDataBillIdsOfApproving.size(), personCountOfApproving, entryCountOfApproving);
        setLabelText("approvalfailedcount", bizDataBillIdsOfStopApprove.size(), personCountOfStopApprove, entryCountOfStopApprove);
        setLabelText("waitsubmit", bizDataBillIdsOfToSubmit.size(), personCountOfToSubmit, entryCountOfToSubmit);
        setLabelText("dataexceptioncount", bizDataBillIdsOfException.size(), personCountPosOrgRel, entryCountPosOrgRel);
        // Only the approval-failed and exception labels are greyed out, and only when their bucket
        // has no bills.
        if (bizDataBillIdsOfStopApprove.size() == 0) {
            setForeground("approvalfailedcount");
        }
        if (bizDataBillIdsOfException.size() == 0) {
            setForeground("dataexceptioncount");
        }
    }

    /**
     * Writes one bucket to three controls: the base name gets the bill count, name + "1" the
     * person count and name + "2" the entry count, e.g. waitsubmit, waitsubmit1 and waitsubmit2.
     */
    private void setLabelText(String labelName, long totalCount, long personCount, long entryCount) {
        Label label = getView().getControl(labelName);
        label.setText(transferValue(totalCount));
        label = getView().getControl(labelName + "1");
        label.setText(transferValue(personCount));
        label = getView().getControl(labelName + "2");
        label.setText(transferValue(entryCount));
    }

    /**
     * Opens the hpdi_bizdatabill list in a new main tab, passing the condition map; the filter
     * scheme id is set to "0" explicitly.
     */
    private void OpenListPage(Map<String, Object> customParam) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hpdi_bizdatabill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("condition", customParam);
        showParameter.setFilterSchemeId("0");
        getView().showForm(showParameter);
    }

    /**
     * Shortens large counts with integer division: 2,500,000 gives "2m+", 123,456 gives "123k+",
     * and anything below 100,000, such as 99,999, is shown in full.
     */
    private String transferValue(long value) {
        String result = "";
        if (value >= 1000000) {
            result = value / 1000000 + "m+";
        } else if (value >= 100000 && value < 1000000) {
            result = value / 1000 + "k+";
        } else {
            result = value + "";
        }
        return result;
    }

    /**
     * Sets the control's "fc" metadata entry to the grey #666666 while the page runs.
     */
    private void setForeground(String label) {

        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#666666");
        getView().updateControlMetadata(label, ctrl);
    }

    /**
     * Wraps a single "in" condition on the given field over the id list; the first argument is the
     * field to filter on, not a selection list.
     */
    private QFilter[] getQFilter(String selectFields, List<Long> bizDataBillIds) {
        return new QFilter[]{new QFilter(selectFields, "in", bizDataBillIds)};
    }
}
