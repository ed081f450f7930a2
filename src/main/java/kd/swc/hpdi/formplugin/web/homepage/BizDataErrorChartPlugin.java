/*
 * Draws a donut chart of manual-report error counts by reason and opens the error log list on the
 * showdetail operation. createNewData checks the analysis date, then initPointLineChart reads the
 * current counts from BizDataErrorComparePlugin. It records the widest count string in maxBit
 * through getErrorGroupDataBit and builds one legend label per reason from percentage and
 * transferData so that the columns line up. Both the chart and the detail list take their date
 * range and item group from the parent view's model. maxBit must be set before any transferData
 * call, which initPointLineChart ensures by calling getErrorGroupDataBit first.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 手工提报异常饼图表现层
 */
public class BizDataErrorChartPlugin extends AbstractBillPlugIn {
	private static final String HPDI_BIZ_DATA_ERROR_LOG = "hpdi_bizdataerrorlog";
	private static final String KEY_SHOW_DETAIL = "showdetail";
	private static final String KEY_DATA_RANGE_START_DATE = "datarange_startdate";
	private static final String KEY_DATA_RANGE_END_DATE = "datarange_enddate";
	/**
	 * Widest character count among the current error figures. It is set by getErrorGroupDataBit,
	 * read by transferData, and held per instance of this plugin.
	 */
	private int maxBit=0;

	@Override
	public void preOpenForm(PreOpenFormEventArgs args){
		SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(args);
		super.preOpenForm(args);
	}

	@Override
	public void createNewData(BizDataEventArgs args){
		super.createNewData(args);
		//分析日期必填
		if (BizDataErrorComparePlugin.validateRightDate(this.getView())) {
			initPointLineChart();
		}
	}

