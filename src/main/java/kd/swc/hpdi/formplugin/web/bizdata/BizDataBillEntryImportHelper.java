/*
 * Imports spreadsheet rows as detail entries of a business-data bill, with progress tracked
 * through a ProgressHandler whose error cache is keyed by spreadsheet row index. dataImport reads
 * the two header maps, lets an extension plugin reject rows, wraps the rest as ImportEntRowEntity
 * and runs them in batches of 1000, each in its own new transaction. Each batch goes through a
 * staged conversion (code filling, base-data lookup, type conversion, employment-record matching,
 * required-field checks, building DynamicObjects), then the "save_validate" and "save" operations.
 * After every stage, rows that already have an error are dropped, so the cache decides which rows
 * reach the next stage. Progress counters live on the shared BizDataBillEntryImpConfig and can be
 * copied into the app cache.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryImportExtService;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.imports.DynamicEntryImportConvertHelper;
import kd.swc.hsbp.business.imports.ImportEntRowEntity;
import kd.swc.hsbp.business.imports.converter.DecimalConverter;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class BizDataBillEntryImportHelper {

	/**
	 * Data-map keys read in getMatchedPersonExperiences to compare the imported start and end
	 * dates with each employment record's own dates.
	 */
	public final static String KEY_START_DATE = "startdate";
	public final static String KEY_SYS_END_DATE = "enddate";

	private static final Log LOGGER = LogFactory.getLog(BizDataBillEntryImportHelper.class);
	/**
	 * Suffix that marks the name column paired with a base-data number column, e.g. "job" and
	 * "job_name"; getEntryEntityProp registers the paired metadata under the same suffix.
	 */
	private static final String SUFFIX_NAME = "_name";

	/**
	 * Rows per batch; each batch is validated, saved and committed on its own, so a failure rolls
	 * back at most this many rows.
	 */
	private static final int BATCH_SIZE = 1000;

	private static final String KEY_HANDLER = "handler";
	private static final String KEY_TOTALROWNUM = "totalRowNum";
	private static final String KEY_MODEL = "model";
	private static final String KEY_COLIDMAP = "colIdMap";
	private static final String KEY_COLKEYINDEXMAP = "colKeyIndexMap";
	private static final String KEY_BIZDATABILLID = "bizDataBillId";
	private static final String KEY_BIZDATAENTEXCELLIST = "bizDataEntList";
	private static final String KEY_IMPCONFIG = "BizDataBillEntryImpConfig";
	private static final String KEY_BIZITEMGROUPITEMS = "bizItemGroupItems";
	//人员匹配规则数据
	private static final String KEY_OBJRULEMATCHEMPINFO = "objRuleMatchEmpInfo";
	private static final String KEY_MATCHDATETYPE = "matchDateType";
	private static final String KEY_MATCHMODE = "matchMode";
	private static final String KEY_CURRENCYFILLTYPE = "currencyFillType";
	private static final String KEY_SYSFILLCURRENCYID = "sysFillCurrencyId";


	/**
	 * 跳转导入进度提示小页面
	 */
	public static FormShowParameter showProgressForm(IFormView view, Map<String, Object> customParams) {
		// Opens the progress page as a modal dialog and passes the caller's custom parameters
		// through unchanged; the parameter object is returned so the caller can keep its page id.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("hpdi_bizbillimporting");
		showParameter.setCustomParams(customParams);
		view.showForm(showParameter);
		return showParameter;
	}

	@SuppressWarnings("unchecked")
	public static void dataImport(BizDataBillEntryImpConfig conf, List<Map<Integer, String>> dataRow) {
		// Header row 0 maps column index to property key, header row 1 maps column index to
		// display name; both are mutated here and later shared by every row entity.
		Map<Integer, String> colIdMap = (Map<Integer, String>) conf.getDataHead().get(0);
		if (colIdMap.values().contains("bizitem" + SUFFIX_NAME)) {
			// When only the item's name column exists, a synthetic "bizitem" column is appended at
			// index size(), which assumes the existing indices run from 0 to size-1; e.g. keys at
			// 0..4 give the new column index 5.
			colIdMap.put(colIdMap.size(), "bizitem");
		}
		Map<String, Integer> colKeyIndexMap = new HashMap<>();
		// Inverts column index to key; if two columns carry the same key, the one iterated last
		// wins.
		colIdMap.forEach((key, value) -> {
			Integer integer = colKeyIndexMap.put(value, key);
		});
		// Gives the synthetic "bizitem" column the same display name as the "bizitem_name" column,
		// so error messages and required-field checks see a label for it.
		if (colIdMap.values().contains("bizitem" + SUFFIX_NAME)) {
			((Map<Integer, String>) conf.getDataHead().get(1)).put(colKeyIndexMap.get("bizitem"),
					((Map<Integer, String>) conf.getDataHead().get(1)).get(colKeyIndexMap.get("bizitem" + SUFFIX_NAME)));
		}

		Long bizDataBillId = (Long) conf.getParam().get(KEY_BIZDATABILLID);

		// The extension plugin may reject rows; the returned map is keyed by row index, the same
		// number stored as text under key -99 in each raw row.
		Map<Integer, String> errorMap = invokeAfterReadData(colKeyIndexMap, dataRow, bizDataBillId);
		if (MapUtils.isNotEmpty(errorMap)) {
			// Rejected rows are removed before conversion but still count as processed, and their
			// messages go into the handler so they show up as failures.
			List<Map<Integer, String>> failDataRow = dataRow.stream().filter(row -> errorMap.containsKey(Integer.parseInt(row.get(-99)))).collect(Collectors.toList());
			// 错误数据移除
			dataRow.removeAll(failDataRow);
			conf.setDealRows(conf.getDealRows() + failDataRow.size());
			ProgressHandler handler = conf.getHandler();
			errorMap.entrySet().forEach(entry -> handler.putRowError(entry.getKey(), entry.getValue()));
			// 过滤后为空，则直接返回
			if (CollectionUtils.isEmpty(dataRow)) {
				conf.setFailRows(handler.getLogCache().size());
				return;
			}
		}

		List<ImportEntRowEntity> dataRows = transformDataRow(conf, dataRow);
		// The business-item group supplies the item columns, the employee matching rule and the
		// currency fill settings used by every batch.
		DynamicObject bizItemGroup = queryBizItemGroup(conf.getParam().get("bizItemGroupId"));
		Map<String, DynamicObject> bizItemGroupItems = getBizItemGroupItems(bizItemGroup);
		Map<String, Object> matchEmpMap = getObjRuleMatchMode(bizItemGroup);
		// Lists.partition gives consecutive views of at most BATCH_SIZE rows, e.g. 2500 rows
		// become batches of 1000, 1000 and 500.
		List<List<ImportEntRowEntity>> subList = Lists.partition(dataRows, BATCH_SIZE);
		// One parameter map is shared by all batches; only the batch list under
		// KEY_BIZDATAENTEXCELLIST is replaced before each call, so the batches must run one after
		// another.
		Map<String, Object> param = new HashMap<>(16);
		param.put(KEY_COLIDMAP, colIdMap);
		param.put(KEY_COLKEYINDEXMAP, colKeyIndexMap);
		param.put(KEY_IMPCONFIG, conf);
		param.put(KEY_BIZITEMGROUPITEMS, bizItemGroupItems);
		param.put(KEY_OBJRULEMATCHEMPINFO, matchEmpMap);
		param.put(KEY_CURRENCYFILLTYPE, bizItemGroup.getString("currencyfilltype"));
		param.put(KEY_SYSFILLCURRENCYID, bizItemGroup.getDynamicObject("sysfillcurrency"));
		for (int i = 0;i < subList.size(); i++) {
			List<ImportEntRowEntity> bizDataEntList = subList.get(i);
			param.put(KEY_BIZDATAENTEXCELLIST, bizDataEntList);
			dataImportOneBatch(param);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ImportEntRowEntity> transformDataRow(BizDataBillEntryImpConfig conf, List<Map<Integer, String>> dataRow) {
		List<ImportEntRowEntity> dataRows = new ArrayList<>(10);
		// Rebuilds the key-to-index map from the already extended header, so it includes the
		// synthetic "bizitem" column added in dataImport.
		Map<Integer, String> colIdMap = (Map<Integer, String>) conf.getDataHead().get(0);
		Map<Integer, String> colNameMap = (Map<Integer, String>) conf.getDataHead().get(1);
		Map<String, Integer> colKeyIndexMap = new HashMap<>();
		colIdMap.forEach((key, value) -> {
			Integer integer = colKeyIndexMap.put(value, key);
		});
		for (int i = 0; i < dataRow.size(); i++) {
			Map<Integer, String> data = dataRow.get(i);
			// The row index comes from the -99 entry of the raw row, and every later error is
			// reported against this index rather than the list position.
			ImportEntRowEntity entity = new ImportEntRowEntity(Integer.parseInt(data.get(-99)), data);
			entity.setColIdMap(colIdMap);
			entity.setColNameMap(colNameMap);
			entity.setColKeyIndexMap(colKeyIndexMap);
			dataRows.add(entity);
		}
		return dataRows;
	}

	@SuppressWarnings("unchecked")
	private static void dataImportOneBatch(Map<String, Object> param) {
		BizDataBillEntryImpConfig conf = (BizDataBillEntryImpConfig) param.get(KEY_IMPCONFIG);
		ProgressHandler handler = conf.getHandler();
		Map<String, Object> paramMap = conf.getParam();
		Long bizDataBillId = (Long)paramMap.get(KEY_BIZDATABILLID);
		List<ImportEntRowEntity> bizDataEntList = (List<ImportEntRowEntity>) param.get(KEY_BIZDATAENTEXCELLIST);
		// requiresNew opens a separate transaction for each batch, so batches already committed
		// are unaffected when a later batch rolls back.
		TXHandle txHandle = TX.requiresNew();
		try {
			long currTime = System.currentTimeMillis();
			LOGGER.info("BizDataBillEntryImportHelper.dataImportOneBatch...1...{}", currTime);
			//检查人员信息是否存在、填充业务数据明细各字段实际值
			List<ImportEntRowEntity> bizDataEntDyList = convertToEntDyList(param);
			// The validation-only operation is run first so that rows with validation errors can
			// be dropped before the real save; if the rows that remain fail the save itself, their
			// errors are recorded as well.
			executeOp("save_validate", bizDataEntDyList, handler);
			LOGGER.info("BizDataBillEntryImportHelper.dataImportOneBatch...3...{}", currTime);

			//对校验通过的数据进行保存
			bizDataEntDyList = filterRightRows(bizDataEntDyList, handler);
			executeOp("save", bizDataEntDyList, handler);
			LOGGER.info("BizDataBillEntryImportHelper.dataImportOneBatch...5...{}", currTime);
			// Recounts the bill's detail rows after saving, inside the same transaction, so the
			// count rolls back together with the rows.
			afterSave(bizDataBillId);
			LOGGER.info("BizDataBillEntryImportHelper.dataImportOneBatch...6...{}", currTime);
			// The error cache covers all batches so far, so this sets a running total rather than
			// adding to it.
			int failed = handler.getLogCache().size(); // 错误条数按Excel行数统计
			conf.setFailRows(failed);
			conf.setDealRows(conf.getDealRows() + bizDataEntList.size());
			txHandle.commit();
		} catch (Exception e) {
			LOGGER.error("dataImportOneBatch...", e);
			txHandle.markRollback();
			for (ImportEntRowEntity importRow : bizDataEntList) {
				handler.putRowError(importRow.getRowIndex(), e.getMessage());
			}
			int failed = handler.getLogCache().size(); // 错误条数按Excel行数统计
			conf.setFailRows(failed);
			conf.setDealRows(conf.getDealRows() + bizDataEntList.size());
			return;
		} finally {
			txHandle.close();
		}
	}

	private static void afterSave(Long bizDataBillId) {
		BizDataHelper.refreshBillDataCount(bizDataBillId);
	}

	@SuppressWarnings("unchecked")
	public static void executeOp(String opName, List<ImportEntRowEntity> bizDataEntDyList, ProgressHandler handler) {
		// With no rows there is no operation to run, which also avoids asking for zero ids.
		if (bizDataEntDyList == null || bizDataEntDyList.size() == 0) {
			return;
		}
		List<DynamicObject> waitDys = new ArrayList<>(10);
		Map<Long, ImportEntRowEntity> bizDataEntMap = new HashMap<>(16);
		//为DynamicObject设置id，用于反填错误信息
		setBizDataEntDyId(bizDataEntDyList, waitDys, bizDataEntMap);

		//操作来源标识写“import”
		OperateOption operateOption = OperateOption.create();
		// Marks the operation as coming from an import; operation plugins can read this through
		// the variable "OPERATE_SRC".
		operateOption.setVariableValue("OPERATE_SRC", "import");
		OperationServiceImpl opImpl = new OperationServiceImpl();
		// Runs the operation in the current process and thread, so it joins the batch transaction
		// opened in dataImportOneBatch.
		OperationResult operationResult = opImpl.localInvokeOperation(opName, waitDys.toArray(new DynamicObject[0]), operateOption);
		dealOperationResult(opName, bizDataEntMap, operationResult, handler);
	}

	private static void setBizDataEntDyId(List<ImportEntRowEntity> bizDataEntDyList, List<DynamicObject> waitDys,
			Map<Long, ImportEntRowEntity> bizDataEntMap) {
		ORM orm = ORM.create();
		//提前获取生成好的多个id
		long[] ids = orm.genLongIds("hpdi_bizdatabillent", bizDataEntDyList.size());
		for (int i = 0; i < bizDataEntDyList.size(); i++) {
			ImportEntRowEntity rowEntity = bizDataEntDyList.get(i);
			DynamicObject dy = rowEntity.getDyObj();
			//已有id时不覆盖
			if (dy.getLong("id") == 0) {
				dy.set("id", ids[i]);
			}
			waitDys.add(dy);
			// The id-to-row map lets operation errors, which carry only the primary key, be traced
			// back to the spreadsheet row.
			bizDataEntMap.put(dy.getLong("id"), rowEntity);
		}
	}

	private static void dealOperationResult(String opName, Map<Long, ImportEntRowEntity> bizDataEntMap,
			OperationResult operationResult, ProgressHandler handler) {
		if (!operationResult.isSuccess()) {
			// Each error or validation entry carries its entity's primary key, which is looked up
			// in the id map to find the row it belongs to.
			List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
			for (IOperateInfo operateInfo : operateInfos) {
				ImportEntRowEntity importRow = bizDataEntMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
				handler.putRowError(importRow.getRowIndex(), operateInfo.getMessage());
			}
			String msg = operationResult.getMessage();
			// When the operation failed without per-entity details but with an overall message,
			// that message is given to every row sent in this call.
			if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
				for (ImportEntRowEntity rowEntity : bizDataEntMap.values()) {
					handler.putRowError(rowEntity.getRowIndex(), operationResult.getMessage());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ImportEntRowEntity> convertToEntDyList(Map<String, Object> param) {
		BizDataBillEntryImpConfig conf = (BizDataBillEntryImpConfig) param.get(KEY_IMPCONFIG);
		ProgressHandler handler = conf.getHandler();
		Map<String, Object> paramMap = conf.getParam();
		Long bizDataBillId = (Long)paramMap.get(KEY_BIZDATABILLID);
		String modelType = (String)paramMap.get("modelType");
		List<ImportEntRowEntity> bizDataEntList = (List<ImportEntRowEntity>) param.get(KEY_BIZDATAENTEXCELLIST);
		Map<Integer, String> colIdMap = (Map<Integer, String>) param.get(KEY_COLIDMAP);
		Map<String, Integer> colKeyIndexMap = (Map<String, Integer>) param.get(KEY_COLKEYINDEXMAP);
		Map<String, DynamicObject> bizItemGroupItems = (Map<String, DynamicObject>) param.get(KEY_BIZITEMGROUPITEMS);
		Map<String, Object> matchConfMap = (Map<String, Object>) param.get(KEY_OBJRULEMATCHEMPINFO);
		String entryEntityPropMapStr = String.valueOf(paramMap.get("entryEntityPropMap"));
		// Property metadata is passed between threads as a Base64-serialized map, in the shape
		// getEntryEntityProp builds: property key to its type, base entity and format details.
		Map<String, Map<String, Object>> entryEntityPropMap = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(entryEntityPropMapStr);

		//前置转换：人员编码、业务数据编码
		preConvertToEntDyList(bizDataEntList, colKeyIndexMap);
		//查询所有基础资料数据
		HashMap<String, IPermissionHandler> permMap = Maps.newHashMap();
		Map<String, String> bdQueryPropMap = Maps.newHashMap();
		// The organisation, job, position type and position keys, with their name variants, are
		// handed to the base-data loader as a separate set, apart from the other columns.
		Set<String> queryAllKeySet = new HashSet<>();
		queryAllKeySet.add("entadminorg");
		queryAllKeySet.add("entadminorg" + SUFFIX_NAME);
		queryAllKeySet.add("job");
		queryAllKeySet.add("job" + SUFFIX_NAME);
		queryAllKeySet.add("postype");
		queryAllKeySet.add("postype" + SUFFIX_NAME);
		queryAllKeySet.add("position");
		queryAllKeySet.add("position" + SUFFIX_NAME);
		// Loads base data for the referenced columns, indexed by property key and then by cell
		// text, which is how convertToModelValue looks values up.
		Map<String, Map<String, List<DynamicObject>>> baseDataMap = DynamicEntryImportConvertHelper.loadBaseDataWithPermission(
				bizDataEntList, colIdMap, entryEntityPropMap, bdQueryPropMap, permMap, queryAllKeySet);

		//转换成MODEL的数据类型
		bizDataEntList = filterRightRows(bizDataEntList, handler);
		convertToModelValue(bizDataEntList, colKeyIndexMap, baseDataMap, entryEntityPropMap, handler);

		//查找人员相应的任职经历，更新bizDataEntList
		bizDataEntList = filterRightRows(bizDataEntList, handler);
		matchPersonEmpposorgrel(bizDataEntList, handler, matchConfMap);

		//检查部分必填字段
		bizDataEntList = filterRightRows(bizDataEntList, handler);
		validateBeforeExcelToEntDy(bizDataEntList, modelType, bizItemGroupItems, handler);

		//转化为业务数据明细的DynamicObject
		bizDataEntList = filterRightRows(bizDataEntList, handler);
		// Attaches a DynamicObject to each remaining row via setDyObj, and executeOp later reads
		// that object back from the row.
		convertExcelImportMapToEntDy(bizDataEntList, bizDataBillId, modelType, param);
		return bizDataEntList;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, Object>> convertToModelValue(List<ImportEntRowEntity> bizDataEntList,
																	   Map<String, Integer> colIdMap,
																	   Map<String, Map<String, List<DynamicObject>>> baseDataMap,
																	   Map<String, Map<String, Object>> entryEntityPropMap,
																	   ProgressHandler handler) {
		Map<String, Map<String, Object>> map = Maps.newHashMap();
		if (CollectionUtils.isEmpty(bizDataEntList)) {
			return map;
		}
		// Messages are loaded once per call and filled with MessageFormat, with the column label
		// in {0} and the cell text in {1}.
		String msgNotUnique = ResManager.loadKDString("{0}“{1}”匹配到多条数据。", "BizDataBillEntryImportHelper_1", "swc-hpdi-formplugin", new Object[0]);
		String msgNotMatch = ResManager.loadKDString("{0}“{1}”未匹配到数据。", "BizDataBillEntryImportHelper_4", "swc-hpdi-formplugin", new Object[0]);
		String numberFlag = ResManager.loadKDString(".编码", "BizDataBillEntryImportHelper_2", "swc-hpdi-formplugin", new Object[0]);
		String nameFlag = ResManager.loadKDString(".名称", "BizDataBillEntryImportHelper_3", "swc-hpdi-formplugin", new Object[0]);
		String dateFormatMsg = ResManager.loadKDString("{0}“{1}”格式错误，正确格式：2023/12/31 或者 2023-12-31。",
				"BizDataBillEntryImportHelper_5", "swc-hpdi-formplugin", new Object[0]);
		String personNumber = ResManager.loadKDString("工号", "BizDataBillEntryImportHelper_6", "swc-hpdi-formplugin", new Object[0]);
		// All rows share the same header maps, so the first row's name map serves every row.
		Map<Integer, String> colNameMap = bizDataEntList.get(0).getColNameMap();

		for (ImportEntRowEntity cellrowEntity : bizDataEntList) {
			Map<Integer, String> cellrow = cellrowEntity.getData();
			Map<String, Object> rowData = cellrowEntity.getDataMap();

			for (Map.Entry<String, Integer> keyIndexEntry : colIdMap.entrySet()) {
				String propName = keyIndexEntry.getKey();
				Map<String, Object> property = entryEntityPropMap.get(propName);
				if (property == null) {
					continue;
				}
				String type = String.valueOf(property.get("type"));
				Integer colIndex = keyIndexEntry.getValue();
				//获取第i行第j列数据
				String cellValue = cellrow.get(colIndex);
				Object cellObject = cellValue;
				// The label used in messages drops the required marker "*" and the localized
				// number/name suffixes, e.g. "*Job.Number" becomes "Job" (shown in English here).
				String colName = colNameMap.get(colIndex).replace("*","").replace(numberFlag, "").replace(nameFlag, "");
				if (StringUtils.isNotEmpty(cellValue)) {

					if (DecimalProp.class.getSimpleName().equals(type)) {
						DecimalConverter converter = new DecimalConverter(String.valueOf(property.get("dataScope")), (Integer) property.get("precision"),
								(Integer) property.get("scale"));
						cellObject = converter.convert(cellValue);
					}
					if (ComboProp.class.getSimpleName().equals(type)) {
						// Combo values are matched by their displayed text in the current locale;
						// an unknown text gives a not-matched error and a null value.
						ValueMapItem valueMapItem = DynamicEntryImportConvertHelper.getComboItemByLocaleValue(cellValue, (List<ValueMapItem>) property.get("comboItems"));
						if (valueMapItem != null) {
							cellObject = valueMapItem.getValue();
						} else {
							cellObject = null;
							handler.putRowError(cellrowEntity.getRowIndex(), MessageFormat.format(msgNotMatch, colNameMap.get(colIndex), cellValue));
						}
					}
					if (BasedataProp.class.getSimpleName().equals(type)) {
						// Base data is found by the cell text in the map built by the loader for
						// this property.
						List<DynamicObject> datas = baseDataMap.get(propName).get(cellValue);
						if ("person".equals(propName)) {
							// For the person column the label becomes the localized
							// employee-number label, because preConvertToEntDyList put the
							// employee number into that column.
							colName = personNumber;
						}
						if (!CollectionUtils.isEmpty(datas)) {
							if (datas.size() == 1) {
								cellObject = datas.get(0);
							} else {
								if (!"person".equals(propName)) {
									handler.putRowError(cellrowEntity.getRowIndex(), MessageFormat.format(msgNotUnique, colName, cellValue));
								} else {
									// A person number matching several people is kept as the full
									// list instead of being an error; later matching reads the
									// number from the first element and relies on the employment
									// records to narrow it.
									cellObject = datas;
								}
							}
						} else {
							handler.putRowError(cellrowEntity.getRowIndex(), MessageFormat.format(msgNotMatch, colName, cellValue));
						}
					}
					if (DateProp.class.getSimpleName().equals(type)) {
						try {
							// Six- or seven-character values are read as year-month, longer ones
							// as full dates; e.g. "2023-7" uses yyyy-MM and "2023-07-31" uses
							// yyyy-MM-dd.
							cellObject = SWCDateTimeUtils.parseDate(cellValue, (cellValue.length() == 6 || cellValue.length() == 7) ? "yyyy-MM" : "yyyy-MM-dd");
						} catch (ParseException firstException) {
							LOGGER.error("BizDataBillEntryImportHelper.convertToModelValue.parseDateValue error...1...", firstException);
							try {
								// On failure the same length rule is retried with slashes, so
								// "2023/12/31" is accepted on the second try; if both fail the row
								// gets a format error.
								cellObject = SWCDateTimeUtils.parseDate(cellValue, (cellValue.length() == 6 || cellValue.length() == 7) ? "yyyy/MM" : "yyyy/MM/dd");
							} catch (ParseException secondException) {
								LOGGER.error("BizDataBillEntryImportHelper.convertToModelValue.parseDateValue error...2...", secondException);
								handler.putRowError(cellrowEntity.getRowIndex(), MessageFormat.format(dateFormatMsg, colName, cellValue));
								cellObject = null;
							}
						}
						if (null != cellObject) {
							Calendar ca = Calendar.getInstance();
							ca.setTime((Date) cellObject);
							// A parsed year above 2999 is rejected with the same format message,
							// e.g. "9999-12-31" parses but is reported as invalid.
							if (ca.get(Calendar.YEAR) > 2999) {
								cellObject = null;
								LOGGER.error("BizDataBillEntryImportHelper.convertToModelValue.parseDateValue error...2...{}", cellValue);
								handler.putRowError(cellrowEntity.getRowIndex(), MessageFormat.format(dateFormatMsg, colName, cellValue));
							}
						}
					}
					// putIfAbsent keeps a value that is already in the data map for this key, so a
					// later column with the same key does not replace it.
					rowData.putIfAbsent(propName, cellObject);
				} else {
					//基础资料的编码为空但名称不为空，且名称只匹配到唯一一条数据时，以该数据作为取值
					if (BasedataProp.class.getSimpleName().equals(type) && !propName.endsWith(SUFFIX_NAME)) {
						Integer nameColIndex = colIdMap.get(propName + SUFFIX_NAME);
						String nameCellValue = cellrow.get(nameColIndex);
						Map<String, List<DynamicObject>> namebdMap = baseDataMap.get(propName + SUFFIX_NAME);
						if (namebdMap != null) {
							List<DynamicObject> datas = namebdMap.get(nameCellValue);
							if (!CollectionUtils.isEmpty(datas) && datas.size() == 1) {
								cellObject = datas.get(0);
								rowData.putIfAbsent(propName, cellObject);
							}
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 1.检查带*的必填列
	 * 2.modelType=2时，至少填写一个业务项目
	 */
	private static void validateBeforeExcelToEntDy(List<ImportEntRowEntity> bizDataEntList, String modelType,
			Map<String, DynamicObject> bizItemGroupItems, ProgressHandler handler) {
		if (CollectionUtils.isEmpty(bizDataEntList)) {
			return;
		}
		Map<Integer, String> colIdMap = bizDataEntList.get(0).getColIdMap();
		Map<Integer, String> colNameMap = bizDataEntList.get(0).getColNameMap();
		String mustFlag = "*";
		char split = ',';
		String numberFlag = ResManager.loadKDString(".编码", "BizDataBillEntryImportHelper_2", "swc-hpdi-formplugin", new Object[0]);
		for (int i = 0; i < bizDataEntList.size(); i++) {
			ImportEntRowEntity data = bizDataEntList.get(i);
			List<String> propNameList = new ArrayList<>(10);
			for (Map.Entry<Integer, String> entry : colNameMap.entrySet()) {
				// A column counts as required when its display name starts with "*".
				if (!entry.getValue().startsWith(mustFlag)) {
					continue;
				}
				String propName = entry.getValue().replace(mustFlag, "").replace(numberFlag, "");
				Object value = data.getDataMap().get(colIdMap.get(entry.getKey()));
				// Only the converted value in the data map counts: a cell that was filled but
				// failed conversion is also reported as missing. Each label is listed once.
				if ((value == null) && !propNameList.contains(propName)) {
					propNameList.add(propName);
				}
			}
			if (propNameList.size() != 0) {
				// All missing labels of a row are reported in one message, joined with commas,
				// e.g. "Person,Start date".
				handler.putRowError(data.getRowIndex(), HPDIResMgrBusiness.getMsgOfMustInput(String.join(",", propNameList.toArray(new String[0]))));
			}
		}
		if ("2".equals(modelType)) {
			for (int i = 0; i < bizDataEntList.size(); i++) {
				ImportEntRowEntity data = bizDataEntList.get(i);
				boolean isHasOneValue = false;
				// Item values are stored under the item number in lower case, the same key
				// getBizItemGroupItems uses, so one non-null value is enough.
				for (Map.Entry<String, DynamicObject> bizItem : bizItemGroupItems.entrySet()) {
					Object value = data.getDataMap().get(bizItem.getKey());
					if (value != null) {
						isHasOneValue = true;
						break;
					}
				}
				if (!isHasOneValue) {
					handler.putRowError(data.getRowIndex(), HPDIResMgrBusiness.getMsgOfItemNeedHasOneValue());
				}
			}
		}
	}

	//当前通过的数据
	private static List<ImportEntRowEntity> filterRightRows(List<ImportEntRowEntity> bizDataEntList,
			ProgressHandler handler) {
		// Builds a new list of rows with no entry in the error cache; the input list is not
		// changed.
		return bizDataEntList.stream().filter(o1 -> !handler.getLogCache().containsKey(o1.getRowIndex()))
				.collect(Collectors.toList());
	}

	/**
	 * Prepares raw cells before base-data loading: copies the employee number into the person
	 * column, puts a generated code into the code column, and clears name cells that have a
	 * number.
	 */
	private static void preConvertToEntDyList(List<ImportEntRowEntity> bizDataEntList, Map<String, Integer> colKeyIndexMap) {
		// 人员编码、业务数据编码
		List<String> bizDataCodes = HPDIServiceUtils.getBizDataCodes("Manual", bizDataEntList.size());
		for (int i = 0; i < bizDataEntList.size(); i++) {
			ImportEntRowEntity bizDataEntity = bizDataEntList.get(i);
			Map<Integer, String> bizDataEnt = bizDataEntity.getData();
			if (colKeyIndexMap.containsKey("person")) {
				// When a person column exists the code reads the "person_number" column index
				// directly, so both columns are expected together.
				int personNumberIndex = colKeyIndexMap.get("person_number");
				int personIndex = colKeyIndexMap.get("person");
				String personNumberVal = bizDataEnt.get(personNumberIndex);
				bizDataEnt.put(personIndex, personNumberVal);
			}
			Integer bizdatacodeIndex = colKeyIndexMap.get("bizdatacode");
			if (bizdatacodeIndex != null) {
				bizDataEnt.put(bizdatacodeIndex, bizDataCodes.get(i));
			}
			// 编码不为空时，清空对应名称列的值
			for (Map.Entry<String, Integer> col : colKeyIndexMap.entrySet()) {
				String value = bizDataEnt.get(col.getValue());
				if (SWCStringUtils.isEmpty(value)) {
					continue;
				}
				Integer nameIndex = colKeyIndexMap.get(col.getKey() + SUFFIX_NAME);
				if (nameIndex != null) {
					String nameValue = bizDataEnt.get(nameIndex);
					if (SWCStringUtils.isNotEmpty(nameValue)) {
						bizDataEnt.put(nameIndex, null);
					}
				}
			}
		}
	}

	private static void matchPersonEmpposorgrel(List<ImportEntRowEntity> bizDataEntList, ProgressHandler handler,
			Map<String, Object> matchConfMap) {
		// Employment records are loaded once for all employee numbers in the batch, then matched
		// row by row.
		Map<String, List<DynamicObject>> personExperiencesMap = getExperiences(bizDataEntList);
		getMatchedPersonExperiences(bizDataEntList, handler, personExperiencesMap, matchConfMap);
	}

	/**
	 * Picks one employment record for each row and stores it under "empposorgrel" in the row's
	 * data map, or reports not-found or multiple-found errors.
	 */
	public static void getMatchedPersonExperiences(List<ImportEntRowEntity> bizDataEntList, ProgressHandler handler,
			Map<String, List<DynamicObject>> personExperiencesMap, Map<String, Object> matchConfMap) {
		// A helper decides which organisation field of the employment record the permission check
		// compares: "adminorgvid" or "adminorg".
		String adminOrgKey = BizDataBillEntryHelper.checkEntryPermByAdminorgvid() ? "adminorgvid" : "adminorg";
		// Organisation ids the current user may use for this entity's employment field; an empty
		// result means the filter below is skipped.
		Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0NXW1VOPH+QV",
				"hpdi_bizdatabillent", "47150e89000000ac", "empposorgrel.".concat(adminOrgKey));
		for (ImportEntRowEntity entry : bizDataEntList) {
			Map<String, Object> bizDataBillEntry = entry.getDataMap();
			// 人员编码
			String personNumber = getBaseDataNumber(bizDataBillEntry, "person");
			// The number from the matched person base data is preferred; the raw "person_number"
			// value is used only when that is empty.
			personNumber = !SWCStringUtils.isEmpty(personNumber) ? personNumber : MapUtils.getString(bizDataBillEntry, "person_number");
			if (SWCStringUtils.isEmpty(personNumber)) {
				handler.putRowError(entry.getRowIndex(), HPDIResMgrBusiness.getMsgOfNotFoundPersonInfo());
				continue;
			}
			String orgNumber = getBaseDataNumber(bizDataBillEntry, "entadminorg"); // 分录行政组织
			String jobNumber = getBaseDataNumber(bizDataBillEntry, "job"); // 分录职务
			String isPrimary = bizDataBillEntry.get("isprimary") == null ? null : String.valueOf(bizDataBillEntry.get("isprimary"));
			String posTypeNumber = getBaseDataNumber(bizDataBillEntry, "postype");
			Date startDate = (Date) bizDataBillEntry.get(KEY_START_DATE);
			Date endDate = (Date) bizDataBillEntry.get(KEY_SYS_END_DATE);
			Date bizDate = (Date)bizDataBillEntry.get("bizdate");
			// Match date type "1" in the group's rule makes the effective date, not the business
			// date, the date the record must cover.
			if("1".equals(MapUtils.getString(matchConfMap, KEY_MATCHDATETYPE))) {
				// 业务日期取生效日期
				bizDate =  (Date)bizDataBillEntry.get("effectivedate");
			}
			String positionNumber = getBaseDataNumber(bizDataBillEntry, "position"); // 分录岗位
			String positionType = bizDataBillEntry.get("positionType") == null ? null : String.valueOf(bizDataBillEntry.get("positionType"));

			List<DynamicObject> personExperienceList = new ArrayList<>(10);
			List<DynamicObject> personExperiencesFromDB = personExperiencesMap.get(personNumber);
			if (personExperiencesFromDB != null) {
				for (DynamicObject personExperience : personExperiencesFromDB) {
					Date experienceStartDate = personExperience.getDate("startdate");
					Date experienceEndDate = personExperience.getDate("enddate");
					// Each criterion left empty in the row matches any record; a filled one must
					// equal the record's value, and dates are compared by day only.
					boolean isEqualOrgNumber = SWCStringUtils.isEmpty(orgNumber) || SWCStringUtils
							.equals(personExperience.getString("adminorg.number"), orgNumber);
					boolean isEqualJobNumber = SWCStringUtils.isEmpty(jobNumber) || SWCStringUtils
							.equals(personExperience.getString("job.number"), jobNumber);
					boolean isEqualIsPrimary = SWCStringUtils.isEmpty(isPrimary) || SWCStringUtils
							.equals(personExperience.getString("isprimary"), isPrimary);
					boolean isEqualPosTypeNumber = SWCStringUtils.isEmpty(posTypeNumber) || SWCStringUtils
							.equals(personExperience.getString("postype.number"), posTypeNumber);
					boolean isEqualStartDate = startDate == null || SWCDateTimeUtils
							.dayEqualsWithoutTime(experienceStartDate, startDate);
					boolean isEqualEndDate = endDate == null || SWCDateTimeUtils
							.dayEqualsWithoutTime(experienceEndDate, endDate);
					boolean isEqualPositionNumber = SWCStringUtils.isEmpty(positionNumber) || SWCStringUtils
							.equals(personExperience.getString("position.number"), positionNumber);
					boolean isEqualPositionType = SWCStringUtils.isEmpty(positionType) || SWCStringUtils
							.equals(personExperience.getString("apositiontype"), positionType);
					Date startDateOfExperience = personExperience.getDate("startdate");
					Date endDateOfExperience = personExperience.getDate("enddate");
					// A missing record start or end is replaced by 100 years from now. So with a
					// date to check, a record with no start date never matches, and one with no
					// end date stays open.
					Date startDateTmp = startDateOfExperience == null ? SWCDateTimeUtils.addYear(new Date(), 100) : SWCDateTimeUtils.getDayDate(startDateOfExperience);
					Date endDateTmp = endDateOfExperience == null ? SWCDateTimeUtils.addYear(new Date(), 100) : SWCDateTimeUtils.getDayDate(endDateOfExperience);
					boolean isMatchBizDate = true;
					if (!SWCObjectUtils.isEmpty(bizDate)) {
						// Bounds are inclusive: a record from 2023-01-01 to 2023-12-31 covers
						// 2023-12-31 but not 2024-01-01.
						if (startDateTmp.after(bizDate) || endDateTmp.before(bizDate)) {
							isMatchBizDate = false;
						}
					}
					if (isEqualOrgNumber && isEqualJobNumber && isEqualIsPrimary && isEqualPosTypeNumber && isEqualStartDate
							&& isEqualEndDate && isEqualPositionNumber && isEqualPositionType && isMatchBizDate) {
						personExperienceList.add(personExperience);
					}
				}
			}
			if (personExperienceList.size() == 0) {
				handler.putRowError(entry.getRowIndex(), HPDIResMgrBusiness.getMsgOfNotFoundPersonInfo());
				continue;
			} else {
				// 校验数据权限
				if (!CollectionUtils.isEmpty(adminOrgIds)) {
					// Records outside the user's permitted organisations are dropped; if none
					// remain the row is reported like a person that was not found.
					personExperienceList = personExperienceList.stream().filter(dy -> adminOrgIds.contains(dy.getLong(adminOrgKey.concat(".id")))).collect(Collectors.toList());
				}
				if (personExperienceList.size() == 0) {
					handler.putRowError(entry.getRowIndex(), HPDIResMgrBusiness.getMsgOfNotFoundPersonInfo());
					continue;
				}
			}
			if(personExperienceList.size() == 1) {
				bizDataBillEntry.put("empposorgrel", personExperienceList.get(0));
				continue;
			}
			// 匹配到多条时按排序取第一条
			if("1".equals(MapUtils.getString(matchConfMap, KEY_MATCHMODE))) {
				sortRelDys(personExperienceList);
				bizDataBillEntry.put("empposorgrel", personExperienceList.get(0));
				continue;
			}
			handler.putRowError(entry.getRowIndex(), HPDIResMgrBusiness.getMsgOfFoundMultiplePersonInfo());
		}
	}
	
	/**
	 * Sorts in place so the preferred record comes first: higher isprimary value, then later end
	 * date, then later start date, then the higher record number. E.g. records with isprimary "1"
	 * and "0" sort the "1" record first.
	 */
	private static void sortRelDys(List<DynamicObject> relDys) {
		Collections.sort(relDys, new Comparator<DynamicObject>() {

			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				String isprimary1=o1.getString("isprimary");
				String isprimary2=o2.getString("isprimary");
				Date enddate1=o1.getDate("enddate");
				Date enddate2=o2.getDate("enddate");
				Date startdate1=o1.getDate("startdate");
				Date startdate2=o2.getDate("startdate");
				String number1=o1.getString("number");
				String number2=o2.getString("number");
				if(isprimary1.compareTo(isprimary2)>0) {
					return -1;
				}
				if(isprimary1.compareTo(isprimary2)<0) {
					return 1;
				}
				if(enddate1.getTime()>enddate2.getTime()) {
					return -1;
				}
				if(enddate1.getTime()<enddate2.getTime()) {
					return 1;
				}
				if(startdate1.getTime()>startdate2.getTime()) {
					return -1;
				}
				if(startdate1.getTime()<startdate2.getTime()) {
					return 1;
				}
				if(number1.compareTo(number2)>0) {
					return -1;
				}
				if(number1.compareTo(number2)<0) {
					return 1;
				}
				return 0;
			}
			
		});
	}

	/**
	 * Reads the code of a base-data value; for the list kept when a person number matched several
	 * people, the first element's number is used.
	 */
	private static String getBaseDataNumber(Map<String, Object> bizDataBillEntry, String propName) {
		Object objVal = bizDataBillEntry.get(propName);
		if (objVal instanceof DynamicObject) {
			return ((DynamicObject) objVal).getString("number");
		} else if (objVal instanceof List) {
			return ((DynamicObject) ((List<?>) objVal).get(0)).getString("number");
		}
		return null;
	}

	private static Map<String, List<DynamicObject>> getExperiences(List<ImportEntRowEntity> bizDataEntList) {
		DynamicObject[] personExperiencesFromDB = null;
		try {
			// These fields cover every matching criterion and the permission check, including both
			// organisation keys adminorg and adminorgvid.
			String selectFields = "id,number,employee,startdate,enddate,adminorg,job,isprimary,postype,position,apositiontype,person,adminorgvid";
			QFilter qFilter = getQFilter(bizDataEntList);
			personExperiencesFromDB = HPDIServiceUtils.listFieldsFilterInfo(selectFields, qFilter, "hrpi_empposorgrel");
		} catch (KDBizException exception) {
			LOGGER.error(MessageFormat.format("PersonExistsFilter-getExperiences listFieldsFilterInfo exception:{0}", exception));
			// Query failures are logged and rethrown as a new business exception with the same
			// message, which dataImportOneBatch then records against every row of the batch.
			throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
		}
		if (SWCArrayUtils.isEmpty(personExperiencesFromDB)) {
			return new HashMap<>(1);
		}
		// Groups records by employee number, the same key that getMatchedPersonExperiences derives
		// from each row.
		Map<String, List<DynamicObject>> personExperiencesMap = Arrays.stream(personExperiencesFromDB).collect(Collectors.groupingBy(personExperience -> personExperience.getString("employee.empnumber")));
		return personExperiencesMap;
	}

	/**
	 * Builds the employment-record filter: current versions only, limited to the batch's employee
	 * numbers, plus the user's data rule on the employment field for anyone who is not a super
	 * user.
	 */
	public static QFilter getQFilter(List<ImportEntRowEntity> bizDataEntList) {
		QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
		int size = bizDataEntList.size();
		Set<String> personNumbers = new HashSet<>(size);
		for (ImportEntRowEntity rowData : bizDataEntList) {
			if (rowData.getDataMap().containsKey("person")) {
				Object person = rowData.getDataMap().get("person");
				// The number is taken from the matched person object, or from the first entry when
				// several people matched, or else from the raw "person_number" text.
				if (person instanceof DynamicObject) {
					String personNumber = ((DynamicObject)person).getString("number");
					personNumbers.add(personNumber);
				} else if (person instanceof List) {
					String personNumber = ((DynamicObject) ((List<?>) person).get(0)).getString("number");
					personNumbers.add(personNumber);
				}
			} else {
				String personNumber = (String) rowData.getDataMap().get("person_number");
				personNumbers.add(personNumber);
			}
		}
		if (CollectionUtils.isEmpty(personNumbers)) {
			// With no numbers the always-false condition makes the query return nothing, instead
			// of putting an empty set into the in-clause.
			qFilter.and(QFilter.of("1 != 1"));
		} else {
			qFilter.and("employee.empnumber", "in", personNumbers);
		}
		// 根据当前权限判断是否是全数据
		boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
		QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
				"0NXW1VOPH+QV", "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");
		// 非全数据则根据数据规则查询任职经历
		if (!isSuperUser && empposFilter != null) {
			qFilter.and(empposFilter);
		}
		return qFilter;
	}

	private static List<DynamicObject> convertExcelImportMapToEntDy(List<ImportEntRowEntity> bizDataEntList, Long bizDataBillId, String modelType, Map<String, Object> param) {
		// A second set of codes is generated here and used only when a row's code is still empty
		// after the field copy.
		List<String> bizDataCodes = HPDIServiceUtils.getBizDataCodes("Manual", bizDataEntList.size());
		List<DynamicObject> bizDataEntDyList = new ArrayList<>(10);
		for (int i = 0; i < bizDataEntList.size(); i++) {
			ImportEntRowEntity dataOne = bizDataEntList.get(i);
			//1.把Excel中的数据转换到行数据
			DynamicObject entDy = convertExcelImportMapToEntDyOne(dataOne, bizDataBillId, modelType, param);
			//2.生成业务数据编码
			if (StringUtils.isEmpty(entDy.getString("bizdatacode"))) {
				entDy.set("bizdatacode", bizDataCodes.get(i));
			}
			// Storing the object on the row is what lets executeOp and the error mapping reach the
			// entity and its spreadsheet row.
			dataOne.setDyObj(entDy);
			bizDataEntDyList.add(entDy);
		}
		return bizDataEntDyList;
	}

	public static DynamicObject convertExcelImportMapToEntDyOne(ImportEntRowEntity data, Long bizDataBillId, String modelType, Map<String, Object> param) {
		// Copies values from the row's data map onto a new, empty bill entry, using the field map
		// (data-map key to entity field), then sets the owning bill id and builds the detail
		// lines.
		Map<String, String> fieldRlsMap = getFieldRelationMap();
		DynamicObject entry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
		for (Map.Entry<String, String> fieldRls : fieldRlsMap.entrySet()) {
			String vkey = fieldRls.getKey();
			// Keys missing from the data map give null, so unmapped fields are set to null
			// explicitly.
			Object value = data.getDataMap().get(vkey);
			entry.set(fieldRls.getValue(), value);
		}

		//隶属单据id
		entry.set("bizdatabillid", bizDataBillId);

		dealDetail(entry, data, modelType, param);

		return entry;
	}

	@SuppressWarnings("unchecked")
	public static void dealDetail(DynamicObject entry, ImportEntRowEntity data, String modelType, Map<String, Object> param) {
		Map<String, DynamicObject> bizItemGroupItems = (Map<String, DynamicObject>) param.get(KEY_BIZITEMGROUPITEMS);
		String currencyFillType = MapUtils.getString(param, KEY_CURRENCYFILLTYPE);
		DynamicObject sysFillCurrency = (DynamicObject) param.get(KEY_SYSFILLCURRENCYID);
		boolean fillAmountItem = false;
		Map<String, String> detailFieldRlsMap = getDetailFieldRelationMap();
		DynamicObjectCollection bizDataDetails = entry.getDynamicObjectCollection("entryentity");
		DynamicObject bizItemDetail = null;
		if ("2".equals(modelType)) {
			// In model type "2" the item and value come from the group loop, so those two keys are
			// removed from this fresh copy of the map before the shared date fields are copied.
			detailFieldRlsMap.remove("bizitem");
			detailFieldRlsMap.remove("value");
			for (Map.Entry<String, DynamicObject> bizItem : bizItemGroupItems.entrySet()) {
				Object value = data.getDataMap().get(bizItem.getKey());
				if (value == null) {
					continue;
				}
				bizItemDetail = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyEntryDynamicObject(entry,
						"entryentity");
				bizItemDetail.set("bizitem", bizItem.getValue());
				bizItemDetail.set("value", value);
				if (value instanceof Date) {
					// Date item values are stored as yyyy-MM-dd text, e.g. a parsed 2023-12-31
					// becomes "2023-12-31".
					bizItemDetail.set("value", SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd"));
				}
				for (Map.Entry<String, String> fieldRls : detailFieldRlsMap.entrySet()) {
					bizItemDetail.set(fieldRls.getValue(), data.getDataMap().get(fieldRls.getKey()));
				}
				bizDataDetails.add(bizItemDetail);
				if (1020L == bizItemDetail.getLong("bizitem.datatype.id")) {
					// 存在该数据类型的业务项目时，按币种填充方式设置币种
					fillAmountItem = true;
				}
			}
		} else {
			bizItemDetail = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyEntryDynamicObject(entry,
					"entryentity");
			for (Map.Entry<String, String> fieldRls : detailFieldRlsMap.entrySet()) {
				bizItemDetail.set(fieldRls.getValue(), data.getDataMap().get(fieldRls.getKey()));
				// The data type is checked after every field copy; once bizitem has been set, a
				// datatype id of 1020 sets the flag.
				if (1020L == bizItemDetail.getLong("bizitem.datatype.id")) {
					fillAmountItem = true;
				}
			}
			bizDataDetails.add(bizItemDetail);
		}
		// The currency is replaced only when an item of that data type is present and the group's
		// fill type is "2".
		if (fillAmountItem && "2".equals(currencyFillType)) {
			entry.set("currency", sysFillCurrency);
		}
	}

	/**
	 * Returns a new map on each call, so dealDetail can remove keys without affecting other rows.
	 */
	private static Map<String, String> getDetailFieldRelationMap() {
		Map<String, String> detailFieldRlsMap = new HashMap<>(16);
		detailFieldRlsMap.put("bizitem", "bizitem");
		detailFieldRlsMap.put("value", "value");
		detailFieldRlsMap.put("effectivedate", "effectivedate");
		detailFieldRlsMap.put("expirydate", "expirydate");
		return detailFieldRlsMap;
	}

	/**
	 * The row's effectivedate and expirydate go to the entity's "...ent" fields. Every other field
	 * listed by SWCHisBaseDataHelper.getFields for the entity is copied under its own name, except
	 * the fields already used as targets here.
	 */
	private static Map<String, String> getFieldRelationMap() {
		Map<String, String> fieldRlsMap = new HashMap<>(16);
		fieldRlsMap.put("effectivedate", "effectivedateent");
		fieldRlsMap.put("expirydate", "expirydateent");

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hpdi_bizdatabillent");
		List<String> fields = SWCHisBaseDataHelper.getFields(mainEntityType);
		for (String field : fields) {
			if (fieldRlsMap.values().contains(field)) {
				continue;
			}
			fieldRlsMap.put(field, field);
		}
		return fieldRlsMap;
	}

	/**
	 * Describes each property of the model's "entryentity" rows for import: its type, and base
	 * entity, number format or combo items as needed. Base-data properties get a second entry
	 * under key + "_name" that matches by name instead of number.
	 */
	public static Map<String, Map<String, Object>> getEntryEntityProp(IDataModel dataModel) {
		Map<String, Map<String, Object>> entryEntityPropMap = new HashMap<>(16);
		DataEntityPropertyCollection props = ((EntryProp) dataModel.getProperty("entryentity")).getItemType().getProperties();
		for (IDataEntityProperty property : props) {
			// 属性名
			String pkey = property.getName();
			Map<String, Object> propMap = entryEntityPropMap.get(pkey);
			// A property seen again reuses its map, so its type details are added to the existing
			// entry.
			if (propMap == null) {
				propMap = new HashMap<>(16);
				propMap.put("pkey", pkey);
				entryEntityPropMap.put(pkey, propMap);
			}

			// 基础资料属性，需要记录基础资料字段和编码字段的映射
			if (property instanceof BasedataProp) {
				BasedataProp bd = (BasedataProp) property;
				propMap.put("type", BasedataProp.class.getSimpleName());
				propMap.put("baseEntityId", bd.getBaseEntityId());
				propMap.put("displayProp", "number");

				// 基础资料名称
				Map<String, Object> bdNameMap = new HashMap<>(16);
				bdNameMap.put("type", BasedataProp.class.getSimpleName());
				bdNameMap.put("baseEntityId", bd.getBaseEntityId());
				bdNameMap.put("displayProp", "name");
				String namekey = pkey + "_name";
				entryEntityPropMap.put(namekey, bdNameMap);
			}

			// 数字类型字段
			if (property instanceof DecimalProp) {
				DecimalProp decimalProp = (DecimalProp) property;
				propMap.put("type", DecimalProp.class.getSimpleName());
				propMap.put("dataScope", decimalProp.getDataScope()); // 取值范围
				propMap.put("precision", decimalProp.getPrecision()); // 精度
				propMap.put("scale", decimalProp.getScale()); // 小数位数
			}

			// 下拉字段
			if (property instanceof ComboProp) {
				ComboProp comboProp = (ComboProp) property;
				propMap.put("type", ComboProp.class.getSimpleName());
				propMap.put("comboItems", comboProp.getComboItems());
			}

			// 日期字段
			if (property instanceof DateProp) {
				DateProp dateProp = (DateProp) property;
				propMap.put("type", DateProp.class.getSimpleName());
				propMap.put("dateFormat", dateProp.getDateFormat());
			}
		}
		return entryEntityPropMap;
	}

	private static DynamicObject queryBizItemGroup(Object bizItemGroupId) {
		SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
		// queryOne loads the group by id; the rest of dataImport reads its items, matching rule
		// and currency settings from the returned object.
		DynamicObject bizItemGroup = bigHelper.queryOne(bizItemGroupId);
		return bizItemGroup;
	}

	private static Map<String, DynamicObject> getBizItemGroupItems(DynamicObject bizItemGroup) {
		DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
		// Item ids are collected into a set, so an item listed twice in the group is loaded once.
		Set<Long> itemIds = bizItems.stream().map(bizItem -> bizItem.getLong("bizitem.id")).collect(Collectors.toSet());
		DynamicObject[] bizItemDys = HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query(itemIds.toArray(new Long[0]));
		Map<String, DynamicObject> bizItemGroupItems = Arrays.asList(bizItemDys).stream()
				.collect(Collectors.toMap(dy -> dy.getString("number").toLowerCase(), dy -> dy, (k1, k2) -> k2));
		return bizItemGroupItems;
	}

	private static Map<String, Object> getObjRuleMatchMode(DynamicObject bizItemGroup) {
		Map<String, Object> result = new HashMap<>(16);
		// 获取规则设置
		DynamicObject bizDataObjRule = bizItemGroup.getDynamicObject("bizdataobjrule");
		// A group without its own rule uses the default rule, so the returned map always has both
		// the match date type and the match mode.
		if(SWCObjectUtils.isEmpty(bizDataObjRule)){
			bizDataObjRule = BizDataHelper.queryDefaultBizDataObjRule();
		}
		result.put(KEY_MATCHDATETYPE, bizDataObjRule.getString("matchdatetype"));
		result.put(KEY_MATCHMODE, bizDataObjRule.getString("matchmode"));
		return result;
	}

	private static Map<Integer, String> invokeAfterReadData(Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Long bizDataBillId) {
		DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(bizDataBillId);
		BizDataBillEntryImportArgs args = new BizDataBillEntryImportArgs();
		args.setColKeyIndexMap(colKeyIndexMap);
		args.setDataRow(dataRow);
		args.setBizDataBill(bizDataBill);
		// The proxy runs afterReadData from extension plugins when present; plugins can add errors
		// to args, keyed by row index, and these are returned to dataImport.
		HRPluginProxy<IBizDataBillEntryImportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new BizDataBillEntryImportExtService(),
				IBizDataBillEntryImportExtPlugin.class, "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin#afterReadData", null);
		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.afterReadData(args);
			return null;
		});
		return args.getErrorMap();
	}

	public static void setProgressToCache(BizDataBillEntryImpConfig conf) {
		// Builds a new config from the same parameters and copies only the progress fields, so the
		// handler and row data are not included in the value written to the cache.
		BizDataBillEntryImpConfig confCache = new BizDataBillEntryImpConfig(conf.getParam());
		confCache.setTaskId(conf.getTaskId());
		confCache.setTotalRows(conf.getTotalRows());
		confCache.setResolveRows(conf.getResolveRows());
		confCache.setWaitDealRows(conf.getWaitDealRows());
		confCache.setDealRows(conf.getDealRows());
		confCache.setFailRows(conf.getFailRows());
		confCache.setStartTime(conf.getStartTime());
		confCache.setEndTime(conf.getEndTime());
		confCache.setErrorLogFileUrl(conf.getErrorLogFileUrl());
		confCache.setDealEnd(conf.isDealEnd());
		confCache.setDealRowsErrFile(conf.getDealRowsErrFile());
		ISWCAppCache appCache = SWCAppCache.get("hpdi");
		// Progress is stored Base64-serialized under "TaskProgress_" plus the task id in the
		// "hpdi" app cache.
		appCache.put(MessageFormat.format("TaskProgress_{0}", conf.getTaskId()), SerializationUtils.serializeToBase64(confCache));
	}
}
