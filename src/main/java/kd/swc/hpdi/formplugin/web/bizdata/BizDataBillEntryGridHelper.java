/*
 * Loads one page of the entry grid of a business data bill from the hpdi_bizdatabillent entity and
 * fills the model's entry collection with it, in one of two layouts chosen by
 * BizDataBillEntryHelper.isHorizontalTable. Both layouts start from a filter on the bill's primary
 * key, add the grid's own filter items (translated through the same select list used for loading),
 * and query a window given by start index and length. Rows whose ids appear in the per-bill
 * application cache of changed entries are filled from the cached serialized object instead of the
 * database values. The select list combines fixed columns, every aliased entity field and columns
 * contributed by the afterAddFieldContainer extension point. getEntryDataEntitiesCoreFull then
 * swaps base data reference ids for loaded base data objects in one query per base entity.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.swc.hpdi.business.helper.BizDataBillEntryExtService;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCompareTypeConstants;
import kd.swc.hsbp.common.util.SWCDateQFilterParserUtil;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataBillEntryGridHelper {
	
	private static Log log = LogFactory.getLog(BizDataBillEntryGridHelper.class);

	/**
	 * Entity every query in this helper reads; its field metadata also drives the dynamic part of
	 * the select list.
	 */
	private static final String KEY_ENTITY = "hpdi_bizdatabillent";

	private static final String KEY_VALUE = "value";

	private static final String SELECTED_PROPERTIES = "id, bizdatabillid, bizdate, relationdata, currency.id as currency_id, calfrequency.id as calfrequency_id, effectivedateent, expirydateent, updateexpirydate, " +
			"updateddesc, remark, dataapprovestatus, approvedesc, bizdatastatus, errormsg, submiterror, bizdatacode, empposorgrel.id as empposorgrel_id " +
			", empposorgrel.company.id as company_id, empposorgrel.position.id as position_id, empposorgrel.apositiontype as apositiontype, empposorgrel.job.id as job_id, empposorgrel.postype.id as postype_id" +
			", empposorgrel.person.number, empposorgrel.person.number as person_number, empposorgrel.person.id as person_id, empposorgrel.isprimary as isprimary, empposorgrel.startdate as startdate" +
			", empposorgrel.enddate as enddate, empposorgrel.adminorg.id as entadminorg_id," +
			" entryentity.id, entryentity.bizitem.id as bizitem_id, entryentity.bizitem.number as bizitem_number, entryentity.value as value, entryentity.effectivedate as effectivedate, " +
			"entryentity.expirydate as expirydate";
	/**
	 * Columns always selected, aliased so that base data ids come back as names ending in _id; the
	 * record id is not here because getBillEntSelfSelectProp appends it.
	 */
	private static final String SELECTED_PROPERTIES_FIX = " empposorgrel.company.id as company_id, empposorgrel.position.id as position_id, empposorgrel.apositiontype as apositiontype, empposorgrel.job.id as job_id, empposorgrel.postype.id as postype_id" +
			", empposorgrel.person.number, empposorgrel.person.number as person_number, empposorgrel.person.id as person_id, empposorgrel.isprimary as isprimary, empposorgrel.startdate as startdate" +
			", empposorgrel.enddate as enddate, empposorgrel.adminorg.id as entadminorg_id," +
			" entryentity.id, entryentity.bizitem.id as bizitem_id, entryentity.bizitem.number as bizitem_number, entryentity.value as value, entryentity.effectivedate as effectivedate, " +
			"entryentity.expirydate as expirydate";
	/**
	 * Counts records with the same bill filter and grid filter items as the page loaders; the
	 * starting value 500 is always replaced by the ORM count. In the vertical layout
	 * entryentity.id is selected too, so the count runs over the joined entry rows the vertical
	 * loader pages through.
	 */
	public static int getRowCountCore(IFormView view) {
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		int rowCount = 500;
		Long bizDataBillId = (Long)view.getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
		addCustomEntryQueryParam(view,qFilter);
		String selectProperties = "id";
		if (!isHorizontal) {
			selectProperties = "id, entryentity.id";
		}
		rowCount = ORM.create().count("BizDataBillEntryGridHelper.getRowCountCore",KEY_ENTITY, selectProperties, qFilter.toArray());
		return rowCount;
	}

	/**
	 * Builds the same filter as getRowCountCore but returns the id column of every matching row;
	 * in the vertical layout the join with entryentity can yield the same id once per entry row.
	 * The data set is closed in finally even when iteration fails.
	 */
	public static List<Long> getRowIdCore(IFormView view) {
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		int rowCount = 500;
		Long bizDataBillId = (Long)view.getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
		addCustomEntryQueryParam(view,qFilter);
		String selectProperties = "id";
		if (!isHorizontal) {
			selectProperties = "id, entryentity.id";
		}
		List<Long> billEntIds = new ArrayList<>(10);
		DataSet dataSet = null;
		try{
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.getRowCountCore",KEY_ENTITY, selectProperties, qFilter.toArray());
			for(Row row: dataSet) {
				billEntIds.add(row.getLong("id"));
			}
		}finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}
		return billEntIds;
	}

    /**
     * Loads the page and then resolves base data references on the returned rows, so callers get
     * display objects rather than bare ids.
     */
    public static List<DynamicObject> getEntryDataEntitiesCoreFull(IFormView view, int startIndex, int endIndex, QFilter custFilter) {
        List<DynamicObject> ret = getEntryDataEntitiesCore(view, startIndex, endIndex, custFilter);
        log.info("getEntryEntity..afterGetEntryDataEntitiesCore...begin...{}...{}", startIndex, endIndex);
        BizDataBillEntryGridHelper.afterGetEntryDataEntitiesCore(ret);
        log.info("getEntryEntity..afterGetEntryDataEntitiesCore...end.....{}...{}", startIndex, endIndex);
    return ret;
    }

	public static List<DynamicObject> getEntryDataEntitiesCore(IFormView view, int startIndex, int endIndex) {
        return getEntryDataEntitiesCore(view, startIndex, endIndex, null);
    }

	/**
	 * endIndex is exclusive: startIndex 100 and endIndex 150 give a length of 50 rows read from
	 * offset 100.
	 */
	public static List<DynamicObject> getEntryDataEntitiesCore(IFormView view, int startIndex, int endIndex, QFilter custFilter) {
		int offsetIndex = endIndex - startIndex;
		boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
		Long billId = (Long) view.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntities = view.getModel().getEntryEntity("entryentity");
		DynamicObjectType entryType = entryEntities.getDynamicObjectType();
		// The model's entry collection is emptied first, so after the call it holds only this
		// page; the same new rows are also collected into ret.
		entryEntities.clear();
		List<DynamicObject> ret = Lists.newArrayList();
		// Every property name of the entry type becomes a target column; only those present in the
		// query result or matching a business item are filled.
		List<String> rowKeyList = entryType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
		if (isHorizontal) {
			fillHorizontalData(view, ret, billId, entryEntities, rowKeyList, startIndex, offsetIndex, custFilter);
		} else {
			fillVerticalData(view, ret, billId, entryEntities, rowKeyList, startIndex, offsetIndex, custFilter);
		}
		return ret;
	}

    /**
     * Joins fixed, entity-derived and extension columns into one comma-separated list, removing
     * exact duplicates after trimming. Because a HashSet is used the column order varies, which is
     * harmless since rows are read by column name.
     */
    private static String getBillEntSelectProp() {
		// 初始化必须项
		StringBuilder allProps = new StringBuilder(SELECTED_PROPERTIES_FIX);
		// 初始化动态字段集合
		getBillEntSelfSelectProp(allProps);
		// 调用插件接口扩展
		AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
		List<String> selectProps = invokeAfterAddFieldContainer(event);
		// 转换合并set 去重
		Set<String> propSet = new HashSet<>(16);
		if (!SWCListUtils.isEmpty(selectProps)) {
			for (String prop : selectProps) {
				propSet.add(prop.trim());
			}
		}
		// Splitting on commas relies on no single column expression containing a comma.
		String[] allPropsArr = allProps.toString().split(",");
		for (String prop : allPropsArr) {
			propSet.add(prop.trim());
		}
		// 聚合去重字段
		StringBuilder sb = new StringBuilder();
		for (String prop : propSet) {
			if (sb.length() >= 1) {
				sb.append(',');
			}
			sb.append(prop);
		}
		return sb.toString();
    }

	/**
	 * Appends ",id" and then one column per entity field that has a database alias; fields without
	 * one are skipped. A base data field named currency becomes "currency.id as currency_id", any
	 * other field is added by its key alone. Returns the same builder it was given.
	 */
	private static StringBuilder getBillEntSelfSelectProp(StringBuilder allProps) {
		Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType(KEY_ENTITY).getFields();
		allProps.append(",id");
		for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
			IDataEntityProperty propval = prop.getValue();
			// 无别名的字段跳过
			if (SWCStringUtils.isEmpty(propval.getAlias())) {
				continue;
			}
			allProps.append(',');
			// 如果为基础字段则追加as 别名字段 否则不加别名
			if (propval instanceof BasedataProp) {
				allProps.append(prop.getKey()).append(".id as ").append(prop.getKey()).append("_id");
			} else {
				allProps.append(prop.getKey());
			}
		}
		return allProps;
	}

	/**
	 * Runs the registered afterAddFieldContainer extension, falling back to
	 * BizDataBillEntryExtService when none replaces it, and reads back the columns the event
	 * collected; the result may be empty, which the caller checks.
	 */
	private static List<String> invokeAfterAddFieldContainer(AfterAddFieldContainerEvent args) {
		HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(new BizDataBillEntryExtService(),
				IBizDataBillEntryExtService.class,
				"kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService#afterAddFieldContainer", null);
		hrPluginProxy.callReplaceIfPresent(service -> {
			service.afterAddFieldContainer(args);
			return null;
		});
		return args.getSelectProps();
    }

    /**
     * Works in two phases: first pages over bare record ids ordered by id, then loads full rows
     * for those ids in batches. The changed-entry cache is keyed by the bill's primary key and is
     * read once for the whole page.
     */
    private static void fillHorizontalData(IFormView view, List<DynamicObject> ret, Long billId, DynamicObjectCollection entryEntities, List<String> rowKeyList, int startIndex, int offsetIndex, QFilter custFilter) {
        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
        List<Control> controlList = entryGrid.getItems();
        // Maps grid column keys to their controls so values can be converted by editor type; when
        // keys repeat the first control wins.
        Map<String, Control> cMap = controlList.stream().collect(Collectors.toMap(Control::getKey, control -> control, (key1, key2) -> key1));

        DynamicObject dataEntity = view.getModel().getDataEntity();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", dataEntity.getPkValue()));
        Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);

        QFilter qFilter = new QFilter("bizdatabillid", "=", billId);
        if (custFilter != null) {
            qFilter.and(custFilter);
        }
        addCustomEntryQueryParam(view,qFilter);
        String orderBy = "empposorgrel.person.number";
		DataSet dataSet = null;
		try{
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData1...begin...{}...{}", startIndex, offsetIndex);
			dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillHorizontalData1",KEY_ENTITY, "id,empposorgrel.person.number", qFilter.toArray(), "id", startIndex, offsetIndex);
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData1...end.....{}...{}", startIndex, offsetIndex);
			List<Long> billEntIds = new ArrayList<>(offsetIndex);
			for(Row row: dataSet) {
				billEntIds.add(row.getLong("id"));
			}
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...begin...{}...{}", startIndex, offsetIndex);
			int bizItemCount = dataEntity.getInt("bizitemcount");
			int batchMaxSize = 1800;
			// Batch size keeps each detail query near 1800 joined rows: with 20 business items per
			// record it is 1800 / 20 = 90 record ids per batch, and with no item count recorded
			// the full 1800 ids are used.
			int batchSize = bizItemCount == 0? batchMaxSize : batchMaxSize / bizItemCount;
			List<List<Long>> splitBillEntIds = Lists.partition(billEntIds, batchSize);
			for(int i=0;i<splitBillEntIds.size();i++) {
				List<Long> billEntIdList = splitBillEntIds.get(i);
				log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...begin...{}...{}...{}", i, billEntIdList.size());
				// Each batch is sorted by person number on its own, so across a page the rows
				// follow id order between batches and person-number order within one.
				fillHorizontalDataItem(ret, entryEntities, rowKeyList, cMap, appCache, changedEntryIds, orderBy, billEntIdList);
				log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...end.....{}...{}...{}", i, billEntIdList.size());
			}
		}finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}
		log.info("EntryExport.log...getEntryEntity..fillHorizontalData2.for...end...{}...{}", startIndex, offsetIndex);
	}

	/**
	 * Queries all columns for the given record ids ordered by person number, groups the joined
	 * rows by record id and turns each group into one grid row. Columns present in the result are
	 * copied from the group's first row; any other column is looked up as a business item whose
	 * lowercased number matches the column key.
	 */
	private static void fillHorizontalDataItem(List<DynamicObject> ret, DynamicObjectCollection entryEntities,
			List<String> rowKeyList, Map<String, Control> cMap, ISWCAppCache appCache, Set<Long> changedEntryIds,
			String orderBy, List<Long> billEntIds) {
		log.info("EntryExport.log...getEntryEntity..fillHorizontalDataItem...begin...{}...{}", billEntIds.size(), orderBy);
		DataSet dataSet1 = null;
		try {
			QFilter qFilter1 = new QFilter("id", "in", billEntIds);
			dataSet1 = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillHorizontalData2",KEY_ENTITY, getBillEntSelectProp(), qFilter1.toArray(), orderBy);
			log.info("EntryExport.log...getEntryEntity..fillHorizontalData2...end...{}...{}", billEntIds.size(), orderBy);
			LinkedHashMap<Long, List<DynamicObject>> map = convertDataSet(dataSet1);
			log.info("EntryExport.log...getEntryEntity..fillHorizontalDataItem.convertDataSet...end...{}...{}", billEntIds.size(), orderBy);

			// Result column names decide whether a grid column is a record field or a business
			// item column.
			List<String> dataSetKeyList = Arrays.asList(dataSet1.getRowMeta().getFieldNames());

			for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
				DynamicObject entityRow = entryEntities.addNew();
				// A changed row takes every column from the cached object, ignoring the database
				// values for that record.
				boolean isChangedRow = CollectionUtils.isNotEmpty(changedEntryIds) && changedEntryIds.contains(entry.getKey());
				DynamicObject changedDy = isChangedRow ? (DynamicObject) SerializationUtils.deSerializeFromBase64(appCache.get(String.valueOf(entry.getKey()), String.class)) : null;
                // Entries without a value are dropped before collecting, because Collectors.toMap
                // rejects null values; when two entries share a business item number the first
                // one's value is kept.
                Map<String, Object> itemMap = entry.getValue().stream().filter(dyObj -> dyObj.get("value") != null).collect(Collectors.toMap(dyObj -> dyObj.getString("bizitem_number").toLowerCase(), dyObj -> dyObj.get("value"), (key1, key2) -> key1));
				rowKeyList.forEach(rowKey -> {
					if (isChangedRow) {
						entityRow.set(rowKey, changedDy.get(rowKey));
					} else {
						if (dataSetKeyList.contains(rowKey)) {
							entityRow.set(rowKey, entry.getValue().get(0).get(rowKey));
						} else {
							Object value = itemMap.get(rowKey);
							if (null != value) {
								// Item values are read as strings and converted by editor type: a
								// date column gets a parsed date and stays empty when parsing
								// fails, while decimal and amount columns get a BigDecimal.
								if (cMap.get(rowKey) instanceof DateTimeEdit) {
									try {
										entityRow.set(rowKey, SWCDateTimeUtils.parseDate((String) value));
									} catch (ParseException ignored) {
									}
								} else if ((cMap.get(rowKey) instanceof DecimalEdit) || (cMap.get(rowKey) instanceof AmountEdit)) {
									entityRow.set(rowKey, new BigDecimal((String) value));
								} else {
									entityRow.set(rowKey, value);
								}
							}
						}
					}
				});
				// Keeps the loaded code beside the editable one so later edits can be compared
				// against the value as loaded.
				entityRow.set("originalbizdatacode", entityRow.get("bizdatacode"));
				ret.add(entityRow);
			}
		} finally {
			if (dataSet1 != null) {
				dataSet1.close();
			}
		}
		log.info("EntryExport.log...getEntryEntity..fillHorizontalDataItem...end.....{}...{}", billEntIds.size(), orderBy);
	}

	/**
	 * Groups rows by record id in first-seen order, so the person-number order of the query
	 * survives; each list holds one row per entry joined to that record.
	 */
	private static LinkedHashMap<Long, List<DynamicObject>> convertDataSet(DataSet dataSet1) {
		LinkedHashMap<Long, List<DynamicObject>> map = new LinkedHashMap<>(16);
		DynamicObjectCollection dataSetList = ORM.create().toPlainDynamicObjectCollection(dataSet1);
		for(DynamicObject data: dataSetList) {
			Long id = data.getLong("id");
			List<DynamicObject> dataList = map.get(id);
			if(dataList == null) {
				dataList = new ArrayList<>(10);
				map.put(id, dataList);
			}
			dataList.add(data);
		}
		return map;
	}

	/**
	 * Turns each joined row into its own grid row, copying only the columns that the query result
	 * contains.
	 */
	private static void fillVerticalData(IFormView view, List<DynamicObject> ret, Long billId, DynamicObjectCollection entryEntities, List<String> rowKeyList, int startIndex, int offsetIndex, QFilter custFilter) {
		QFilter qFilter = new QFilter("bizdatabillid", "=", billId);
		if (custFilter != null) {
			qFilter.and(custFilter);
		}
		addCustomEntryQueryParam(view,qFilter);
		DataSet dataSet = null;
		try {
            // The window is taken in id order and only then re-sorted by person number in memory,
            // so sorting applies within one page and not across pages.
            dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillVerticalData",KEY_ENTITY, BizDataBillEntryGridHelper.getBillEntSelectProp(), qFilter.toArray(), "id", startIndex, offsetIndex);
            // 按员工工号排序显示
            dataSet = dataSet.orderBy(new String[]{"person_number"});
            List<String> dataSetKeyList = Arrays.asList(dataSet.getRowMeta().getFieldNames());

            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", view.getModel().getDataEntity().getPkValue()));
            Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
            int seq=0;
            for (Row row : dataSet) {
                DynamicObject entityRow = entryEntities.addNew();
                boolean isChangedRow = CollectionUtils.isNotEmpty(changedEntryIds) && changedEntryIds.contains(row.getLong("id"));
                DynamicObject changedDy = isChangedRow ? (DynamicObject) SerializationUtils.deSerializeFromBase64(appCache.get(String.valueOf(row.getLong("id")), String.class)) : null;
                rowKeyList.forEach(rowKey -> {
                    if (dataSetKeyList.contains(rowKey)) {
                        // For a changed row only columns present in the query result are taken
                        // from the cached object; other columns stay unset.
                        if (isChangedRow) {
                            entityRow.set(rowKey, changedDy.get(rowKey));
                        } else {
                            entityRow.set(rowKey, row.get(rowKey));
                        }
                    }
                });
                entityRow.set("originalbizdatacode", entityRow.get("bizdatacode"));
                // seq restarts at 0 for every page.
                entityRow.set("seq", seq++);
                ret.add(entityRow);
            }
		}finally {
			if(null != dataSet) {
				dataSet.close();
			}
		}
	}

	/**
	 * Translates each grid filter item into a query condition on the same filter object, using the
	 * select list to map grid names to query paths. An aliased column maps its alias without _id
	 * to its path with .id replaced by .name, so "currency.id as currency_id" maps currency to
	 * currency.name and "entryentity.value as value" maps value to entryentity.value; plain
	 * columns map to themselves.
	 */
	private static void addCustomEntryQueryParam(IFormView view, QFilter qFilter) {
		String selectPropStr = BizDataBillEntryGridHelper.getBillEntSelectProp();
		Map<String, String> selectPropMap = new HashMap<>(16);
		for(String selectProp:selectPropStr.split(",")) {
			String selectPropTrim = selectProp.trim();
			if(selectPropTrim.contains(" as ")) {
				String[] selectPropArr = selectPropTrim.split(" as ");
				selectPropMap.put(selectPropArr[1].trim().replace("_id", ""), selectPropArr[0].trim().replace(".id", ".name"));
			} else {
				selectPropMap.put(selectPropTrim,selectPropTrim);
			}
		}
		EntryQueryParam entryQueryParam = view.getModel().getEntryQueryParam("entryentity");
		List<EntryFilterItemInfo> filterItems = entryQueryParam.getFilterItems();
		for(EntryFilterItemInfo filterItemInfo:filterItems) {
			String property = selectPropMap.get(filterItemInfo.getPropName());
			// The mapped name is written back onto the model's filter item; a name absent from the
			// select list becomes null.
			filterItemInfo.setPropName(property);
			String compareType = filterItemInfo.getCompareType();
			// Date comparisons are built by the date parser utility from the whole item and added
			// without the empty-property check applied below.
			if (SWCDateQFilterParserUtil.isDateQFilter(compareType)) {
				QFilter dateFilter = SWCDateQFilterParserUtil.buildQFilterByFilterItem(filterItemInfo);
				qFilter.and(dateFilter);
				continue;
			}

			// Other compare types are translated to a QFilter operator and a converted value;
			// items with no mapped property or no known operator add no condition.
			String cp = (String) SWCCompareTypeConstants.getCompareTypeMap().get(compareType);
			Object value = SWCCompareTypeConstants.transferValue(filterItemInfo.getCompareType(), filterItemInfo.getValue());
			if(!SWCStringUtils.isEmpty(property) && !SWCStringUtils.isEmpty(cp)) {
				qFilter.and(property, cp, value);
			}
		}
	}

    /**
     * Replaces each base data reference on the loaded rows with the object loaded from its base
     * entity. All rows share the first row's type, so its base data properties are collected once.
     * Ids of 0 mean no reference and are not queried; rows whose id has no loaded object keep
     * their current value.
     */
    private static void afterGetEntryDataEntitiesCore(List<DynamicObject> ret) {
	    if(CollectionUtils.isEmpty(ret)){
	        return;
        }
        Map<String, BasedataProp> bdEntityMap = new HashMap<>(16);
        Map<String, Set<Long>> bdMap = new HashMap<>(16);
        DataEntityPropertyCollection properties = ret.get(0).getDataEntityType().getProperties();
        for (Object prop : properties) {
            if (prop instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) prop;
                bdEntityMap.put(bdProp.getName(), bdProp);
            }
        }
        for(DynamicObject data: ret){
            for (Map.Entry<String, BasedataProp> entry : bdEntityMap.entrySet()) {
                BasedataProp bdProp = entry.getValue();
                String refIdPropertyName = bdProp.getRefIdPropName();

                Long id = data.getLong(refIdPropertyName);
                if (id != 0) {
                    putSetValueToMap(bdMap, entry.getKey(), id);
                }
            }
        }
        Map<Long, DynamicObject> bdDataMap = queryBaseData(bdEntityMap, bdMap);
        for(DynamicObject data: ret){
            for (Map.Entry<String, BasedataProp> entry : bdEntityMap.entrySet()) {
                BasedataProp bdProp = entry.getValue();
                String refIdPropertyName = bdProp.getRefIdPropName();

                Long id = data.getLong(refIdPropertyName);
                DynamicObject bdDy = bdDataMap.get(id);
                if(bdDy!=null){
                    data.set(entry.getKey(), bdDy);
                }
            }
        }
    }

    /**
     * Runs one query per base data property that has collected ids, selecting its display
     * properties, and merges all results into one map keyed by id alone.
     */
    private static Map<Long, DynamicObject> queryBaseData(Map<String, BasedataProp> bdEntityMap, Map<String, Set<Long>> bdMap) {
        Map<Long, DynamicObject> bdDataMap = new HashMap<>(16);
        for(BasedataProp bd: bdEntityMap.values()){
            Set<Long> ids = bdMap.get(bd.getName());
            if(ids == null || ids.size() == 0){
                continue;
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(bd.getBaseEntityId());
            QFilter idFilter = new QFilter("id", "in", bdMap.get(bd.getName()));
            QFilter[] allFilter = new QFilter[]{idFilter};
            DynamicObject[] objects = serviceHelper.query(bd.getDisplayProp(), allFilter);
            Map<Long, DynamicObject> dyMap = Arrays.stream(objects).collect(Collectors.toMap(dy->dy.getLong("id"), dy->dy));
            bdDataMap.putAll(dyMap);
        }
        return bdDataMap;
    }

    /**
     * Adds the id to the set stored under the key, creating the set on first use.
     */
    private static void putSetValueToMap(Map<String, Set<Long>> bdMap, String key, Long value) {
        Set<Long> valueSet = bdMap.get(key);
        if(valueSet == null){
            valueSet = new HashSet<>(16);
        }
        valueSet.add(value);
        bdMap.put(key, valueSet);
    }

}
