/*
 * Replaces the entryentity grid of a form with columns built at runtime from the JSON list in the
 * custom parameter fieldParamMaps. createEntryBuildParamForTabular rebuilds the column definitions
 * from that parameter and the runtime metadata of hpdi_dynamicentry, and every hook calls it
 * again. initialize swaps in a new grid and new column controls; loadCustomControlMetas sends the
 * column metadata to the client; getEntityType registers matching properties on a copy of the
 * entity type. beforeBindData wraps the current columns in a fresh grid inside flexpanelap, and
 * afterBindData marks columns flagged isFixed as fixed.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.xdb.util.Pair;
import kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper;
import kd.swc.hsbp.business.dynamicentry.SWCDynamicEntryGrid;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 动态分录
 *
 */
public class DynamicEntryEdit extends AbstractFormPlugin {

	/**
	 * Key of the panel that holds the entryentity grid. Both grid replacement paths look up their
	 * target slot inside it.
	 */
	private static final String KEY_ENTRYENTITY_PARENT = "flexpanelap";
	/**
	 * @Param 动态分录的列参数信息
	 */
	private static final String FIELD_PARAMS = "fieldParamMaps";

	/**数据类型映射**/
	private static Map<String, String> DATA_TYPE_MAP = new HashMap<>(16);

	static {
		// Translates a column definition's dataType into the type code passed to
		// BizDataBillEntryGridHelper.createContainer. addFieldContainer falls back to "1030_S" for
		// any value not listed here, including a missing dataType, which String.valueOf turns into
		// "null".
		DATA_TYPE_MAP.put("TEXT", "1030_S");
		DATA_TYPE_MAP.put("DATETIME", "1050_S");
		DATA_TYPE_MAP.put("NUMBER", "1010_S");
		DATA_TYPE_MAP.put("AMOUNT", "1020_S");
		DATA_TYPE_MAP.put("COMBO", "COMBO");
		DATA_TYPE_MAP.put("BASEDATA", "BASEDATA");
		DATA_TYPE_MAP.put("BOOLEAN", "BOOLEAN");
	}


	/**
	 * Replaces the grid control first, then rebuilds the columns of whichever entryentity grid is
	 * found under the root control.
	 */
	@Override
	public void initialize() {
		// 重写分录控件
		this.rewriteEntryGrid();
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		// Columns are built from the custom parameters of the show parameter carried by the event.
		// Only the columns part of the built control is added, under the id entryentity, with the
		// row sequence column shown.
		Map<String, Object> params = ((FormShowParameter) args.getSource()).getCustomParams();
		List<EntryParamContainer> entryApBuildParam = this.createEntryBuildParamForTabular(params);
		EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
		entryAp.setShowSeq(true);
		entryAp.setOrderAndFilter(0);
		Map<String, Object> mapEntry = new HashMap<>();
		mapEntry.put("id", "entryentity");
		mapEntry.put("columns", entryAp.createControl().get("columns"));
		args.getItems().add(mapEntry);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		MainEntityType oldMainType = args.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// If cloning fails, the method returns without setting a new type, so the form keeps
			// its original entity type and no dynamic column gets a property.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException e1) {
			return;
		}
		List<EntryParamContainer> entryApBuildParam = this.createEntryBuildParamForTabular(getView().getFormShowParameter().getCustomParams());
		// Registers a property on the copy's entryentity sub-entity for each column container, so
		// rows can hold values under the lowercased column keys. With no fieldParamMaps, nothing
		// is registered.
		EntryParamContainerBaseHelper.registProp(entryApBuildParam, (EntityType) newMainType.getAllEntities().get("entryentity"));
		args.setNewEntityType(newMainType);
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// Whatever control is indexed as entryentity now supplies its columns and page row count
		// to the new grid, which then takes its place in flexpanelap.
		Control oldGrid = getView().getControl("entryentity");

		// 设置动态分录属性
		EntryGrid entryGrid = this.rewriteEntryGridControl(oldGrid);

		// 替换分录控件
		this.setEntryGridControlIndex(entryGrid, getView());
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// Without fieldParamMaps, or with an empty list, no column is fixed.
		if (MapUtils.isEmpty(params) || !params.containsKey(FIELD_PARAMS)) {
			return;
		}

