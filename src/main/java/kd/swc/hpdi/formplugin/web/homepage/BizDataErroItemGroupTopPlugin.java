/*
 * Fills a home-page widget with up to seven item groups ranked by how many data-collection error
 * log records they have. Before binding, the parent view's date range and selected item group
 * become a parameter map. getErrorItemGroupData counts error log records per item group under the
 * date, permission and organization filters and sorts them by count. getErrorItemGroupNameList
 * then attaches each group's localized name. When the date check fails or nothing is found, the
 * data panel is hidden and the no-data panel is shown instead.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 数据采集公共字典错误组排名
 */
public class BizDataErroItemGroupTopPlugin extends AbstractBillPlugIn {
	private static final String KEY_DATA_RANGE_START_DATE = "datarange_startdate";
	private static final String KEY_DATA_RANGE_END_DATE = "datarange_enddate";
	private static final String KEY_DATE_RANGE_FIELD = "daterangefield";
	private static final String KEY_COUNTS = "counts";
	private static final String KEY_DATA_PANEL = "datapanel";
	private static final String KEY_NO_DATA_PANEL = "nodatapanel";
	/**
	 * 日志打印
	 */

	private static final Log LOGGER = LogFactory.getLog(BizDataErroItemGroupTopPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs eventArgs){
		//权限判断
		SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(eventArgs);
		super.preOpenForm(eventArgs);
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		//分析日期必填
		if (BizDataErrorComparePlugin.validateRightDate(this.getView())) {
			intItemGroupData();
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { KEY_DATA_PANEL});
			getView().setVisible(Boolean.TRUE, new String[] { KEY_NO_DATA_PANEL });
		}
	}

	private void intItemGroupData(){
		//获得父页面的查询条件
		Date startDate=  (Date)this.getView().getParentView().getModel().getValue(KEY_DATA_RANGE_START_DATE);
		Date endDate =  (Date)this.getView().getParentView().getModel().getValue(KEY_DATA_RANGE_END_DATE);
		DynamicObject bizDataModuleDy=  (DynamicObject)this.getView().getParentView().getModel().getValue("bizitemgroup");
		// An empty item group selection becomes 0, which getErrorItemGroupData treats as no item
		// group restriction.
		Long bizDataModule = SWCObjectUtils.isEmpty(bizDataModuleDy) ? 0 :bizDataModuleDy.getLong("id");
		List<Map<String, Long>>errorItemGroupList = this.getErrorItemGroupData(BizDataErrorComparePlugin.getCustomParam(startDate, endDate, bizDataModule));
		List<Map<String, String>> errorItemGroupNameList = this.getErrorItemGroupNameList(errorItemGroupList);
		//无数据
		if (errorItemGroupNameList == null ||errorItemGroupNameList.size() == 0) {
			getView().setVisible(Boolean.FALSE, new String[] { KEY_DATA_PANEL
			});
			getView().setVisible(Boolean.TRUE, new String[] { KEY_NO_DATA_PANEL
			});
			return;
		}
		getView().setVisible(Boolean.FALSE, new String[] { KEY_NO_DATA_PANEL });
		// Seven fixed slots, panel0 to panel6, hold the ranking. Every slot is hidden first so
		// unused slots stay hidden, and only the first min(size, 7) entries are shown, highest
		// count first. Indexing errorItemGroupNameList by the size of errorItemGroupList is
		// consistent because a non-empty name list has exactly one entry per error group.
		for (int index = 0; index<7; index++){
			//隐藏各panel,然后对需要的进行显示以及赋值
			getView().setVisible(Boolean.FALSE, new String[] { "panel"+index });
			if (errorItemGroupList.size() > index) {
				getView().setVisible(Boolean.TRUE, new String[] { "panel"+index });
				Label nameLabel =this.getView().getControl("itemgroupname"+index);
				nameLabel.setText(errorItemGroupNameList.get(index).get("name"));
				Label countLabel =this.getView().getControl("itemgroupnumber"+index);
				countLabel.setText(errorItemGroupNameList.get(index).get(KEY_COUNTS));
			}
		}
	}

	/**
	 * Turns the ranked id/count maps into name/count string maps in the same order, using one
	 * batch query for the item groups. An id with no matching group gets an empty name. If the
	 * query throws or returns nothing, the whole result is empty, and the caller shows that as no
	 * data.
	 */
	private  List<Map<String, String>> getErrorItemGroupNameList(List<Map<String, Long>> errorItemGroupList){
		List<Map<String, String>> result = new ArrayList<>();
		if (!CollectionUtils.isEmpty(errorItemGroupList)) {
			List<Long> idList = new ArrayList<>();
			errorItemGroupList.stream().forEach(obj -> {
				idList.add(obj.get("id"));
			});

			DynamicObject[] itemGroupList = null;
			try {
				itemGroupList = getBizItemGroups(idList);
			} catch(Exception exception) {
				LOGGER.error("BizDataErroItemGroupTopPlugin-getErrorItemGroupNameList getBizItemGroupById Exception:", exception);
			}
			if (itemGroupList != null && itemGroupList.length > 0) {
				for (Map<String, Long> map : errorItemGroupList) {
					Map<String, String> tmpMap = new HashMap<>();
					tmpMap.put(KEY_COUNTS, map.get(KEY_COUNTS).toString());
					tmpMap.put("name", "");
					for(DynamicObject itemGroup : itemGroupList) {
						// This is a linear scan per entry, so N ranked groups cost N times the
						// number of loaded groups in comparisons.
						if (map.get("id").longValue() == itemGroup.getLong("id")) {
							tmpMap.put("name", itemGroup.getLocaleString("name").getLocaleValue());
							break;
						}
					}
					result.add(tmpMap);
				}
			}
		}
		return result;
	}

	/**
	 * Returns maps holding "id" and "counts", sorted by count from highest to lowest. The query
	 * loads only the bizitemgroup field, and grouping and counting happen in memory.
	 */
	public List<Map<String, Long>> getErrorItemGroupData(Map<String, Object>customParam){
		List<Map<String, Long>> result = new ArrayList<>();
		String startDataStr = (String)customParam.get("startdate");
		String endDataStr =(String) customParam.get("enddate");
		Date startDate = new Date();
		Date endDate = new Date();
		// If either date string fails to parse, the error is logged and that bound stays at the
		// current time, so the range may become narrow or empty instead of the method failing.
		try {
			startDate = SWCDateTimeUtils.parseDate(startDataStr);
			endDate = SWCDateTimeUtils.parseDate(endDataStr);
		} catch(Exception exception) {
			LOGGER.error(exception);
		}
		Long bizItemGroupId = (Long)customParam.get("bizitemgroup");
		//拼筛选条件
		QFilter filter = new QFilter("operatetime", ">=", startDate);
		// The upper bound is exclusive at endDate plus one second, so records stamped within the
		// second after endDate still count. For an end date of 23:59:59 the bound becomes 00:00:00
		// of the next day.
		filter.and(new QFilter("operatetime", QCP.less_than, new Date(endDate.getTime() + 1000L)));
		// A null or 0 id means all item groups are counted.
		if(bizItemGroupId != null && bizItemGroupId != 0) {
			filter.and(new QFilter("bizitemgroup", QCP.equals, bizItemGroupId));
		}
		//数据范围权限过滤
		List<QFilter> permissionFilter= SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV","hpdi_bizdataerrorlog", "47150e89000000ac");
		// Each data-rule filter from the permission service is ANDed into the same filter; a null
		// or empty list adds no restriction.
		if(permissionFilter!=null&&permissionFilter.size()>0){
			permissionFilter.stream().forEach(perFilter ->{
				filter.and(perFilter);
			});
		}
		//业务组织过滤
		filter.and(BizDataHelper.assembleOrgFilterByBizOrgPerm());
		SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER;
		DynamicObject[]datas = helper.query("bizitemgroup", new QFilter[]{ filter });
		if(datas != null && datas.length>0){
			// Grouping keys on the item group id, so records of one group collapse into one list
			// whose size is that group's count.
			Map<Long,List<DynamicObject>> groupBizData= Arrays.stream(datas).collect(Collectors.groupingBy(dy->dy.getLong("bizitemgroup.id")));
			for (Map.Entry<Long, List<DynamicObject>> entry : groupBizData.entrySet()) {
				Long code = entry.getKey();
				List<DynamicObject> dys = entry.getValue();
				Map<String, Long> tmpMap=new HashMap<>();
				tmpMap.put("id", code);
				tmpMap.put(KEY_COUNTS, (long)dys.size());
				result.add(tmpMap);
			}
			if(!CollectionUtils.isEmpty(result)){
				// Negating compareTo gives descending order: counts 3, 8 and 5 come out as 8, 5,
				// 3. Collections.sort is stable, so equal counts keep the order in which the
				// grouping map yielded them.
				Collections.sort(result, (o1, o2) -> -o1.get(KEY_COUNTS).compareTo(o2.get(KEY_COUNTS)));
			}
		}
		return result;
	}

	/**
	 * 根据id集合查询业务项目组
	 * @param ids 业务项目组id集合
	 * @return 业务项目组数据,id集合为空时返回null
	 */
	private DynamicObject[] getBizItemGroups(List<Long> ids) {
		// The caller turns this null into an empty name list.
		if (CollectionUtils.isEmpty(ids)) {
			return null;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
		QFilter filter = new QFilter("id", QCP.in, ids);
		return helper.query("id,name,entryentity.bizitem", new QFilter[]{ filter});
	}
}
