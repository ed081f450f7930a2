/*
 * Draws a two-series bar chart comparing data-access error counts for the parent view's date range
 * ("current") with a comparison range kept in this form's own model. beforeBindData fills the
 * comparison range with the equally long period just before the parent range, then builds the
 * chart; propertyChanged rebuilds it when either comparison date changes. Both series come from
 * getErrorGroupData, which sums error counters over log records that match the range, the parent's
 * business item group, data-permission rules and an org filter. Dates reach that query as
 * whole-day strings built by getCustomParam.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 数据接入健康度-异常对比
 **/
public class BizDataErrorComparePlugin extends AbstractBillPlugIn {

    /**
     * Shared by getErrorGroupData, which logs date-parse failures as errors, and
     * validateRightDate, which logs them at info level.
     */
    private static final Log LOGGER = LogFactory.getLog(BizDataErrorComparePlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 权限处理
        SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(e);
        super.preOpenForm(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 当前时间
        DateRangeEdit endDateEdit = this.getView().getControl("daterangefield");
        // Stops the range picker from accepting dates later than the moment the form is bound.
        endDateEdit.setMaxDate(new Date());

        // Runs only when the parent range is set, ordered and formattable; otherwise the
        // comparison range keeps its defaults and no chart is built here.
        if (validateRightDate(this.getView())) {
            // 获取当前父页面时间段
            Date startDate = (Date) this.getView().getParentView().getModel().getValue("datarange_startdate");
            Date endDate = (Date) this.getView().getParentView().getModel().getValue("datarange_enddate");

            if (startDate == null || endDate == null) {
                return;
            }

            // 获取上一个周期时间
            Long day = SWCDateTimeUtils.dateDiff("d", startDate, endDate);

            // The comparison period has the same length as the parent range and ends the day
            // before it starts. Example: if the parent range runs from day 10 to day 16, dateDiff
            // gives 6, so compareStartDate is day 10 − 7 = day 3 and compareEndDate is day 3 + 6 =
            // day 9.
            Date compareStartDate = SWCDateTimeUtils.addDay(startDate, -day - 1L);
            Date compareEndDate = SWCDateTimeUtils.addDay(compareStartDate, day);

            this.getModel().setValue("datarange_startdate", compareStartDate);
            this.getModel().setValue("datarange_enddate", compareEndDate);
            // Must come after the two setValue calls, because getCompareErrorData reads the
            // comparison dates back from this model.
            initHistogramChart();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("datarange_startdate".equals(fieldKey) || "datarange_enddate".equals(fieldKey)) {

            Date compareStartDate = (Date) this.getView().getModel().getValue("datarange_startdate");
            Date compareEndDate = (Date) this.getView().getModel().getValue("datarange_enddate");

            // If either end is cleared, the chart is not rebuilt, so the previous bars stay on
            // screen.
            if (compareStartDate != null && compareEndDate != null) {
                initHistogramChart();
                // Sends the rebuilt chart to the client; rebuilding the control alone does not
                // refresh the page.
                this.getView().updateView("histogramchartap");
            }
        }
    }

    /**
     * Queries both periods, then rebuilds the axes and both series from scratch. The five x-axis
     * labels line up by position with the five values in each setData array, so a new category
     * needs a label and a value at the same index in both series. The salary-file matching
     * category shows notmatchfilenum plus matchmorefilenum.
     */
    private void initHistogramChart() {
        String overInputTimeStr = ResManager.loadKDString("超过输入次数", "BizDataErrorComparePlugin_1", "swc-hpdi-formplugin", new Object[0]);
        String notInTimeWindowStr = ResManager.loadKDString("不在时间窗口内", "BizDataErrorComparePlugin_2", "swc-hpdi-formplugin", new Object[0]);
        String notPassAuditStr = ResManager.loadKDString("数据审批不通过。", "BizDataErrorComparePlugin_3", "swc-hpdi-formplugin", new Object[0]);
        String allMatchFailFileStr = ResManager.loadKDString("“薪资档案”匹配失败。", "BizDataErrorComparePlugin_9", "swc-hpdi-formplugin", new Object[0]);
        String otherStr = ResManager.loadKDString("其他", "BizDataErrorComparePlugin_6", "swc-hpdi-formplugin", new Object[0]);
        String compareStr = ResManager.loadKDString("对比", "BizDataErrorComparePlugin_7", "swc-hpdi-formplugin", new Object[0]);
        String nowStr = ResManager.loadKDString("当前", "BizDataErrorComparePlugin_8", "swc-hpdi-formplugin", new Object[0]);

        // 数据设置(当前)
        Map<String, BigDecimal> nowErrorData = getNowErrorData(this.getView());

        // 数据设置(对比)
        Map<String, BigDecimal> compareErrorData = getCompareErrorData(this.getView());

        // 柱图
        Control chartControl = this.getControl("histogramchartap");
        // Both queries have already run by this point, so a form without the chart control still
        // pays for them.
        if (null == chartControl) {
            return;
        }
        HistogramChart histogramChart = (HistogramChart) chartControl;
        // Removes earlier series and axes so that repeated redraws from propertyChanged do not
        // pile up bars.
        histogramChart.clearData();

        // x轴
        Map<String, Object> prop = new HashMap<>();
        // The same map hides the axis line and the tick marks on both axes.
        prop.put("show", Boolean.FALSE);
        Axis xAxis = histogramChart.createXAxis("", new String[]{overInputTimeStr, notInTimeWindowStr, notPassAuditStr, allMatchFailFileStr, otherStr});
        xAxis.setPropValue("axisLine", prop);
        xAxis.setPropValue("axisTick", prop);

        // y轴
        Axis yAxis = histogramChart.createYAxis("");
        yAxis.setPropValue("axisLine", prop);
        yAxis.setPropValue("axisTick", prop);

        // 对比
        BarSeries barSeries = histogramChart.createSeries(compareStr);
        barSeries.setColor("#40A9FF");
        histogramChart.setName(new LocaleString(compareStr));
        histogramChart.setShowTitle(false);
        histogramChart.setShowTooltip(true);
        histogramChart.setLegendAlign(XAlign.left, YAlign.top);
        histogramChart.setShowLegend(true);
        barSeries.setBarWidth("20");
        // No get here returns null, because getErrorGroupData puts a zero for every key before
        // adding up records.
        barSeries.setData(new Integer[]{compareErrorData.get("overinputnum").intValue(), compareErrorData.get("notintimewindownum").intValue(), compareErrorData.get("notpassauditnum").intValue(),
                compareErrorData.get("notmatchfilenum").intValue() + compareErrorData.get("matchmorefilenum").intValue(), compareErrorData.get("othernum").intValue()});

        // 当前
        BarSeries nowBarSeries = histogramChart.createSeries(nowStr);
        nowBarSeries.setColor("#45DAD1");
        // Replaces the name set for the comparison series, so the chart ends up named with the
        // "current" label; the title stays hidden either way.
        histogramChart.setName(new LocaleString(nowStr));
        histogramChart.setShowTitle(false);
        histogramChart.setShowTooltip(true);
        histogramChart.setLegendAlign(XAlign.left, YAlign.top);
        histogramChart.setShowLegend(true);
        nowBarSeries.setBarWidth("20");
        nowBarSeries.setData(new Integer[]{nowErrorData.get("overinputnum").intValue(), nowErrorData.get("notintimewindownum").intValue(), nowErrorData.get("notpassauditnum").intValue(),
                nowErrorData.get("notmatchfilenum").intValue() + nowErrorData.get("matchmorefilenum").intValue(), nowErrorData.get("othernum").intValue()});
    }

    /**
     * Reads the current period from the parent view. An empty business item group becomes 0, which
     * getCustomParam turns into "no group filter".
     */
    public static Map<String, BigDecimal> getNowErrorData(IFormView formView) {
        Date startDate = (Date) formView.getParentView().getModel().getValue("datarange_startdate");
        Date endDate = (Date) formView.getParentView().getModel().getValue("datarange_enddate");
        DynamicObject bizDataModuleDy = (DynamicObject) formView.getParentView().getModel().getValue("bizitemgroup");
        long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 : bizDataModuleDy.getLong("id");
        return getErrorGroupData(getCustomParam(startDate, endDate, bizDataModule));
    }

    /**
     * Differs from getNowErrorData only in reading the dates from this form's model; the business
     * item group still comes from the parent view.
     */
    public static Map<String, BigDecimal> getCompareErrorData(IFormView formView) {
        Date compareStartDate = (Date) formView.getModel().getValue("datarange_startdate");
        Date compareEndDate = (Date) formView.getModel().getValue("datarange_enddate");
        DynamicObject bizDataModuleDy = (DynamicObject) formView.getParentView().getModel().getValue("bizitemgroup");
        long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 : bizDataModuleDy.getLong("id");
        return getErrorGroupData(getCustomParam(compareStartDate, compareEndDate, bizDataModule));
    }


    public static Map<String, BigDecimal> getErrorGroupData(Map<String, Object> customParam) {
        Map<String, BigDecimal> result = new HashMap<>();
        // Every counter starts at zero, so callers get all seven keys even when no record matches.
        result.put("totalnum", BigDecimal.ZERO);                  // 总数
        result.put("notpassauditnum", BigDecimal.ZERO);           // 数据审批不通过
        result.put("notmatchfilenum", BigDecimal.ZERO);           // 薪资档案匹配失败
        result.put("overinputnum", BigDecimal.ZERO);              // 超过输入次数
        result.put("notintimewindownum", BigDecimal.ZERO);        // 不在时间窗口内
        result.put("matchmorefilenum", BigDecimal.ZERO);          // 匹配多条档案
        result.put("othernum", BigDecimal.ZERO);                  // 其他

        String startDataStr = (String) customParam.get("startdate");
        String endDataStr = (String) customParam.get("enddate");
        Long bizItemGroupId = (Long) customParam.get("bizitemgroup");

        // If parsing throws, the error is logged and any bound not yet parsed keeps the current
        // time.
        Date startDate = new Date();
        Date endDate = new Date();
        try {
            startDate = SWCDateTimeUtils.parseDate(startDataStr);
            endDate = SWCDateTimeUtils.parseDate(endDataStr);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        QFilter filter = new QFilter("operatetime", ">=", startDate);
        // The end string ends at 23:59:59, and one more second gives the next midnight as an
        // exclusive upper bound, so the whole last day is included.
        filter.and(new QFilter("operatetime", "<", new Date(endDate.getTime() + 1000L)));
        // The key is absent when getCustomParam received 0, so the cast gives null and records
        // from every group are counted.
        if (bizItemGroupId != null && bizItemGroupId != 0) {
            filter.and(new QFilter("bizitemgroup", "=", bizItemGroupId));
        }

        // 数据范围权限控制
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV", "hpdi_bizdataerrorlog", "47150e89000000ac");
        // Each permission rule is ANDed in, so a record must satisfy all of them.
        if (permissionFilter != null && permissionFilter.size() > 0) {
            permissionFilter.stream().forEach(perFilter -> filter.and(perFilter));
        }

        // 组织隔离
        filter.and(BizDataHelper.assembleOrgFilterByBizOrgPerm());

        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER;
        DynamicObject[] datas = helper.query("totalnum,notpassauditnum,notmatchfilenum,overinputnum,notintimewindownum,matchmorefilenum,othernum",
                new QFilter[]{filter});

        // Adds each record's counters to the running totals. Example: two matching records with
        // othernum 3 and 4 give othernum 7.
        if (datas != null && datas.length > 0) {
            Arrays.stream(datas).forEach(data -> {
                result.put("totalnum", new BigDecimal(data.getInt("totalnum")).add(result.getOrDefault("totalnum", BigDecimal.ZERO)));
                result.put("notpassauditnum", new BigDecimal(data.getInt("notpassauditnum")).add(result.getOrDefault("notpassauditnum", BigDecimal.ZERO)));
                result.put("notmatchfilenum", new BigDecimal(data.getInt("notmatchfilenum")).add(result.getOrDefault("notmatchfilenum", BigDecimal.ZERO)));
                result.put("overinputnum", new BigDecimal(data.getInt("overinputnum")).add(result.getOrDefault("overinputnum", BigDecimal.ZERO)));
                result.put("notintimewindownum", new BigDecimal(data.getInt("notintimewindownum")).add(result.getOrDefault("notintimewindownum", BigDecimal.ZERO)));
                result.put("matchmorefilenum", new BigDecimal(data.getInt("matchmorefilenum")).add(result.getOrDefault("matchmorefilenum", BigDecimal.ZERO)));
                result.put("othernum", new BigDecimal(data.getInt("othernum")).add(result.getOrDefault("othernum", BigDecimal.ZERO)));
            });
        }
        return result;
    }

    /**
     * Drops the time of day from both dates and pins the start to 00:00:00 and the end to
     * 23:59:59, so the query always covers whole days.
     */
    public static Map<String, Object> getCustomParam(Date startDate, Date endDate, long bizDataModule) {
        Map<String, Object> result = new HashMap<>();
        result.put("startdate", SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
        result.put("enddate", SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
        // Leaves out the bizitemgroup key when no group is chosen; getErrorGroupData relies on
        // that absence.
        if (bizDataModule != 0) {
            result.put("bizitemgroup", bizDataModule);
        }
        return result;
    }

    /**
     * 校验时间范围
     */
    public static boolean validateRightDate(IFormView formView) {
        // Returns false when either date is missing, the end is before the start, or formatting or
        // parsing the day-bounded strings throws; such exceptions are logged at info level and not
        // rethrown.
        boolean result = true;
        try {
            Date startDate = (Date) formView.getParentView().getModel().getValue("datarange_startdate");
            Date endDate = (Date) formView.getParentView().getModel().getValue("datarange_enddate");
            if (startDate == null || endDate == null || endDate.before(startDate)) {
                result = false;
            }
            SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd") + " 00:00:00");
            SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd") + " 23:59:59");
        } catch (Exception exception) {
            LOGGER.info(exception.getMessage());
            result = false;
        }
        return result;
    }
}