		List<Map<String, Object>> fieldParamMaps = SerializationUtils.fromJsonStringToList((String) params.get(FIELD_PARAMS), Map.class);
		if (CollectionUtils.isEmpty(fieldParamMaps)) {
			return;
		}

		// 固定列处理
		List<String> fixedFields = fieldParamMaps.stream()
				.filter(param -> "1".equals(MapUtils.getString(param, "isFixed")))
				.map(param -> MapUtils.getString(param, "key").toLowerCase())
				.collect(Collectors.toList());
		// Keys are lowercased like the column keys built in addFieldContainer, and a column counts
		// as fixed only when the string form of isFixed is "1".
		if (CollectionUtils.isNotEmpty(fixedFields)) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
			for (String key : fixedFields) {
				entryGrid.setColumnProperty(key, "isFixed", true);
			}
		}
	}

	/**
	 * 重写分录控件
	 */
	private void rewriteEntryGrid() {
		// 重写分录控件
		this.rewriteEntryGridControl();
		// 重写分录列
		createDynamicEntryColumn();
	}

	/**
	 * 重写分录列
	 */
	private void createDynamicEntryColumn() {
		Control rootControl = getView().getRootControl();
		// The grid found under the root has its items cleared and refilled with freshly built
		// column controls. These are bound to the view before endInit.
		EntryGrid oldGrid = (EntryGrid) BizDataBillEntryGridHelper.findControl(Collections.singletonList(rootControl), "entryentity");
		List<EntryParamContainer> entryApBuildParam = this.createEntryBuildParamForTabular(getView().getFormShowParameter().getCustomParams());
		EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
		oldGrid.getItems().clear();
		oldGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());

		BizDataBillEntryGridHelper.setControlView(oldGrid.getItems(), getView());
		oldGrid.endInit();
	}

	/**
	 * 重写分录控件
	 */
	private void rewriteEntryGridControl() {
		// Builds a new paged grid holding the dynamic columns, shows the row sequence and sets
		// order and filter to 1. The grid takes the place of entryentity in flexpanelap, is
		// indexed in the view, and has its grid configuration initialized with an empty map.
		Container container = (Container)this.getControl(KEY_ENTRYENTITY_PARENT);
		// 获取列控件
		List<EntryParamContainer> createEntryBuildParam = this.createEntryBuildParamForTabular(getView().getFormShowParameter().getCustomParams());
		EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(createEntryBuildParam);
		entryAp.setShowSeq(true);
		entryAp.setOrderAndFilter(1);

		SWCDynamicEntryGrid grid = new SWCDynamicEntryGrid();
		grid.setEntryKey("entryentity");
		grid.setKey("entryentity");
		// 设置分录分页
		grid.setSplitPage(true);

		// 把列控件添加到暂存控件上
		grid.getItems().clear();
		grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());

		BizDataBillEntryGridHelper.setControlView(grid.getItems(), getView());
		grid.setView(getView());
		grid.endInit();

		grid.endInit();

		// The new grid replaces the old grid at the old grid's index.
		// If no entryentity exists, the grid is not added to the panel but is
		// still indexed.
		int index = BizDataBillEntryGridHelper.findControlIndex(container.getItems(), "entryentity");
		if(index >= 0){
			container.getItems().set(index, grid);
		}
		// 建立索引
		this.getView().createControlIndex(Collections.singletonList(grid));

		// 初始化表格配置
		HashMap<String, GridConfigurationRow> map = Maps.newHashMapWithExpectedSize(16);
		grid.initGridConfig(map);
	}

	/**
	 * 创建列定义
	 * @param params
	 * @return
	 */
	private List<EntryParamContainer> createEntryBuildParamForTabular(Map<String, Object> params) {
		// Returns one container per column definition, or an empty list when fieldParamMaps is
		// missing or empty. The dynamic entity metadata is read on every call.
		List<EntryParamContainer> allContainer = new ArrayList<>(10);

		// 动态实体
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber("hpdi_dynamicentry", MetaCategory.Entity),
				MetaCategory.Entity);

		// 添加动态分录的列
		this.addFieldContainer(allContainer, entityMetadata, params);
		return allContainer;
	}
	/**
	 * 重写动态控件
	 * @param oldGrid
	 * @return
	 */
	private EntryGrid rewriteEntryGridControl(Control oldGrid) {
		// The new grid takes the old grid's page row count and column controls only when the old
		// control is an EntryGrid; otherwise it comes back without columns. A null argument falls
		// back to a search under the root control.
		SWCDynamicEntryGrid entryGrid = new SWCDynamicEntryGrid();
		entryGrid.setView(getView());
		entryGrid.setKey("entryentity");
		entryGrid.setEntryKey("entryentity");
		// 设置分录分页
		entryGrid.setSplitPage(true);

		// 分录原控件
		oldGrid = (oldGrid == null) ? this.findControl("entryentity") : oldGrid;
		if (oldGrid instanceof EntryGrid) {
			// 原分录的页数
			entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
			entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
		}
		return entryGrid;
	}

	/**
	 * 从容器中获取对应key的控件
	 *
	 * @param key
	 * @return
	 */
	private Control findControl(String key) {
		FormRoot root = (FormRoot) this.getView().getRootControl();
		return BizDataBillEntryGridHelper.findControl(root.getItems(), key);
	}

	/**
	 * 替换分录控件
	 * @param entryGrid
	 * @param formView
	 */
	private void setEntryGridControlIndex(EntryGrid entryGrid, IFormView formView) {
		Container flexPanelAp = (Container) this.findControl(KEY_ENTRYENTITY_PARENT);

		if (flexPanelAp == null) {
			return;
		}

		// Every child keyed entryentity is replaced, not only the first, and all items of the
		// panel are then indexed in the view. Without the panel, nothing changes.
		List<Control> items = flexPanelAp.getItems();
		for (int i = 0; i < items.size(); i++) {
			Control item = items.get(i);
			if ("entryentity".equals(item.getKey())) {
				flexPanelAp.getItems().set(i, entryGrid);
			}
		}

		formView.createControlIndex(flexPanelAp.getItems());
	}


	/**
	 * 添加字段容器
	 * @param allContainer 放控件元数据的容器
	 * @param entityMetadata 实体元数据
	 * @param params 参数
	 */
	private void addFieldContainer(List<EntryParamContainer> allContainer,
								   EntityMetadata entityMetadata,
								   Map<String, Object> params) {
		// 列参数信息
		if (MapUtils.isEmpty(params) || !params.containsKey(FIELD_PARAMS)) {
			return;
		}

		List<Map<String, Object>> fieldParamMaps = SerializationUtils.fromJsonStringToList((String) params.get(FIELD_PARAMS), Map.class);
		if (CollectionUtils.isEmpty(fieldParamMaps)) {
			return;
		}

		for (Map<String, Object> itemMap : fieldParamMaps) {
			// 字段的key全部用小写
			itemMap.put("key", MapUtils.getString(itemMap, "key").toLowerCase());
			String dataType = DATA_TYPE_MAP.getOrDefault(String.valueOf(itemMap.get("dataType")), "1030_S");
			if (!itemMap.containsKey("lock")) {
				// A column with no lock value gets the default lock list
				// "new,edit,view,submit,audit".
				itemMap.put("lock", "new,edit,view,submit,audit");
			}

			// 如果是下拉框的话，需要转为Pair数组
			if ("COMBO".equals(dataType)) {
				// Combo options arrive as a JSON list of maps and become a Pair array. For
				// example, [{"key":"1","value":"A"}] gives one Pair of "1" and "A". A pairs value
				// that is not an ArrayList is left as it is.
				Object pairs = itemMap.get("pairs");
				if (null != pairs && pairs instanceof ArrayList) {
					List<Pair<Object, Object>> pairList = new ArrayList<>(10);
					for (Map<String, Object> pairMap : (ArrayList<Map<String, Object>>) pairs) {
						Pair<Object, Object> pair = new Pair<>(pairMap.get("key"), pairMap.get("value"));
						pairList.add(pair);
					}
					itemMap.put("pairs", pairList.toArray(new Pair[0]));
				}
			}

			FieldParamContainer itemContainer = BizDataBillEntryGridHelper.createContainer(
				dataType, entityMetadata, itemMap
			);
			// The hyperlink and hidden flags apply only when the value equals the string "1".
			if ("1".equals(itemMap.get("isHyperLink"))) {
				itemContainer.setHyperlink(true);
			}

			if ("1".equals(itemMap.get("isHidden"))) {
				itemContainer.setHidden(true);
			}
			((List) allContainer).add(itemContainer);
		}
	}

}