	// 初始化饼图数据
	private void initPointLineChart() {
		PieChart chartType =this.getView().getControl("piechartap");
		// Returns quietly when the form has no piechartap control.
		if (null == chartType) {
			return;
		}
		// 初始化数据
		Map<String, BigDecimal> errorGroupData = BizDataErrorComparePlugin.getNowErrorData(this.getView());
		String totalNum = errorGroupData.get("totalnum").toString();
		//无数据时
		if ("0".equals(totalNum)) {
			return;
		}
		// maxBit is measured over every value in the map, totalnum included, so each count in the
		// labels is padded to the width of the widest figure.
		getErrorGroupDataBit(errorGroupData);
		String totalValue = ResManager.loadKDString("总计","BizDataErrorChartPlugin_0", "swc-hpdi-formplugin",new Object[0]);
		chartType.setShowTooltip(true);
		chartType.setName(new LocaleString(totalValue));
		PieSeries series = chartType.createPieSeries(ResManager.loadKDString("手工提报异常","BizDataErrorChartPlugin_1", "swc-hpdi-formplugin",new Object[0]));
		// 数据
		String overInputTimeStr =MessageFormat.format(ResManager.loadKDString("超过输入次数\u2001\u2001\u2001\u2001|\u2001{0}\u2001\u2001{1}次","BizDataErrorChartPlugin_2", "swc-hpdi-formplugin",new Object[0])
				,percentage(errorGroupData.get("overinputnum"),errorGroupData.get("totalnum")),transferData(errorGroupData.get("overinputnum").toString()));
		String notInTimeStr = MessageFormat.format(ResManager.loadKDString("不在时间窗口内\u2001\u2001\u2001|\u2001{0}\u2001\u2001{1}次","BizDataErrorChartPlugin_3", "swc-hpdi-formplugin",new Object[0])
				,percentage(errorGroupData.get("notintimewindownum"),errorGroupData.get("totalnum")),transferData(errorGroupData.get("notintimewindownum").toString()));
		String notPassAuditStr = MessageFormat.format(ResManager.loadKDString("数据审批不通过\u2001\u2001\u2001|\u2001{0}\u2001\u2001{1}次","BizDataErrorChartPlugin_4", "swc-hpdi-formplugin",new Object[0])
				,percentage(errorGroupData.get("notpassauditnum"),errorGroupData.get("totalnum")),transferData(errorGroupData.get("notpassauditnum").toString()));
		BigDecimal notMatch = errorGroupData.get("notmatchfilenum");
		BigDecimal matchMoreOne = errorGroupData.get("matchmorefilenum");
		// Files that do not match and files that match more than once form one slice, so their sum
		// supplies both the label and the slice value.
		BigDecimal allMatchFail = notMatch.add(matchMoreOne);
		String allMatchFailStr = MessageFormat.format(ResManager.loadKDString("匹配薪资档案失败\u2001\u2001|\u2001{0}\u2001\u2001{1}次","BizDataErrorChartPlugin_8", "swc-hpdi-formplugin",new Object[0])
				,percentage(allMatchFail,errorGroupData.get("totalnum")),transferData(allMatchFail.toString()));
		String otherStr = MessageFormat.format(ResManager.loadKDString("其他\u2001\u2001\u2001\u2001\u2001\u2001\u2001\u2001|\u2001{0}\u2001\u2001{1}次","BizDataErrorChartPlugin_7", "swc-hpdi-formplugin",new Object[0])
				,percentage(errorGroupData.get("othernum"),errorGroupData.get("totalnum")),transferData(errorGroupData.get("othernum").toString()));
		//首先先排除次数为0的,给值
		if (0 != BigDecimal.ZERO.compareTo(errorGroupData.get("overinputnum"))) {
			series.addData(new ItemValue(overInputTimeStr, errorGroupData.get("overinputnum"), "#5e83fd"));
		}
		if(0 != BigDecimal.ZERO.compareTo(errorGroupData.get("notintimewindownum"))) {
			series.addData(new ItemValue(notInTimeStr, errorGroupData.get("notintimewindownum"),"#FFC53D"));
		}
		if(0 != BigDecimal.ZERO.compareTo(errorGroupData.get("notpassauditnum"))) {
			series.addData(new ItemValue(notPassAuditStr, errorGroupData.get("notpassauditnum"),"#73D13D"));
		}
		if(0 != BigDecimal.ZERO.compareTo(allMatchFail)) {
			series.addData(new ItemValue(allMatchFailStr, allMatchFail,"#45DAD1"));
		}
		if(0 != BigDecimal.ZERO.compareTo(errorGroupData.get("othernum"))) {
			series.addData(new ItemValue(otherStr, errorGroupData.get("othernum"),"#40A9FF"));
		}
		// 设置样式
		series.setRadius("40%", "60%");
		series.setCenter("30%", "50%");
		Map<String, Object> propMap = new HashMap<>();
		Map<String, Object> positionMap = new HashMap<>();
		positionMap.put("position", "inside");
		// Slice labels are hidden, so the reason, percentage and count are read from the legend.
		positionMap.put("show", Boolean.FALSE);
		propMap.put("normal", positionMap);
		series.setPropValue("label", propMap);
		// This later call overrides the earlier setShowTooltip(true), so the chart shows no
		// tooltips.
		chartType.setShowTooltip(false);
		// The title sits at the ring's centre (top 40%, left 29%, centred) with the total count as
		// its subtext.
		chartType.setTitlePropValue("top", "40%");
		chartType.setTitlePropValue("left", "29%");
		chartType.setTitlePropValue("textAlign", "center");
		Map<String, Object> colorMap = new HashMap<>();
		colorMap.put("color", "#666666");
		chartType.setTitlePropValue("textStyle", colorMap);
		chartType.setTitlePropValue("subtext", errorGroupData.get("totalnum").toString());
		chartType.setShowTitle(true);
		chartType.setLegendPropValue("left","45%");
		chartType.setLegendPropValue("top","40%");
		chartType.setLegendPropValue("icon","circle");
		chartType.setLegendPropValue("orient","vertical");
		chartType.setShowLegend(true);
	}

