/*
 * Fills a homepage card with counts of individual business-data records submitted within the
 * parent view's date range, and opens the business-data list when a count is clicked.
 * beforeBindData widens the range to whole days and calls showBizData. That method loads the
 * matching records once, counts them in total, by distinct employee and by transfer status, and
 * writes the labels. afterDoOperation builds a condition map from the same submit-date range, the
 * optional group and the clicked status, and OpenListPage hands it to the list form.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class BizDataCardPlugin extends AbstractBillPlugIn {
    private static final Log LOGGER = LogFactory.getLog(BizDataBillCardPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // 工作台域检查
        SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(args);
        super.preOpenForm(args);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Work happens only when BizDataErrorComparePlugin.validateRightDate accepts the view.
        if (BizDataErrorComparePlugin.validateRightDate(getView())) {
            Date startDate = (Date) getView().getParentView().getModel().getValue("datarange_startdate");
            Date endDate = (Date) getView().getParentView().getModel().getValue("datarange_enddate");
            DynamicObject bizDataModuleDy = (DynamicObject) getView().getParentView().getModel().getValue("bizitemgroup");
            long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 : bizDataModuleDy.getLong("id");
            // Date parsing and the query share one try block, so any exception from either is only
            // logged and no label is written.
            try {
                startDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
                endDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
                showBizData(startDate, endDate, bizDataModule);
            } catch (Exception parseException) {
                LOGGER.info(parseException.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (BizDataErrorComparePlugin.validateRightDate(getView())) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            String operateKey = formOperate.getOperateKey();
            Date startDate = (Date) getView().getParentView().getModel().getValue("datarange_startdate");
            Date endDate = (Date) getView().getParentView().getModel().getValue("datarange_enddate");
            DynamicObject bizDataModuleDy = (DynamicObject) getView().getParentView().getModel().getValue("bizitemgroup");
            // A missing group becomes 0, which leaves the group out of the condition map.
            long bizItemGroup = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 : bizDataModuleDy.getLong("id");
            Map<String, Object> customParam = new HashMap<>();
            List<String> datarange = new ArrayList<>();
            datarange.add(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
            datarange.add(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
            // Here the range key is submitdate, the same field showBizData filters on.
            customParam.put("submitdate", datarange);
            if(bizItemGroup != 0){
                customParam.put("bizitemgroup", bizItemGroup);
            }
            // The total count adds no status condition; the other branches add bizdatastatus as a
            // string code matching the integer codes tallied in showBizData.
            if ("donothing_totalcount".equals(operateKey)) {
                OpenListPage(customParam);
            } else if ("donothing_waittransfercount".equals(operateKey)) {
                customParam.put("bizdatastatus", "1");
                OpenListPage(customParam);
            } else if ("donothing_transfercount".equals(operateKey)) {
                customParam.put("bizdatastatus", "2");
                OpenListPage(customParam);
            } else if ("donothing_failtransfercount".equals(operateKey)) {
                customParam.put("bizdatastatus", "4");
                OpenListPage(customParam);
            } else if ("donothing_convertedsalary".equals(operateKey)) {
                customParam.put("bizdatastatus", "3");
                OpenListPage(customParam);
            }
        }
    }

    /**
     * Every count comes from one query. count is the number of rows, and empSet holds the distinct
     * employee ids reached through empposorgrel.employee.id. The four status counters tally rows
     * with status 1, 2, 4 and 3; a row with any other status adds only to the total.
     */
    private void showBizData(Date startDate, Date endDate, long bizItemGroup) {
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // Inclusive bounds: records submitted exactly at either end are counted.
        QFilter filter = new QFilter("submitdate", ">=", startDate);
        filter.and(new QFilter("submitdate", "<=", endDate));
        if (bizItemGroup != 0) {
            filter.and(new QFilter("bizitemgroup", "=", bizItemGroup));
        }
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV", "hpdi_allbizdata", "47150e89000000ac");
        if (permissionFilter != null && permissionFilter.size() > 0) {
            // Each permission filter is ANDed in, and its property and value are logged at info
            // level.
            permissionFilter.stream().forEach(perFilter -> {
                filter.and(perFilter);
                LOGGER.info(perFilter.getProperty());
                LOGGER.info(perFilter.getValue().toString());
            });
        }
        DynamicObject[] bizDatas = helper.query("id,empposorgrel,bizdatastatus", new QFilter[]{filter});
        long count = bizDatas.length;
        Set<Long> empSet = Arrays.stream(bizDatas).map(bizData -> bizData.getLong("empposorgrel.employee.id")).collect(Collectors.toSet());
        long waitTransferCount = 0;
        long transferCount = 0;
        long failTransferCount = 0;
        long convertedSalaryCount = 0;
        for (DynamicObject bizData : bizDatas) {
            if (bizData.getInt("bizdatastatus") == 1) {
                waitTransferCount += 1;
            } else if (bizData.getInt("bizdatastatus") == 2) {
                transferCount += 1;
            } else if (bizData.getInt("bizdatastatus") == 4) {
                failTransferCount += 1;
            }else if (bizData.getInt("bizdatastatus") == 3) {
                convertedSalaryCount += 1;
            }
        }

        // The people total is printed as a plain number, while the other counts go through
        // transferValue.
        Label label = getView().getControl("totalpeple");
        label.setText(String.valueOf(empSet.size()));
        label = getView().getControl("totalcount");
        label.setText(transferValue(count));
        label = getView().getControl("waittransfercount");
        label.setText(transferValue(waitTransferCount));
        label = getView().getControl("transfercount");
        label.setText(transferValue(transferCount));
        label = getView().getControl("failtransfercount");
        label.setText(transferValue(failTransferCount));
        label = getView().getControl("convertedsalary");
        label.setText(transferValue(convertedSalaryCount));

        // Only the failed-transfer number and its unit control are greyed out, and only when no
        // record failed.
        if (failTransferCount == 0) {
            setForeground("failtransfercount");
            setForeground("failtransferunit");
        }

    }

    /**
     * Opens hpdi_bizdatalist as a plain form, not a bill list, in a new main tab with the
     * condition map.
     */
    private void OpenListPage(Map<String, Object> customParam) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hpdi_bizdatalist");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("condition", customParam);
        getView().showForm(formShowParameter);
    }

    /**
     * At or above 1,000,000 it shows whole millions with "m+", and from 100,000 whole thousands
     * with "k+", e.g. 450,000 gives "450k+"; smaller values are shown in full.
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
     * Sets the "fc" metadata entry of the named control to #666666 while the page runs.
     */
    private void setForeground(String label) {

        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#666666");
        getView().updateControlMetadata(label, ctrl);
    }

}