	/**
	 * 精细化数据至统一位数,确保表格美观
	 * @param countStr 数据值
	 * @return 转后的字符串
	 */
	private String transferData(String countStr){
		// Left-pads with en spaces up to maxBit characters. With maxBit 3, "7" becomes two en
		// spaces followed by "7". Strings already that long are returned unchanged.
		String result = countStr;
		int countLength = countStr.length();
		if(countLength < maxBit){
			StringBuilder sb = new StringBuilder();
			for (int index = 0; index < maxBit - countLength; index++) {
				sb.append('\u2002');
			}
			sb.append(countStr);
			result = sb.toString();
		}
		return result;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The parent view's date range and item group are read on every operation, but the list
		// opens only for showdetail with a valid analysis date.
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		Date startDate =  (Date)this.getView().getParentView().getModel().getValue(KEY_DATA_RANGE_START_DATE);
		Date endDate =  (Date)this.getView().getParentView().getModel().getValue(KEY_DATA_RANGE_END_DATE);
		DynamicObject bizDataModuleDy=  (DynamicObject)this.getView().getParentView().getModel().getValue("bizitemgroup");
		Long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 :bizDataModuleDy.getLong("id");
		//查看详情打开明细列表界面
		if (KEY_SHOW_DETAIL.equals(operateKey) && BizDataErrorComparePlugin.validateRightDate(this.getView())){
			openListPage(BizDataErrorComparePlugin.getCustomParam(startDate, endDate, bizDataModule));
		}
	}

	/**
	 * Opens the hpdi_bizdataerrorlog list in a new main tab. It passes, under the key condition,
	 * the same parameter map the widgets build.
	 */
	private void openListPage(Map<String, Object> customParam) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(HPDI_BIZ_DATA_ERROR_LOG);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		//将查询条件传入列表界面
		showParameter.setCustomParam("condition", customParam);
		//指定过滤方案id为0
		showParameter.setFilterSchemeId("0");
		this.getView().showForm(showParameter);
	}

	/**
	 * 计算base占pert的百分比,数值较短时在前面补空格,保证对齐
	 * @param base 分子数值
	 * @param pert 总数
	 * @return result String
	 */
	public static String percentage(BigDecimal base, BigDecimal pert){
		StringBuilder result = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		// Rounding mode 4 is HALF_UP, and the result keeps the scale of base times 100, so an
		// integer base yields a whole percent: 1 of 3 gives 33, and 2 of 3 gives 66.67, rounded to
		// 67. A total of zero or less gives 0.
		if (pert.compareTo(BigDecimal.ZERO) > 0){
			sb.append(base.multiply(new BigDecimal(100)).divide(pert,4));
		} else {
			sb.append(0);
		}
		// A one-character value gets a space plus an em space, so 5 becomes a space, an em space
		// and "5%". A two-character value gets two spaces. Values such as 100 or 12.5 get no
		// padding.
		if (sb.toString().length() == 1){
			result.append(" \u2001");
		} else if (sb.toString().length() == 2){
			result.append("  ");
		}
		result.append(sb);
		result.append('%');
		return result.toString();
	}

	/**
	 * 获取错误分组数据的最长位数
	 * @param errorGroupData 错误分组数据
	 */
	public void getErrorGroupDataBit(Map<String, BigDecimal> errorGroupData){
		// maxBit is reset first so a wider value from an earlier call does not carry over, and
		// null values are skipped. Length counts every character of toString, so 1.5 counts as 3,
		// and values 120, 7 and 45 give 3.
		maxBit = 0;
		for(Map.Entry<String, BigDecimal> entrySet : errorGroupData.entrySet()){
			BigDecimal tmpVal = entrySet.getValue();
			if(tmpVal != null){
				int tmpBit =tmpVal.toString().length();
				//大于最长的则替换
				if (tmpBit > maxBit){
					maxBit = tmpBit;
				}
			}
		}
	}
}
