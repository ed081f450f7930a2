package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.util.Pair;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;
import kd.swc.hpdi.business.helper.BizDataBillEntryExtService;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryImportExtService;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.formplugin.web.HPDIResMgrFormPlugin;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 业务数据提报单分录插件
 */
public class BizDataBillEntryPlugin extends AbstractBillPlugIn implements BizDataBillConstants, IDataPort,
    BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(BizDataBillEntryPlugin.class);
    /**
     * Characters that replaceFileNameIllegalCharacter swaps for REPLACE_CHARACTER when
     * onGetImportConfig turns the item group name into part of the template file name; for example
     * a group named "A/B:C" becomes "A-B-C".
     */
    private static char[] FILE_NAME_ILELGAL_CHARACTER = {'\\', '/', ':', '*', '?', '\"', '<', '>', '|'};
    private static char REPLACE_CHARACTER = '-';



    /**
     * Runs at plugin start so the grid control with the dynamic columns is in place before any
     * event reads it; the column list is rebuilt the same way by getEntityType and
     * loadCustomControlMetas, so all three must keep producing identical keys in identical order.
     */
    @Override
    public void initialize() {
        rewriteEntryGrid();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // The original entity type is cloned instead of changed in place, and the dynamic
        // properties go onto the clone; if cloning is not supported the method returns without
        // calling setNewEntityType, so the form keeps the static type and no item columns have
        // backing properties.
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            return;
        }
        // getBizItemGroupId may query the bill by its primary key and also writes the id it finds
        // back into the view's show parameter as "bizItemGroupId".
        Long bizItemGroupId = getBizItemGroupId(getView().getFormShowParameter());
        List<Long> mulBizItemIds = getMulBizItemIds(getView().getFormShowParameter());
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(getView(),
            bizItemGroupId, mulBizItemIds, getView().getFormShowParameter().getCustomParams());
        // Properties must be registered on the clone's "entryentity" entity, the same key the grid
        // and every model call in this class use.
        EntryParamContainerBaseHelper.registProp(entryApBuildParam,
            (EntityType) newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Here the source of the event, not the view, supplies the group id and the optional item
        // subset, because the column metadata is requested from the show parameter that is being
        // loaded.
        Long bizItemGroupId = getBizItemGroupId(args.getSource());
        List<Long> mulBizItemIds = getMulBizItemIds(args.getSource());
        // The params carry the caller's custom parameters plus, when the form or its parent is the
        // bill form, "bizDataBillPageId"; afterAddFieldContainer uses that page id to reach the
        // bill's page cache when no view is available.
        Map<String, Object> params = getBizItemsAndBizDataRuleFields(args.getSource());
        params.put("bizItemGroupId", bizItemGroupId);
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(getView(),
            bizItemGroupId, mulBizItemIds, params);
        // The container list is turned into an entry control AP with a sequence column and
        // ordering/filter flag 0, and only its "columns" part is returned to the client under the
        // grid id "entryentity".
        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
        entryAp.setShowSeq(true);
        entryAp.setOrderAndFilter(0);
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * 重写实体导出Helper中获取实体列信息的方法
     */
    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
        // Column information for export is read from the live view's grid rather than from static
        // metadata, so exported sheets follow the runtime columns of the current item group.
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(getView(), "entryentity");
        evt.setEntryColumnWrapper(wrapper);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The bizitem field is only created by addBizItemContainer outside the horizontal layout
        // (model type "2"), so the F7 listener is attached only when the helper reports a
        // non-horizontal table; getControl would otherwise find no bizitem field.
        if (!BizDataBillEntryHelper.isHorizontalTable(this.getView())) {
            BasedataEdit bizItem = this.getControl("bizitem");
            bizItem.addBeforeF7SelectListener(this);
        }
        // The grid data-bind listener drives entryGridBindData, which records paging and recolours
        // rows on every page load.
        EntryGrid entryGrid =  this.getControl("entryentity");
        entryGrid.addDataBindListener(this);

        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);

        BasedataEdit calfrequency = this.getControl("calfrequency");
        calfrequency.addBeforeF7SelectListener(this);

        BasedataEdit bizDataDim = this.getControl("bizdatadim");
        bizDataDim.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Before binding, the current grid control is wrapped in a fresh BizDataBillEntryGrid
        // carrying its page size and columns, and then swapped into the panel and re-indexed;
        // later calls that cast getControl("entryentity") to BizDataBillEntryGrid depend on this
        // swap.
        Control oldGrid = getView().getControl("entryentity");
        EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);
        setEntryGridControlIndex(entryGrid, getView());
        // This platform page-cache flag is stored as "false" on every bind, before any row data is
        // set.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Column keys are collected from the built grid because person_number and person only
        // exist when the data object rule produced them; fixing a missing column is skipped.
        List<String> fields = entryGrid.getItems().stream().map(gridItem -> gridItem.getKey()).collect(Collectors.toList());
        if(fields.contains("person_number")){
            entryGrid.setColumnProperty("person_number", "isFixed", Boolean.TRUE);
        }
        if(fields.contains("person")){
            entryGrid.setColumnProperty("person", "isFixed", Boolean.TRUE);
        }
        BizDataBillEntryHelper.setFieldsNotQuickAddNew(getView());
        BizDataBillEntryHelper.setFieldsTextAlign(getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The option variables set here are how the save and submit operations learn which rows to
        // delete and which item columns exist, since those operations do not see this page's
        // cache.
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "submit":
            case "submitandeffect":
            case "save":
                // The value is the comma-separated id list stored by confirmCallBack, or null when
                // nothing was confirmed for deletion; afterDoOperation clears it only after a
                // successful save or submit.
                formOperate.getOption().setVariableValue("deleteentryids", this.getView().getPageCache().get("deleteentryids"));
                IPageCache pageCache = BizDataBillEntryHelper.getBizDataBillPageCache(this.getView());

                String bizItemsStr = pageCache.get("bizItems");
                if (SWCStringUtils.isNotEmpty(bizItemsStr)) {
                    List<DynamicObject> bizItems = new ArrayList<>(10);
                    // The cached items were serialized as Base64 by
                    // createEntryBuildParamForTabular; each one's item number is lowercased,
                    // matching how addBizItemContainer keys horizontal columns, so an item
                    // numbered "BI001" is passed as "bi001".
                    bizItems.addAll((Collection<? extends DynamicObject>)SerializationUtils.deSerializeFromBase64(bizItemsStr));
                    Set<String> bizItemKeys = bizItems.stream()
                        .map(item -> item.getString("bizitem.number").toLowerCase()).collect(Collectors.toSet());
                    formOperate.getOption().setVariableValue("bizItemKeys", SerializationUtils.toJsonString(bizItemKeys));
                }
                break;
            case "donothing_deleteentry":
                // On the separate new-entry form no confirmation is shown; on the bill itself an
                // empty selection cancels the operation with an error, otherwise a confirm dialog
                // with the row count is shown and the real deletion happens in confirmCallBack.
                if (!"hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())) {
                    BizDataBillEntryGrid entryGrid = this.getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    if (selectRows.length == 0) {
                        this.getView().showErrorNotification(ResManager
                            .loadKDString("请选择要删除的数据。", "BizDataBillEntryPlugin_51", "swc-hpdi-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    String showMsg = ResManager.loadKDString("选中的{0}条记录删除后将无法恢复，是否继续？","BizDataBillEntryPlugin_50",
                        "swc-hpdi-formplugin", new Object[0]);
                    // The selection count fills placeholder {0}, so selecting three rows produces
                    // a message about 3 records.
                    this.getView().showConfirm(MessageFormat.format(showMsg, selectRows.length), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deleteentry_confirm"));
                }
                break;
            case "donothing_import":
                // beforeImportData may cancel the operation; afterDoOperation opens the import
                // window for this key, so the window appears only after the checks and the save
                // pass.
                beforeImportData(args);
                break;
            default:
                break;
        }
    }

    /**
     * 确认回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answer to the delete-entry confirmation raised in beforeDoOperation.
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "deleteentry_confirm":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Row ids are read from the grid's selected rows before refresh, because
                    // refresh reloads the grid and the selection is needed first.
                    StringBuilder selectRowIdsb = getEntrySelectRowIds();
                    // The ids must be cached before save runs, since beforeDoOperation copies
                    // "deleteentryids" into the save option; a successful save then removes the
                    // key in afterDoOperation.
                    this.getView().getPageCache().put("deleteentryids", selectRowIdsb.toString());
                    this.getView().invokeOperation("refresh");
                    this.getView().invokeOperation("save");
                    // 保存后使表单回到修改状态
                    this.getView().invokeOperation("modify");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验导入之前的单据
     *
     * @param args
     */
    private void beforeImportData(BeforeDoOperationEventArgs args) {
        // Checks the header before an import and makes sure the bill is saved, so the import form
        // receives a bill id; any failure cancels the operation and no import window opens.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billType = this.getModel().getDataEntity().getString("billtype");
        // Bill type "2" is the update-expiry-date bill, which does not need a salary period; every
        // other type also requires calperiod, and both branches show the same required-field
        // message under different resource keys.
        if ("2".equals(billType)) {
            if (SWCStringUtils.isEmpty(dataEntity.getString("billno")) || SWCStringUtils.isEmpty(dataEntity.getString("billname"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("adminorg")) || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("bizitemgroup"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。",
                    "BizDataImportEdit_5", "swc-hpdi-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else {
            if (SWCStringUtils.isEmpty(dataEntity.getString("billno")) || SWCStringUtils.isEmpty(dataEntity.getString("billname"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("adminorg")) || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("bizitemgroup"))
                || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("calperiod"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。",
                    "BizDataImportEdit_6", "swc-hpdi-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        String billNo = dataEntity.getString("billno");
        // The bill number decides whether the bill already exists in the database; the selected
        // fields are only loaded to make that existence check.
        DynamicObject existingBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(
            ("entryentity.empposorgrel,entryentity.bizitem,population,itemnum,entrynum"),
            new QFilter[]{new QFilter("billno", "=", billNo)});
        OperateOption operateOption = OperateOption.create();
        // For a bill not yet stored, the rule version is set on the item group before saving, and
        // the save carries is_self_save "true" so the save operation can tell it was started here;
        // a success notice is shown only in this branch.
        if (SWCObjectUtils.isEmpty(existingBill)) {
            // 新增时先保存再弹导入窗口
            BizDataHelper.setRuleVersionCaseSaveBizItemGroup(this.getView());
            operateOption.setVariableValue("is_self_save", "true");
            OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
            if (!operationResult.isSuccess()) {
                args.setCancel(true);
                return;
            }
            // 提示保存成功
            this.getView().showSuccessNotification(ResManager
                .loadKDString("单据已保存", "BizDataImportEdit_2", "swc-hpdi-formplugin", new Object[0]));
        } else {
            // 已新增的单据 先保存再导入
            operateOption.setVariableValue("is_self_save", "true");
            // An existing bill is still saved first so the import works on the current header and
            // entry state; a failed save cancels the import.
            OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
            if(!operationResult.isSuccess()){
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Post-operation steps keyed by operate key; the save/submit branch only acts when a
        // result exists and reports success, so a failed save keeps the pending deletion ids for a
        // retry.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "submitandeffect":
            case "save":
                OperationResult opResult = args.getOperationResult();
                if (opResult != null && opResult.isSuccess()) {
                    this.getView().getPageCache().remove("deleteentryids");
                }
                break;
            case "donothing_import":
                // The import window receives this plugin as the close callback target and no
                // caption, so its default caption is used.
                openImportWindow(this.getView(), this, null);
                break;
            case "donothing_exportbytpl":
                // Export by template reuses the import parameter set, written into the bill's show
                // parameter for the export form to read.
                this.addFormShowParameterForExportByTpl();
                break;
            case "refresh":
                // After refresh the recorded page index and row count are dropped;
                // entryGridBindData writes them again when the grid next binds a page.
                IPageCache pageCache = getPageCache();
                pageCache.remove("pageindex");
                pageCache.remove("pagerows");
                break;
            default:
                break;
        }
    }

    /**
     * 分录指标字段，则只允许单选
     **/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Adjusts the lookup list per field before it opens; fields not listed keep the platform
        // default.
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case "bizitem":
                // addBizitemFilter limits the list to items the current person may still submit,
                // and single selection keeps one item per entry row.
                this.addBizitemFilter(arg);
                ((ListShowParameter)arg.getFormShowParameter()).setMultiSelect(false);
                // Only the new-entry form adds the user's organisation permission filter on
                // business items, using the bill's org id.
                if("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())){
                    // 新增分录表单按组织添加业务数据指标的权限过滤
                    Long orgId = this.getModel().getDataEntity().getLong("org.id");
                    QFilter userOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
                    arg.addCustomQFilter(userOrgFilter);
                }
                // The custom parameter "filterLeftTree" is set to "1" on the lookup form for every
                // bizitem lookup.
                arg.getFormShowParameter().setCustomParam("filterLeftTree", "1");
                break;
            case "calfrequency":
            case "currency":
                ((ListShowParameter)arg.getFormShowParameter()).setMultiSelect(false);
                break;
            case "bizdatadim":
                this.beforeShowBizDataDim(arg);
                break;
            default:
                break;
        }

    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (!(evt.getSource() instanceof SubEntryGrid)) {
            return;
        }
        SubEntryGrid subEntryGrid = (SubEntryGrid)evt.getSource();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent evt) {
        // Runs each time the grid binds a page; the new-entry form is not paged, so it records
        // nothing and skips colouring and summary.
        String formId = this.getView().getFormShowParameter().getFormId();
        if("hpdi_bizdatabillnewentry".equals(formId)){
            // 新增分录表单不记录分页参数
            return;
        }
        // 记录分页参数
        IPageCache pageCache = getPageCache();
        // The page index and page size come from the bind event data and are cached as strings;
        // afterDoOperation removes them on refresh and addBizitemFilter works out row offsets from
        // the current page.
        String pageIndex = String.valueOf(evt.getData().get("pageindex"));
        String pageRows = String.valueOf(evt.getData().get("pagerows"));
        pageCache.put("pagerows", pageRows);
        pageCache.put("pageindex", pageIndex);
        BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
        // The absolute index of the first row on the page, for example page 3 with 20 rows per
        // page gives (3 - 1) * 20 = 40, so setUserDefinedColor styles rows 40 onwards.
        int startRowIndex = (Integer.parseInt(pageIndex) - 1) * Integer.parseInt(pageRows);
        setUserDefinedColor(startRowIndex);
        // Asks the client to call back with "calSummary" after the page is bound.
        this.getView().addClientCallBack("calSummary");
    }



    @Override
    public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
        // The event source is cast to this module's download helper; data type "1" selects the
        // person template filled from position relations, any other value the template filled with
        // existing entries.
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper =
            (BizDataBillEntryImpTplDownLoadHelper)evt.getSource();
        String dataType = downLoadHelper.getDataType();
        if ("1".equals(dataType)) {
            beforeWriteTemplateForPerson(evt, downLoadHelper);
        } else {
            beforeWriteTemplateForBizDataEnt(evt, downLoadHelper);
        }
    }

    /**
     * 下载导入导出模板时已有数据
     *
     * @param evt
     * @param downLoadHelper
     */
    private void beforeWriteTemplateForBizDataEnt(BeforeWriteTemplateEvent evt,
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper) {
        // Loads the chosen existing entries with the same column layout as the grid, starting at
        // row 0 and capped at 10000 rows.
        QFilter custFilter = new QFilter("id", "in", downLoadHelper.getBatchDataIds());
        List<DynamicObject> dys =
            BizDataBillEntryGridHelper.getEntryDataEntitiesCoreFull(this.getView(), 0, 10000, custFilter);
        DynamicObjectCollection dysAll = new DynamicObjectCollection();
        dysAll.addAll(dys);
        evt.setDynamicObjectCollection(dysAll);
    }

    /**
     * 下载员工模板时员工数据
     *
     * @param evt
     * @param downLoadHelper
     */
    private void beforeWriteTemplateForPerson(BeforeWriteTemplateEvent evt,
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper) {
        // The import-start form's "datatype" of "nodata" yields an empty template with headers
        // only.
        DynamicObject importStartDy = downLoadHelper.getImportStartView().getModel().getDataEntity();
        String dataType = importStartDy.getString("datatype");
        if ("nodata".equals(dataType)) {
            evt.setDynamicObjectCollection(new DynamicObjectCollection());
            return;
        }
        List<Long> adminOrgIds = downLoadHelper.getBatchDataIds();
        // Ids are processed in batches of 100 to keep each IN filter bounded; for example 250 ids
        // run as batches of 100, 100 and 50.
        List<List<Long>> adminOrgIdsSplit = Lists.partition(adminOrgIds, 100);
        BizDataBillEntryImportArgs args = new BizDataBillEntryImportArgs();
        args.setBizDataBill(downLoadHelper.getBizDataBillView().getModel().getDataEntity());
        // The extension plugin can set default field values on each batch of generated rows before
        // they are added; the same args object is reused, with its employee collection replaced
        // per batch.
        HRPluginProxy<IBizDataBillEntryImportExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(new BizDataBillEntryImportExtService(),
                IBizDataBillEntryImportExtPlugin.class,
                "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin#downTemplate", null);
        DynamicObjectCollection dysAll = new DynamicObjectCollection();
        for (List<Long> adminOrgIdsTmp : adminOrgIdsSplit) {
            // Each batch of ids is matched against the relation's own id field in
            // hrpi_empposorgrel.
            QFilter custFilter = new QFilter("id", "in", adminOrgIdsTmp);
            DynamicObject[] relDys = queryEmpposorgrel(custFilter);
            // Duplicates across batches are dropped inside transferToEntryDys, which keeps a
            // person-number set owned by the download helper.
            DynamicObjectCollection dys = transferToEntryDys(Arrays.asList(relDys), downLoadHelper);
            args.setEmpCol(dys);
            hrPluginProxy.callReplaceIfPresent(plugin -> {
                ((IBizDataBillEntryImportExtPlugin)plugin).setFieldDefaultValue(args);
                return null;
            });
            dysAll.addAll(dys);
        }
        evt.setDynamicObjectCollection(dysAll);
    }

    /**
     * 按条件查询任职经历，并排序
     *
     * @param custFilter 过滤条件
     * @return 任职经历
     */
    private DynamicObject[] queryEmpposorgrel(QFilter custFilter) {
        // Queries position relations with a fixed field list and sort order; transferToEntryDys
        // keeps only the first row per person, so the sort decides which relation each person
        // gets.
        logger.info("queryEmpposorgrel...begin...");
        String selectFields =
            "id,number,person,company,position,apositiontype,job,postype,isprimary,startdate,enddate,adminorg";
        // Reference base-data caching is disabled only around this query and re-enabled before
        // returning.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        QFilter[] qfilters = new QFilter[] {custFilter};
        // Rows are ordered by person number, then isprimary descending, then latest end date,
        // latest start date and highest number, so for one person the row that sorts first under
        // this order comes out first.
        String orderBy = "person.number, isprimary desc, enddate desc, startdate desc, number desc";
        DynamicObject[] dys = serviceHelper.query(selectFields, qfilters, orderBy);
        logger.info("queryEmpposorgrel...end...dys.length={}", dys.length);
        CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        return dys;
    }

    /**
     * 相关任职经历转换为分录对象集合
     *
     * @param relDys 任职经历对象集合
     * @param downLoadHelper 模板下载辅助类
     * @return 分录DynamicObjectCollection
     */
    private DynamicObjectCollection transferToEntryDys(List<DynamicObject> relDys,
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper) {
        // Turns relation rows into empty bill entries filled by matching property names, one entry
        // per person number.
        SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("hpdi_bizdatabill");
        DynamicObjectCollection dys = new DynamicObjectCollection();
        DynamicObject dy = this.getModel().getDataEntity();

        // The entry properties come from the bill's own entity type, so a relation value is copied
        // only when the relation object has a property with the same name.
        List<IDataEntityProperty> props =
            SWCHisBaseDataHelper.getEntityPropeties((MainEntityType)dy.getDataEntityType(), "entryentity");
        Set<String> personNumbers = downLoadHelper.getPersonNumbers();
        for (DynamicObject relDy : relDys) {
            DynamicObject entry = orgHelper.generateEmptyEntryDynamicObject(dy, "entryentity");
            // Set.add returns false for a person number already seen in this download, including
            // in earlier batches, so only the first relation per person becomes an entry.
            if (!personNumbers.add(relDy.getString("person.number"))) {
                continue;
            }
            for (IDataEntityProperty prop : props) {
                String propKey = prop.getName();
                String valueKey = prop.getName();
                // The entry column entadminorg takes its value from the relation's adminorg, the
                // same renaming getObjRuleNotFillInFields applies in reverse.
                if ("entadminorg".equals(valueKey)) {
                    valueKey = "adminorg";
                }
                entry.set(propKey, relDy.containsProperty(valueKey) ? relDy.get(valueKey) : null);
            }
            // Person number and the relation itself are set after the property loop, so they hold
            // the relation's values whatever the loop copied for those names.
            entry.set("person_number", relDy.getString("person.number"));
            entry.set("empposorgrel", relDy);
            dys.add(entry);
        }
        return dys;
    }

    /**
     * 相关任职经历排序
     * 排序原则：人员编号升序、主职优先、结束日期降序、开始日期降序、编号降序
     *
     * @param relDys
     */
    private void sortRelDys(List<DynamicObject> relDys) {
        Collections.sort(relDys, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                String personNumber1 = o1.getString("person.number");
                String personNumber2 = o2.getString("person.number");

                String isprimary1 = o1.getString("isprimary");
                String isprimary2 = o2.getString("isprimary");

                Date enddate1 = o1.getDate("enddate");
                Date enddate2 = o2.getDate("enddate");

                Date startdate1 = o1.getDate("startdate");
                Date startdate2 = o2.getDate("startdate");

                String number1 = o1.getString("number");
                String number2 = o2.getString("number");

                if (personNumber1 == null || personNumber2 == null || isprimary1 == null || isprimary2 == null
                    || enddate1 == null || enddate2 == null || startdate1 == null || startdate2 == null
                    || number1 == null || number2 == null) {
                    return 0;
                }
                if (personNumber1.compareTo(personNumber2) > 0) {
                    return 1;
                }
                if (personNumber1.compareTo(personNumber2) < 0) {
                    return -1;
                }
                if (isprimary1.compareTo(isprimary2) > 0) {
                    return -1;
                }
                if (isprimary1.compareTo(isprimary2) < 0) {
                    return 1;
                }
                if (enddate1.getTime() > enddate2.getTime()) {
                    return -1;
                }
                if (enddate1.getTime() < enddate2.getTime()) {
                    return 1;
                }
                if (startdate1.getTime() > startdate2.getTime()) {
                    return -1;
                }
                if (startdate1.getTime() < startdate2.getTime()) {
                    return 1;
                }
                if (number1.compareTo(number2) > 0) {
                    return -1;
                }
                if (number1.compareTo(number2) < 0) {
                    return 1;
                }
                return 0;
            }
        });
    }

    private QFilter getCommFilter() {
        DynamicObject billDy = this.getModel().getDataEntity();
        QFilter adminOrgPremFilter = getAdminOrgPremFilter();
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            "0NXW1VOPH+QV", "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");
        QFilter qjEndFilter = getQJEndFilter(billDy);
        QFilter qjStartFilter = getQJStartFilter(billDy);
        QFilter commFilter = new QFilter("iscurrentversion", "=", "1");
        commFilter.and("datastatus", "=", "1");
        commFilter.and(QFilter.isNotNull("person.number"));
        if (adminOrgPremFilter != null) {
            commFilter.and(adminOrgPremFilter);
        }
        if (!isSuperUser && empposFilter != null) {
            commFilter.and(empposFilter);
        }
        if (qjEndFilter != null) {
            commFilter.and(qjEndFilter);
        }
        if (qjStartFilter != null) {
            commFilter.and(qjStartFilter);
        }
        return commFilter;
    }

    /**
     * 结束日期不早于薪资期间开始日期
     */
    private QFilter getQJStartFilter(DynamicObject billDy) {
        QFilter qjStartFilter = null;
        Date qjStartdate = billDy.getDate("calperiod.startdate");
        if (qjStartdate != null) {
            qjStartdate = SWCDateTimeUtils.getDayDate(qjStartdate);
            qjStartFilter = new QFilter("enddate", ">=", qjStartdate);
        }
        return qjStartFilter;
    }

    /**
     * 开始日期早于薪资期间结束日期的次日
     */
    private QFilter getQJEndFilter(DynamicObject billDy) {
        QFilter qjEndFilter = null;
        Date qjEnddate = billDy.getDate("calperiod.enddate");
        if (qjEnddate != null) {
            qjEnddate = SWCDateTimeUtils.getDayDate(qjEnddate);
            qjEnddate = SWCDateTimeUtils.addDay(qjEnddate, 1L);
            qjEndFilter = new QFilter("startdate", "<", qjEnddate);
        }
        return qjEndFilter;
    }

    /**
     * 按行政组织权限过滤
     *
     * @return 行政组织过滤条件
     */
    private QFilter getAdminOrgPremFilter() {
        QFilter adminOrgPremFilter = null;
        String permEntity = "hpdi_bizdatabillent";
        String permItemId = "47150e89000000ac";
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0NXW1VOPH+QV", permEntity, permItemId,
            "empposorgrel.adminorg");
        if (adminOrgIds != null) {
            adminOrgPremFilter = new QFilter("adminorg", "in", adminOrgIds);
        }
        return adminOrgPremFilter;
    }

    private List<Long> getSubAdminOrgs(Long adminOrgId) {
        List<Long> adminOrgIds = null;
        if (adminOrgId == null) {
            return adminOrgIds;
        }
        List<Map<String, Object>> batchGetAllSubOrgList = AdminOrgHelper.getAllSubAdminOrg(adminOrgId);
        if (batchGetAllSubOrgList != null) {
            adminOrgIds = batchGetAllSubOrgList.stream().map(
                batchGetAllSubOrgMap -> Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId"))))
                .collect(Collectors.toList());
        }
        return adminOrgIds;
    }

    private QFilter getSubAdminOrgFilter(DynamicObject billDy) {
        QFilter subAdminOrgFilter = null;
        Long adminOrgId = billDy.getLong("adminorg.id");
        if (adminOrgId == null) {
            return subAdminOrgFilter;
        }
        List<Map<String, Object>> batchGetAllSubOrgList = AdminOrgHelper.getAllSubAdminOrg(adminOrgId);
        if (batchGetAllSubOrgList != null) {
            List<Long> orgFinalIds = batchGetAllSubOrgList.stream()
                .map(batchGetAllSubOrgMap -> Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId"))))
                .collect(Collectors.toList());
            subAdminOrgFilter = new QFilter("adminorg", "in", orgFinalIds);
        }
        return subAdminOrgFilter;
    }

    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        // Validates the uploaded header row before import; on failure the result is marked failed
        // and an error is shown, otherwise an empty error-level result is returned as success.
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // 初始化错误
        ValidateResults validateResults = new ValidateResults(ErrorLevel.Error);
        AbstractFormPlugin source = (AbstractFormPlugin)evt.getSource();
        if (!validateDataHead(dataHead)) {
            // 设置校验状态
            validateResults.failed();
            // 提示错误消息
            source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR());
            // 设置校验反馈
            evt.setValidateResults(validateResults);
            return;
        }
        // 设置校验反馈
        evt.setValidateResults(validateResults);
    }

    private boolean validateDataHead(List<Map<Integer, String>> dataHead) {
        // The first map in dataHead holds the column keys of the header, indexed by column
        // position; a null header fails validation.
        if (dataHead == null) {
            return false;
        }
        Map<Integer, String> colIdMap = dataHead.get(0);
        List<String> colSet = new ArrayList<>(colIdMap.values());
        DynamicObject dy = this.getModel().getDataEntity();
        Long bizItemGroupId = dy.getLong("bizitemgroup.id");
        SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
        // The item group is re-read by the bill's group id to get its items and its model type;
        // the items' numbers are lowercased to match horizontal column keys.
        DynamicObject bizItemGroup = bigHelper.queryOne(bizItemGroupId);
        DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
        List<String> bizItemNumberSet = bizItems.stream()
            .map(bizItem -> bizItem.getString("bizitem.number").toLowerCase())
            .collect(Collectors.toList());
        String showType = bizItemGroup.getString("modeltype");
        String billType = dy.getString("billtype");
        // Model type "2" is the horizontal layout. Only bill type "1" is checked there; a
        // horizontal template for any other bill type passes unchecked.
        if ("2".equals(showType)) {
            // 横表
            if ("1".equals(billType)) {
                List<String> mustHasColumn = new ArrayList<>(10);
                mustHasColumn.add("person_number");
                mustHasColumn.add("effectivedate");
                logger.info("BizDataBillEntryPlugin.validateDataHead...colSet={}", colSet.toString());
                logger.info("BizDataBillEntryPlugin.validateDataHead...mustHasColumn={}", mustHasColumn.toString());
                logger.info("BizDataBillEntryPlugin.validateDataHead...bizItemNumberSet={}", bizItemNumberSet.toString());
                for (String column : mustHasColumn) {
                    if (!colSet.contains(column)) {
                        return false;
                    }
                }
                // 包含任一业务指标列即可
                for (String bizItemNumber : bizItemNumberSet) {
                    if (colSet.contains(bizItemNumber)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            // 竖表
            if ("1".equals(billType)) {
                // Vertical bill type "1" needs person, item name, value and effective date
                // columns; any other vertical bill type needs person number and name, item name
                // and the new expiry date instead.
                List<String> mustHasColumn = new ArrayList<>(10);
                mustHasColumn.add("person_number");
                mustHasColumn.add("bizitem_name");
                mustHasColumn.add("value");
                mustHasColumn.add("effectivedate");
                for (String column : mustHasColumn) {
                    if (!colSet.contains(column)) {
                        return false;
                    }
                }
            } else {
                List<String> mustHasColumn = new ArrayList<>(10);
                mustHasColumn.add("person_number");
                mustHasColumn.add("person");
                mustHasColumn.add("bizitem_name");
                mustHasColumn.add("updateexpirydate");
                for (String column : mustHasColumn) {
                    if (!colSet.contains(column)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        // Builds the import configuration: complete import type, a one million row cap, caption,
        // file name, field notes and fields that are optional in the template.
        ImportConfig config = evt.getImportConfig();
        if (config == null) {
            config = new ImportConfig();
        }
        config.setImportType(ImportConfig.ImportType.Complete);
        // 目前支持最大行数
        config.setMaxRowCount(1000000);
        String billTypeDesc = "";
        String fileNameTemplate = ResManager.loadKDString("新增业务数据_{0}_{1}",
                "BizDataBillEntryPlugin_52", "swc-hpdi-formplugin", new Object[0]);
        DynamicObject billDy = this.getModel().getDataEntity();
        String billType = billDy.getString("billtype");
        // Bill type "2" switches both the caption suffix and the file name pattern to the
        // update-expiry-date wording; other types use the new-data pattern with an empty suffix.
        if ("2".equals(billType)) {
            billTypeDesc = ResManager.loadKDString("_更新失效日期", "BizDataBillEntryPlugin_45",
                "swc-hpdi-formplugin", new Object[0]);
            fileNameTemplate = ResManager.loadKDString("更新业务数据失效日期_{0}_{1}",
                "BizDataBillEntryPlugin_53", "swc-hpdi-formplugin", new Object[0]);
        }
        String templateFirstName = ResManager
                .loadKDString("业务数据提报-导入模板", "BizDataBillEntryPlugin_58", "swc-hpdi-formplugin", new Object[0]);

        config.setTemplateCaption(templateFirstName.concat(billTypeDesc));
        String modelName = ResManager
                .loadKDString("业务数据提报", "BizDataBillEntryPlugin_43", "swc-hpdi-formplugin", new Object[0]);
        config.setModelName(modelName);
        // 拼接文件名称: 业务数据模板名称_月日
        String bizDataGroupName = this.getModel().getDataEntity().getString("bizitemgroup.name");
        // The group name becomes part of the file name, so characters illegal in file names are
        // replaced with "-" first.
        bizDataGroupName = replaceFileNameIllegalCharacter(bizDataGroupName);
        LocalDate now = LocalDate.now();
        // The date part is month and day, each zero padded, for example the 5th of March gives
        // "0305"; with group "A/B" the new-data pattern yields "新增业务数据_A-B_0305".
        String dateStr = String.format(Locale.ROOT,"%02d", now.getMonthValue()).concat(String.format(Locale.ROOT,"%02d", now.getDayOfMonth()));
        fileNameTemplate = MessageFormat.format(fileNameTemplate, bizDataGroupName, dateStr);
        config.setTemplateFileName(fileNameTemplate);
        // 设置提示信息
        String templateWarningInfo = ResManager.loadKDString(
            "（编码和名称组合字段，若填写了编码将根据编码匹配数据，若仅填写名称，则根据名称匹配数据。）",
            "BizDataBillEntryPlugin_46", "swc-hpdi-formplugin", new Object[0]);
        // The warning text is appended to whatever the configuration already holds rather than
        // replacing it.
        config.setTemplateWarningInfo(config.getTemplateWarningInfo() + templateWarningInfo);
        // 设置字段注解
        config.setFieldAnnotation(this.getFieldAnnotation());

        // The extension gets the bill id, group id, current warning text and field notes, and
        // whatever it leaves in the event replaces those two settings in the configuration.
        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("bizDataBillId", this.getModel().getDataEntity().getLong("id"));
        customParams.put("bizItemGroupId", this.getModel().getDataEntity().getLong("bizitemgroup.id"));
        event.setCustomParams(customParams);
        event.setTemplateWarningInfo(config.getTemplateWarningInfo());
        event.setFieldAnnotation(config.getFieldAnnotation());
        this.invokeAfterAddFieldContainer(event);
        config.setTemplateWarningInfo(event.getTemplateWarningInfo());

        config.setFieldAnnotation(event.getFieldAnnotation());

        // Template-optional fields come from the JSON set written by setStdFieldParam while the
        // columns were being built, so it reflects the last column build on this page.
        config.setNotMustInputFields((Set<String>)SerializationUtils
            .fromJsonString(getPageCache().get("tplNotMustInput"), Set.class));
        evt.setImportConfig(config);
    }

    /**
     * 导入模板字段注解
     */
    public Map<String, String> getFieldAnnotation() {
        // Notes shown against template columns: currency is explained as required for amount
        // items, and the three date columns share one date-format hint.
        Map<String, String> map = Maps.newHashMap();

        String currencyMustInputMsg = ResManager.loadKDString("金额类的业务数据，币种编码和名称必填一项",
            "BizDataBillEntryPlugin_57", "swc-hpdi-formplugin", new Object[0]);
        map.put("currency", currencyMustInputMsg);

        String dateFormatMsg = ResManager.loadKDString("日期格式：“2023/12/31” 或 “2023-12-31”。",
            "BizDataBillEntryPlugin_49", "swc-hpdi-formplugin", new Object[0]);
        map.put("bizdate", dateFormatMsg);
        map.put("effectivedate", dateFormatMsg);
        map.put("expirydate", dateFormatMsg);
        return map;
    }

    @Override
    public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
        // Hides template columns that the extension lists in the event's hide fields, after the
        // workbook has been written.
        BizDataBillEntryImpTplDownLoadHelper downLoadHelper =
            (BizDataBillEntryImpTplDownLoadHelper)evt.getSource();

        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("bizDataBillId", this.getModel().getDataEntity().getLong("id"));
        customParams.put("bizItemGroupId", this.getModel().getDataEntity().getLong("bizitemgroup.id"));
        event.setCustomParams(customParams);
        this.invokeAfterAddFieldContainer(event);

        // The sheet is looked up by the entry entity's localized display name; if no sheet or no
        // header key row is found, nothing is hidden and only a log line is written.
        EntityType entityType = (EntityType)this.getModel().getDataEntityType().getAllEntities().get("entryentity");
        String entryName = entityType.getDisplayName().getLocaleValue();
        SXSSFSheet sheet = evt.getWb().getSheet(entryName);
        if (sheet == null) {
            logger.info("beforeDownLoadTemplate...sheet is null,entryName={}", entryName);
            return;
        }
        SXSSFRow row = downLoadHelper.getHeadKeyRow();
        if (row == null) {
            logger.info("beforeDownLoadTemplate.....row is null");
            return;
        }
        // Each cell in the header key row holds a field key, so a key in the hide list hides that
        // whole column by its index.
        Iterator<Cell> cellIterator = row.cellIterator();
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            String cellVal = cell.getStringCellValue();
            if (event.getHideFields().contains(cellVal)) {
                sheet.setColumnHidden(cell.getColumnIndex(), true);
            }
        }
    }

    @Override
    public void dataImport(DataImportEvent dataImportEvent) {
    }

    @Override
    public void afterImport(DataImportEvent dataImportEvent) {
        // After an import the grid is refreshed so imported rows show.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 创建业务数据分录的动态字段
     * 
     * @param view
     * @param bizItemGroupId
     * @return
     */
    private List<EntryParamContainer> createEntryBuildParamForTabular(final IFormView view, final Long bizItemGroupId,
        List<Long> mulBizItemIds, Map<String, Object> params) {
        // Produces the ordered column containers for one item group. The order is fixed: hidden
        // relation column and rule-driven fields, item columns, fixed columns, then extension
        // fields which may be inserted anywhere by addAfterKey.
        List<EntryParamContainer> allContainer = new ArrayList<>(10);
        SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
        // The group is loaded on every call; its "modeltype" picks horizontal ("2") or vertical
        // layout.
        DynamicObject bizItemGroup = bigHelper.queryOne(bizItemGroupId);
        String showType = bizItemGroup.getString("modeltype");
        List<DynamicObject> bizItems = new ArrayList<>(10);
        DynamicObjectCollection bizDataRuleFields = new DynamicObjectCollection();
        // Fills bizItems and bizDataRuleFields from the page cache, the parameters or the
        // database, in that order of preference.
        initBizItemsAndBizDataRuleFields(view, params, bizItemGroup, mulBizItemIds, bizItems, bizDataRuleFields);
        // Columns are created against the runtime metadata of "hpdi_bizdatabill".
        EntityMetadata entityMetadata =
            (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hpdi_bizdatabill",
                MetaCategory.Entity), MetaCategory.Entity);

        // Collects keys of relation fields that the rule shows, cached below per item group id so
        // other code can tell which columns come from the relation.
        List<String> empFields = new ArrayList<>(bizDataRuleFields.size());
        addBizRuleContainer(allContainer, entityMetadata, bizDataRuleFields, empFields);

        addBizItemContainer(allContainer, entityMetadata, bizItems, showType);

        addFixedFieldContainer(allContainer, entityMetadata);

        // =================预留扩展点-新增业务规则相关字段==================
        afterAddFieldContainer(allContainer, entityMetadata, params);

        // With a view present, the items and rule fields are stored as Base64 both in the page
        // cache and in the show parameter's custom params, which is where
        // initBizItemsAndBizDataRuleFields looks on the next build.
        if (null != view) {
            String ruleFieldsStr = SerializationUtils.serializeToBase64(bizDataRuleFields);
            String itemsStr = SerializationUtils.serializeToBase64(bizItems);
            view.getPageCache().put("entryBizDataObjRule", ruleFieldsStr);
            view.getPageCache().put("bizItems", itemsStr);
            view.getFormShowParameter().setCustomParam("entryBizDataObjRule", ruleFieldsStr);
            view.getFormShowParameter().setCustomParam("bizItems", itemsStr);
            view.getPageCache().put(String.format(Locale.ROOT,
                "bizItemGroupEmpposorgrelFields_%s", bizItemGroupId),
                SerializationUtils.serializeToBase64(empFields));
        }

        return allContainer;
    }

    private List<Map<String, Object>> getStdFieldContainer(List<EntryParamContainer> allContainer) {
        // Snapshots each container's display settings as a plain map for the extension; every
        // container must be a FieldParamContainer or the cast fails.
        List<Map<String, Object>> stdFieldParamMaps = new ArrayList<>(10);
        Map<String, Object> fieldParamMap = null;
        for (EntryParamContainer paramContainer : allContainer) {
            FieldParamContainer tempContainer = (FieldParamContainer)paramContainer;
            fieldParamMap = new HashMap<>(16);
            fieldParamMap.put("key", tempContainer.getKey());
            fieldParamMap.put("name", tempContainer.getName());
            fieldParamMap.put("lock", tempContainer.getLock());
            fieldParamMap.put("visible", tempContainer.getVisible());
            fieldParamMap.put("width", tempContainer.getWidth());
            fieldParamMap.put("textAlign", tempContainer.getTextAlign());
            fieldParamMap.put("mustInput", tempContainer.isMustInput());
            stdFieldParamMaps.add(fieldParamMap);
        }
        return stdFieldParamMaps;
    }

    private void afterAddFieldContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata,
        Map<String, Object> customParams) {
        // Applies extension changes to the built columns, reusing cached extension results when
        // both cached lists exist in the bill's page cache.
        logger.info("afterAddFieldContainer...customParams.bizDataBillId={}.bizItemGroupId={}",
            customParams.get("bizDataBillId"), customParams.get("bizItemGroupId"));
        List<Map<String, Object>> stdFieldParamMaps = getStdFieldContainer(allContainer);
        Object pageCacheObj = null;
        // The bill's page cache is preferred; with no view, a PageCache is opened by the
        // "bizDataBillPageId" parameter, and with neither the extension is called every time and
        // nothing is cached.
        if (null != getView()) {
            pageCacheObj = BizDataBillEntryHelper.getBizDataBillPageCache(getView());
        }
        if (null == pageCacheObj && null != customParams) {
            Object bizDataBillPageId = customParams.get("bizDataBillPageId");
            if (null != bizDataBillPageId) {
                pageCacheObj = new PageCache(String.valueOf(bizDataBillPageId));
            }
        }
        String fieldParamMapStr = null, stdFieldParamMapStr = null;
        List<Map<String, Object>> fieldParamMaps = null;
        AfterAddFieldContainerEvent event = null;
        if (null != pageCacheObj) {
            fieldParamMapStr = ((IPageCache)pageCacheObj).get("ext_fieldParamMaps");
            stdFieldParamMapStr = ((IPageCache)pageCacheObj).get("ext_stdFieldParamMaps");
        }
        // The extension runs when either cached list is missing; results are cached only when the
        // params include bizItemGroupId, as loadCustomControlMetas adds.
        if (fieldParamMapStr == null || stdFieldParamMapStr == null) {
            event = new AfterAddFieldContainerEvent();
            event.setCustomParams(customParams);
            event.setStdFieldParamMaps(stdFieldParamMaps);

            // =================预留扩展点-新增业务规则相关字段==================
            fieldParamMaps = invokeAfterAddFieldContainer(event);
            if (null != pageCacheObj && customParams != null && customParams.containsKey("bizItemGroupId")) {
                ((IPageCache)pageCacheObj).put("ext_fieldParamMaps",
                    SerializationUtils.serializeToBase64(event.getFieldParamMaps()));
                ((IPageCache)pageCacheObj).put("ext_stdFieldParamMaps",
                    SerializationUtils.serializeToBase64(event.getStdFieldParamMaps()));
            }
        } else {
            fieldParamMaps = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(fieldParamMapStr);
            stdFieldParamMaps =
                (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(stdFieldParamMapStr);
        }

        // Standard settings are applied before extension fields are inserted, so reordering by
        // index only moves the standard columns.
        setStdFieldParam(allContainer, stdFieldParamMaps);
        logger.info("afterAddFieldContainer...fieldParamMaps={}", fieldParamMaps.toString());
        if (SWCListUtils.isEmpty(fieldParamMaps)) {
            return;
        }

        // Each extension field is inserted right after the column named in addAfterKey, or
        // appended when no column has that key; two fields with the same addAfterKey end up in
        // reverse order, because the second is inserted at the same position ahead of the first.
        for (Map<String, Object> itemMap : fieldParamMaps) {
            String dataType = String.valueOf(itemMap.get("datatype"));
            FieldParamContainer itemContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer(dataType, entityMetadata, itemMap);
            String addAfterKey = String.valueOf(itemMap.get("addAfterKey"));
            Integer fieldIndex = findFieldIndexByKey(allContainer, addAfterKey);
            if (fieldIndex == null) {
                allContainer.add(itemContainer);
                continue;
            }
            allContainer.add(fieldIndex + 1, itemContainer);
        }
    }

    private void setStdFieldParam(List<EntryParamContainer> allContainer,
        List<Map<String, Object>> stdFieldParamMaps) {
        // Applies standard settings in two passes: first reorder so the i-th map's column sits at
        // position i, then copy name, lock, visibility, width, alignment, required flag and mask
        // onto each matching column.
        Map<String, Map<String, Object>> stdFieldParamMap = new HashMap<>(16);
        Map<String, EntryParamContainer> allContainerMap = allContainer.stream()
            .collect(Collectors.toMap(EntryParamContainer::getKey, con -> con, (first, second) -> first));
        Map<String, Object> tempParam = null;
        for (int i = 0; i < stdFieldParamMaps.size(); i++) {
            tempParam = stdFieldParamMaps.get(i);

            String pkey = String.valueOf(tempParam.get("key"));

            stdFieldParamMap.put(pkey, tempParam);

            // 调整字段顺序
            EntryParamContainer paramContainer = allContainerMap.get(pkey);
            if (paramContainer != null) {
                allContainer.remove(paramContainer);
                allContainer.add(i, paramContainer);
            }
        }
        FieldParamContainer tempContainer;
        Set<String> notMustInputFields = new HashSet<>(16);
        for (EntryParamContainer container : allContainer) {
            Map<String, Object> extParam = stdFieldParamMap.get(container.getKey());
            if (extParam == null) {
                continue;
            }
            tempContainer = (FieldParamContainer)container;
            tempContainer.setName((String)extParam.get("name"));
            tempContainer.setLock((String)extParam.get("lock"));
            tempContainer.setVisible((String)extParam.get("visible"));
            tempContainer.setWidth((String)extParam.get("width"));
            tempContainer.setTextAlign((String)extParam.get("textAlign"));

            // mustInput is cast to Boolean, so a map entry holding another type fails here; mask
            // and tplNotMustInput are only present when the extension adds them, as
            // getStdFieldContainer does not write them.
            tempContainer.setMustInput((Boolean)extParam.get("mustInput"));
            tempContainer.setMask((String)extParam.get("mask"));
            Boolean tplNotMustInput = (Boolean)extParam.get("tplNotMustInput");
            if (tplNotMustInput != null && tplNotMustInput) {
                // 模板导入不必填
                notMustInputFields.add((String)extParam.get("key"));
            }
        }
        // The set of template-optional keys is written as JSON on every build, replacing the
        // previous set; onGetImportConfig reads it back.
        if (getPageCache() != null) {
            getPageCache().put("tplNotMustInput", SerializationUtils.toJsonString(notMustInputFields));
        }
    }

    /**
     * Returns the index of the first container with the given key, or null when none matches,
     * which makes the caller append.
     */
    private Integer findFieldIndexByKey(List<EntryParamContainer> allContainer, String addAfterKey) {
        for (int i = 0; i < allContainer.size(); i++) {
            if (allContainer.get(i).getKey().equals(addAfterKey)) {
                return i;
            }
        }
        return null;
    }

    private List<Map<String, Object>> invokeAfterAddFieldContainer(AfterAddFieldContainerEvent args) {
        // Passes the event to the afterAddFieldContainer extension point with
        // BizDataBillEntryExtService given to the plugin proxy factory; the returned list is read
        // back from the event, so callers see whatever the extension stored there.
        HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(
            new BizDataBillEntryExtService(), IBizDataBillEntryExtService.class,
            "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService#afterAddFieldContainer", null);
        hrPluginProxy.callReplaceIfPresent((plugin -> {
            ((IBizDataBillEntryExtService)plugin).afterAddFieldContainer(args);
            return null;
        }));
        return args.getFieldParamMaps();
    }

    /**
     * 添加任职经历字段容器
     *
     */
    private void addBizRuleContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata,
        DynamicObjectCollection bizDataRuleFields, List<String> empFields) {
        // 任职经历
        Map<String, Object> map = new HashMap<>(16);
        // The relation column is added hidden in every build, even with no rule fields, so entries
        // always have a place for their position relation.
        map.put("key", "empposorgrel");
        map.put("name", HPDIResMgrFormPlugin.getNameOfEmpposorgrel());
        map.put("lock", "submit,audit");
        map.put("mustInput", Boolean.FALSE);
        map.put("baseEntityId", "hrpi_empposorgrel");
        FieldParamContainer empContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, map);
        empContainer.setHidden(true);
        allContainer.add(empContainer);
        // With no rule fields the method stops here, so neither the bizdate nor the bizdatadim
        // column is created.
        if (null == bizDataRuleFields || bizDataRuleFields.size() == 0) {
            return;
        }
        // 业务规则字段
        boolean bizDateMustInput = false;
        for (DynamicObject field : bizDataRuleFields) {
            String key = field.getString("bizobjruleconf.number");
            // The rule's bizdate entry gets no column in the loop; it only decides, by fill mode
            // "0", whether the bizdate column added after the loop is required.
            if ("bizdate".equals(key)) {
                bizDateMustInput = "0".equals(field.getString("fillmode"));
                continue;
            }

            String newKey = key;
            // Dotted rule keys are converted by BizDataBillEntryHelper.getNewKey before being used
            // as column keys and in the switch below.
            if (newKey.contains(".")) {
                newKey = BizDataBillEntryHelper.getNewKey(newKey);
            }

            Map<String, Object> empMap = new HashMap<>(16);
            empMap.put("key", newKey);
            empMap.put("name", field.getString("bizobjruleconf.name"));
            empMap.put("lock", "new,edit,view,submit,audit");
            // Fill mode "0" marks a rule field as required; every rule field column carries the
            // full lock list, so it cannot be edited on the grid.
            empMap.put("mustInput", "0".equals(field.getString("fillmode")));
            empMap.put("width", "160");
            FieldParamContainer container;
            switch (newKey) {
                // Dates become date columns and position type and primary flag become combos with
                // fixed codes; for these and the default text column the original rule key goes
                // into empFields.
                case "startdate":
                case "enddate":
                    container =
                        kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, empMap);
                    empFields.add(key);
                    break;
                case "apositiontype":
                    Pair<String, String> relationPair1 = new Pair<>("0", HPDIResMgrFormPlugin.getPairNameOfPosition0());
                    Pair<String, String> relationPair2 = new Pair<>("1", HPDIResMgrFormPlugin.getPairNameOfPosition1());
                    Pair<String, String> relationPair3 = new Pair<>("2", HPDIResMgrFormPlugin.getPairNameOfPosition2());
                    empMap.put("pairs", new Pair[] {relationPair1, relationPair2, relationPair3});
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, empMap);
                    empFields.add(key);
                    break;
                case "isprimary":
                    Pair<String, String> primaryPair1 =
                        new Pair<>("0", HPDIResMgrFormPlugin.getPairNameOfIsPrimary1());
                    Pair<String, String> primaryPair2 =
                        new Pair<>("1", HPDIResMgrFormPlugin.getPairNameOfIsPrimary0());
                    empMap.put("pairs", new Pair[] {primaryPair1, primaryPair2});
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, empMap);
                    empFields.add(key);
                    break;
                // Person and admin org columns are renamed to person and entadminorg and are not
                // added to empFields, while job, company, position type and position are added
                // under their renamed keys.
                case "person_name":
                    empMap.put("key", "person");
                    empMap.put("baseEntityId", "hrpi_person");
                    empMap.put("viewDetail", Boolean.FALSE);
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    break;
                case "adminorg_number":
                    empMap.put("key", "entadminorg");
                    empMap.put("baseEntityId", "haos_adminorghr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    break;
                case "job_number":
                    empMap.put("key", "job");
                    empMap.put("baseEntityId", "hbjm_jobhr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("job");
                    break;
                case "company_number":
                    empMap.put("key", "company");
                    empMap.put("baseEntityId", "haos_adminorghr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("company");
                    break;
                case "postype_number":
                    empMap.put("key", "postype");
                    empMap.put("baseEntityId", "hbss_postype");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("postype");
                    break;
                case "position_number":
                    empMap.put("key", "position");
                    empMap.put("baseEntityId", "hbpm_positionhr");
                    container = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, empMap);
                    empFields.add("position");
                    break;
                default:
                    container =
                        kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, empMap);
                    empFields.add(key);
                    break;
            }

            allContainer.add(container);
        }

        // The bizdate column follows all rule fields, and its required flag comes from the rule's
        // bizdate fill mode found in the loop.
        Map<String, Object> bizDateMap = new HashMap<>(16);
        bizDateMap.put("key", "bizdate");
        bizDateMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDate());
        bizDateMap.put("lock", "view,submit,audit");
        bizDateMap.put("width", "140");
        bizDateMap.put("mustInput", bizDateMustInput);
        FieldParamContainer bizDateContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, bizDateMap);
        allContainer.add(bizDateContainer);

        // 业务数据维度
        Map<String, Object> bizDataDimMap = new HashMap<>(16);
        bizDataDimMap.put("key", "bizdatadim");
        bizDataDimMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDataDim());
        bizDataDimMap.put("lock", "submit,audit");
        bizDataDimMap.put("mustInput", Boolean.FALSE);
        bizDataDimMap.put("viewDetail", Boolean.FALSE);
        bizDataDimMap.put("baseEntityId", "hsbs_bizdatadim");
        FieldParamContainer bizDataDimContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, bizDataDimMap);
        allContainer.add(bizDataDimContainer);

    }

    private void addBizItemContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata,
        List<DynamicObject> bizItems, String showType) {
        // With no items the method adds nothing, so in vertical layout the bizitem and value
        // columns are also missing.
        if (CollectionUtils.isEmpty(bizItems)) {
            return;
        }
        // 横表：每个业务数据指标一列
        if ("2".equals(showType)) {
            for (DynamicObject item : bizItems) {
                Map<String, Object> itemMap = new HashMap<>(16);
                // Each horizontal item column is keyed by the lowercased item number, the key that
                // validateDataHead and the save option also use.
                itemMap.put("key", item.getString("bizitem.number").toLowerCase());
                itemMap.put("name", item.getString("bizitem.name"));
                itemMap.put("lock", "submit,audit");
                itemMap.put("mustInput", Boolean.FALSE);
                itemMap.put("scaleLimit", item.getInt("bizitem.scalelimit"));
                itemMap.put("width", "150");
                // minDate comes from BizDataHelper.getMaxDate over the item's earliest date and
                // the group entry's submission start date, and maxDate from getMinDate over the
                // item's last date and the submission end date; either bound is left unset when
                // the helper returns null.
                Date erliestDate = BizDataHelper.getMaxDate(
                    item.getDate("bizitem.earliestdate"), item.getDate("submitstartdate"));
                Date lastDate = BizDataHelper.getMinDate(
                    item.getDate("bizitem.lastdate"), item.getDate("submitenddate"));
                if (null != erliestDate) {
                    itemMap.put("minDate", SWCDateTimeUtils.format(erliestDate));
                }
                if (null != lastDate) {
                    itemMap.put("maxDate", SWCDateTimeUtils.format(lastDate));
                }
                String dataType = item.getString("bizitem.datatype.number");
                if ("1010_S".equals(dataType) || "1020_S".equals(dataType)) {
                    // 整数类型按文本处理
                    dataType = "1030_S";
                }
                FieldParamContainer itemContainer =
                    kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer(dataType, entityMetadata, itemMap);
                allContainer.add(itemContainer);
            }
        } else {
            // 竖表：业务数据指标 + 值
            Map<String, Object> itemMap = new HashMap<>(16);
            // Vertical layout uses one required item lookup column plus one required text value
            // column, so each entry row holds a single item and its value.
            itemMap.put("key", "bizitem");
            itemMap.put("name", HPDIResMgrFormPlugin.getNameOfBizItem());
            itemMap.put("lock", "submit,audit");
            itemMap.put("mustInput", Boolean.TRUE);
            itemMap.put("baseEntityId", "hsbs_bizitem");
            FieldParamContainer itemContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, itemMap);
            allContainer.add(itemContainer);

            // 值
            Map<String, Object> vMap = new HashMap<>(16);
            vMap.put("key", "value");
            vMap.put("name", HPDIResMgrFormPlugin.getNameOfValue());
            vMap.put("lock", "submit,audit");
            vMap.put("mustInput", Boolean.TRUE);
            vMap.put("width", "150");
            FieldParamContainer valueContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, vMap);
            allContainer.add(valueContainer);
        }

    }

    private void addFixedFieldContainer(List<EntryParamContainer> allContainer, EntityMetadata entityMetadata) {
        // 关联数据
        Pair<String, String> relationPair1 =
            new Pair<>("A", HPDIResMgrFormPlugin.getPairNameOfRelationData0());
        // Codes B here and "2" in the approval status combo are given empty labels, so those
        // values show blank in the grid.
        Pair<String, String> relationPair2 = new Pair<>("B", "");
        Pair<String, String> relationPair3 =
            new Pair<>("C", HPDIResMgrFormPlugin.getPairNameOfRelationData1());
        Map<String, Object> rdMap = new HashMap<>(16);
        rdMap.put("key", "relationdata");
        rdMap.put("name", HPDIResMgrFormPlugin.getNameOfRelationData());
        rdMap.put("lock", "new,edit,view,submit,audit");
        rdMap.put("mustInput", Boolean.FALSE);
        rdMap.put("pairs", new Pair[] {relationPair1, relationPair2, relationPair3});
        FieldParamContainer relationDataContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, rdMap);
        // The relation data combo is made a hyperlink column.
        relationDataContainer.setHyperlink(true);
        allContainer.add(relationDataContainer);

        // 币种
        Map<String, Object> curMap = new HashMap<>(16);
        curMap.put("key", "currency");
        curMap.put("name", HPDIResMgrFormPlugin.getNameOfCurrency());
        curMap.put("lock", "submit,audit");
        curMap.put("mustInput", Boolean.FALSE);
        curMap.put("width", "120");
        curMap.put("baseEntityId", "bd_currency");
        FieldParamContainer currencyContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, curMap);
        allContainer.add(currencyContainer);

        // 计算频率
        Map<String, Object> calMap = new HashMap<>(16);
        calMap.put("key", "calfrequency");
        calMap.put("name", HPDIResMgrFormPlugin.getNameOfCalFrequency());
        calMap.put("lock", "submit,audit");
        calMap.put("mustInput", Boolean.FALSE);
        calMap.put("width", "120");
        calMap.put("baseEntityId", "hsbs_calfrequency");
        FieldParamContainer freqContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, calMap);
        allContainer.add(freqContainer);

        // 生效日期
        Map<String, Object> efMap = new HashMap<>(16);
        efMap.put("key", "effectivedate");
        efMap.put("name", HPDIResMgrFormPlugin.getNameOfEffectiveDate());
        efMap.put("lock", "submit,audit");
        efMap.put("mustInput", Boolean.TRUE);
        efMap.put("width", "140");
        FieldParamContainer startContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, efMap);
        allContainer.add(startContainer);

        // 失效日期
        Map<String, Object> exMap = new HashMap<>(16);
        exMap.put("key", "expirydate");
        exMap.put("name", HPDIResMgrFormPlugin.getNameOfExpireDate());
        exMap.put("lock", "submit,audit");
        exMap.put("mustInput", Boolean.FALSE);
        exMap.put("width", "140");
        FieldParamContainer endContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, exMap);
        allContainer.add(endContainer);


        // 更新失效日期
        Map<String, Object> ueMap = new HashMap<>(16);
        ueMap.put("key", "updateexpirydate");
        ueMap.put("name", HPDIResMgrFormPlugin.getNameOfUpdateExpireDate());
        ueMap.put("lock", "submit,audit");
        ueMap.put("mustInput", Boolean.FALSE);
        ueMap.put("width", "140");
        FieldParamContainer updateExpiryDateContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1050_S", entityMetadata, ueMap);
        allContainer.add(updateExpiryDateContainer);

        // 更新说明
        Map<String, Object> udMap = new HashMap<>(16);
        udMap.put("key", "updateddesc");
        udMap.put("name", HPDIResMgrFormPlugin.getNameOfUpdateDesc());
        udMap.put("lock", "submit,audit");
        udMap.put("mustInput", Boolean.FALSE);
        FieldParamContainer updatedDescContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, udMap);
        allContainer.add(updatedDescContainer);

        // 备注
        Map<String, Object> rMap = new HashMap<>(16);
        rMap.put("key", "remark");
        rMap.put("name", HPDIResMgrFormPlugin.getNameOfRemark());
        rMap.put("lock", "submit,audit");
        rMap.put("mustInput", Boolean.FALSE);
        FieldParamContainer remarkContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, rMap);
        allContainer.add(remarkContainer);

        // 数据审核状态
        Pair<String, String> dasPair1 = new Pair<>("1", HPDIResMgrFormPlugin.getPairNameOfDataApproveStatus0());
        Pair<String, String> dasPair2 = new Pair<>("2", "");
        Map<String, Object> dasMap = new HashMap<>(16);
        dasMap.put("key", "dataapprovestatus");
        dasMap.put("name", HPDIResMgrFormPlugin.getNameOfDataApproveStatus());
        dasMap.put("lock", "new,edit,view,submit,audit");
        dasMap.put("mustInput", Boolean.FALSE);
        dasMap.put("pairs", new Pair[] {dasPair1, dasPair2});
        FieldParamContainer dataApproveStatusContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, dasMap);
        allContainer.add(dataApproveStatusContainer);

        // 审核说明
        Map<String, Object> adMap = new HashMap<>(16);
        adMap.put("key", "approvedesc");
        adMap.put("name", HPDIResMgrFormPlugin.getNameOfApproveDesc());
        adMap.put("lock", "new,edit,view,submit,audit");
        adMap.put("mustInput", Boolean.FALSE);
        FieldParamContainer approveDescContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, adMap);
        allContainer.add(approveDescContainer);


        // 业务数据状态
        Pair<String, String> bdsPair1 = new Pair<>("1", HPDIResMgrFormPlugin.getPairNameOfBizDataStatus0());
        Pair<String, String> bdsPair2 = new Pair<>("2", HPDIResMgrFormPlugin.getPairNameOfBizDataStatus1());
        Map<String, Object> bdsMap = new HashMap<>(16);
        bdsMap.put("key", "bizdatastatus");
        bdsMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDataStatus());
        bdsMap.put("lock", "submit,audit");
        bdsMap.put("mustInput", Boolean.FALSE);
        bdsMap.put("pairs", new Pair[] {bdsPair1, bdsPair2});
        FieldParamContainer bizDataStatusContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, bdsMap);
        allContainer.add(bizDataStatusContainer);

        // 传薪状态
        Pair<String, String> btsPair1 = new Pair<>(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode(),
            BizDataStatusEnum.TO_BE_PUSH_SALARY.getDesc());
        Pair<String, String> btsPair2 = new Pair<>(BizDataStatusEnum.PUSHING_SALARY.getCode(),
            BizDataStatusEnum.PUSHING_SALARY.getDesc());
        Pair<String, String> btsPair3 = new Pair<>(BizDataStatusEnum.PUSHED_SALARY.getCode(),
            BizDataStatusEnum.PUSHED_SALARY.getDesc());
        Pair<String, String> btsPair4 = new Pair<>(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode(),
            BizDataStatusEnum.PUSHED_SALARY_FAIL.getDesc());
        Pair<String, String> btsPair5 = new Pair<>(BizDataStatusEnum.DISABLED.getCode(),
            BizDataStatusEnum.DISABLED.getDesc());
        Pair<String, String> btsPair6 = new Pair<>(BizDataStatusEnum.SALARY_REJECT.getCode(),
            BizDataStatusEnum.SALARY_REJECT.getDesc());
        Pair<String, String> btsPair7 = new Pair<>(BizDataStatusEnum.WITHDRAWN.getCode(),
            BizDataStatusEnum.WITHDRAWN.getDesc());
        Pair<String, String> btsPair8 = new Pair<>(BizDataStatusEnum.HSAS_DISABLED.getCode(),
            BizDataStatusEnum.HSAS_DISABLED.getDesc());
        Map<String, Object> btsMap = new HashMap<>(16);
        btsMap.put("key", "enttranssalarystatus");
        btsMap.put("name", HPDIResMgrFormPlugin.getNameOfTransSalaryStatus());
        btsMap.put("lock", "new,edit,view,submit,audit");
        btsMap.put("mustInput", Boolean.FALSE);
        btsMap.put("pairs",
            new Pair[] {btsPair1, btsPair2, btsPair3, btsPair4, btsPair5, btsPair6, btsPair7, btsPair8});
        FieldParamContainer transSalaryStatusContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, btsMap);
        allContainer.add(transSalaryStatusContainer);

        // 错误信息
        Map<String, Object> eMap = new HashMap<>(16);
        eMap.put("key", "errormsg");
        eMap.put("name", HPDIResMgrFormPlugin.getNameOfErrorMsg());
        eMap.put("lock", "submit,audit");
        eMap.put("mustInput", Boolean.FALSE);
        FieldParamContainer errorMsgContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, eMap);
        allContainer.add(errorMsgContainer);

        // 提交异常
        Pair<String, String> sePair1 = new Pair<>("1", HPDIResMgrFormPlugin.getPairNameOfSubmitError0());
        Pair<String, String> sePair2 = new Pair<>("2", HPDIResMgrFormPlugin.getPairNameOfSubmitError1());
        Pair<String, String> sePair3 = new Pair<>("3", HPDIResMgrFormPlugin.getPairNameOfSubmitError2());
        Pair<String, String> sePair6 = new Pair<>("6", HPDIResMgrFormPlugin.getPairNameOfSubmitError5());
        Pair<String, String> sePair7 = new Pair<>("7", HPDIResMgrFormPlugin.getPairNameOfSubmitError6());
        Map<String, Object> seMap = new HashMap<>(16);
        seMap.put("key", "submiterror");
        seMap.put("name", HPDIResMgrFormPlugin.getNameOfSubmitError());
        seMap.put("lock", "submit,audit");
        seMap.put("mustInput", Boolean.FALSE);
        // Submit error codes are listed as 1, 2, 3, 7, 6, so code 7 appears before code 6 in the
        // drop-down.
        seMap.put("pairs", new Pair[] {sePair1, sePair2, sePair3, sePair7, sePair6});
        FieldParamContainer submitErrorContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("COMBO", entityMetadata, seMap);
        allContainer.add(submitErrorContainer);

        // 业务数据编码
        Map<String, Object> bMap = new HashMap<>(16);
        bMap.put("key", "bizdatacode");
        bMap.put("name", HPDIResMgrFormPlugin.getNameOfBizDataCode());
        bMap.put("lock", "new,edit,view,submit,audit");
        bMap.put("mustInput", Boolean.FALSE);
        bMap.put("width", "350");
        FieldParamContainer bizDataNumContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, bMap);
        allContainer.add(bizDataNumContainer);

        // 原业务数据编码
        Map<String, Object> obMap = new HashMap<>(16);
        obMap.put("key", "originalbizdatacode");
        obMap.put("name", HPDIResMgrFormPlugin.getNameOfOriginalBizDataCode());
        obMap.put("lock", "new,edit,view,submit,audit");
        obMap.put("mustInput", Boolean.FALSE);
        FieldParamContainer originalBizDataCodeContainer =
            kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1030_S", entityMetadata, obMap);
        allContainer.add(originalBizDataCodeContainer);


        // 薪资档案（隐藏）
        Map<String, Object> sfMap = new HashMap<>(16);
        sfMap.put("key", "salaryfile");
        sfMap.put("name", HPDIResMgrFormPlugin.getNameOfSalaryFile());
        sfMap.put("lock", "submit,audit");
        sfMap.put("mustInput", Boolean.FALSE);
        sfMap.put("baseEntityId", "hsas_salaryfile");
        FieldParamContainer salaryFileContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, sfMap);
        // Salary file and payroll group are kept on each row but hidden from the grid.
        salaryFileContainer.setHidden(true);
        allContainer.add(salaryFileContainer);

        // 薪资核算组（隐藏）
        Map<String, Object> pgMap = new HashMap<>(16);
        pgMap.put("key", "payrollgrp");
        pgMap.put("name", HPDIResMgrFormPlugin.getNameOfPayrollGrp());
        pgMap.put("lock", "submit,audit");
        pgMap.put("mustInput", Boolean.FALSE);
        pgMap.put("baseEntityId", "hsas_payrollgrp");
        FieldParamContainer payrollContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("BASEDATA", entityMetadata, pgMap);
        payrollContainer.setHidden(true);
        allContainer.add(payrollContainer);

        // 汇总列
        Map<String, Object> sumMap = new HashMap<>(16);
        // The summary column uses the plain key and caption "sumcol", an integer type and zero
        // decimals, and is locked in every state.
        sumMap.put("key", "sumcol");
        sumMap.put("name", "sumcol");
        sumMap.put("lock", "new,edit,view,submit,audit");
        sumMap.put("mustInput", Boolean.FALSE);
        sumMap.put("scaleLimit", 0);
        FieldParamContainer noneContainer =
                kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.createContainer("1010_S", entityMetadata, sumMap);
        allContainer.add(noneContainer);

    }

    /**
     * 动态构建业务数据分录列
     */
    private void rewriteEntryGrid() {
        // Builds the replacement grid first, then fills the grid found in the root control tree
        // with the same dynamic columns.
        Long bizItemGroupId = getBizItemGroupId(getView().getFormShowParameter());
        rewriteEntryGridControl(bizItemGroupId);
        createDynamicEntryColumn(bizItemGroupId);
    }

    private void createDynamicEntryColumn(Long bizItemGroupId) {

        // 获取的页面根控件
        Control rootControl = getView().getRootControl();
        // The grid is searched from the root control, so it is found wherever it sits in the
        // layout tree.
        EntryGrid oldGrid = (EntryGrid)kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.findControl(Collections.singletonList(rootControl),
            "entryentity");

        List<Long> mulBizItemIds = getMulBizItemIds(this.getView().getFormShowParameter());
        List<EntryParamContainer> entryApBuildParam = createEntryBuildParamForTabular(this.getView(),
            bizItemGroupId, mulBizItemIds, this.getView().getFormShowParameter().getCustomParams());

        EntryAp entryAp2 = EntryParamContainerBaseHelper.createControlAp(entryApBuildParam);
        // Existing columns are cleared before the built ones are added, so no stale static column
        // stays in the grid.
        oldGrid.getItems().clear();
        oldGrid.getItems().addAll(((Container)entryAp2.buildRuntimeControl()).getItems());
        kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.setControlView(oldGrid.getItems(), getView());
        oldGrid.endInit();
    }

    /**
     * 获取动态实体模型并构建界面
     *
     * @param bizItemGroupId 指标模板ID
     */
    private void rewriteEntryGridControl(Long bizItemGroupId) {
        // Creates a new BizDataBillEntryGrid from the dynamic columns and puts it in place of the
        // "entryentity" item of panel flexpanelap6.
        Container container = (Container)this.getControl("flexpanelap6");

        EntityMetadata entityMetadata =
            (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hpdi_bizdatabillent",
                MetaCategory.Entity), MetaCategory.Entity);

        List<Long> mulBizItemIds = getMulBizItemIds(this.getView().getFormShowParameter());
        List<EntryParamContainer> createEntryBuildParam = this.createEntryBuildParamForTabular(this.getView(),
            bizItemGroupId, mulBizItemIds, this.getView().getFormShowParameter().getCustomParams());

        EntryAp entryAp = EntryParamContainerBaseHelper.createControlAp(createEntryBuildParam);
        entryAp.setShowSeq(true);
        entryAp.setOrderAndFilter(0);
        BizDataBillEntryGrid grid = new BizDataBillEntryGrid();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        // The new-entry form shows all rows on one page; the bill form pages its entries, which is
        // why entryGridBindData and addBizitemFilter work with page offsets.
        if ("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())) {
            grid.setSplitPage(false);
        } else {
            grid.setSplitPage(true);
        }
        grid.getItems().clear();
        grid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());
        kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.setControlView(grid.getItems(), getView());
        grid.setView(this.getView());

        grid.endInit();
        grid.endInit();

        // The new grid replaces the existing "entryentity" in panel "flexpanelap6". If no such
        // item exists, it is not added but is still indexed below.
        int index = kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.findControlIndex(container.getItems(), "entryentity");
        if (index >= 0) {
            container.getItems().set(index, grid);

        }
        this.getView().createControlIndex(Collections.singletonList(grid));

        // The grid configuration starts from an empty map, so no saved column configuration is
        // applied to the new grid.
        HashMap<String, GridConfigurationRow> map = Maps.newHashMapWithExpectedSize(16);

        grid.initGridConfig(map);

    }

    /**
     * 基于原分录表格构建新的分录表格控件
     *
     */
    private EntryGrid rewriteEntryGridControl(Control oldGrid) {
        // Wraps an existing grid in a BizDataBillEntryGrid, copying its page size and its column
        // items; paging follows the same form-id rule as the other builder.
        BizDataBillEntryGrid entryGrid = new BizDataBillEntryGrid();
        entryGrid.setView(this.getView());
        entryGrid.setKey("entryentity");
        entryGrid.setEntryKey("entryentity");
        if ("hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId())) {
            entryGrid.setSplitPage(false);
        } else {
            entryGrid.setSplitPage(true);
        }
        // A null argument falls back to searching the root control for "entryentity"; if the
        // result is not an EntryGrid, the new grid has no columns and the default page size.
        if(oldGrid == null){
            oldGrid = findControl("entryentity");
        }
        if (oldGrid instanceof EntryGrid) {
            entryGrid.setPageRow(((EntryGrid)oldGrid).getPageRow());
            entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
        }

        return entryGrid;
    }

    /**
     * Searches only the children of the form root for the given key.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return kd.swc.hpdi.business.helper.BizDataBillEntryGridHelper.findControl(root.getItems(), key);
    }

    private void setEntryGridControlIndex(EntryGrid entryGrid, IFormView formView) {
        // Puts the new grid in place of every "entryentity" item of panel flexpanelap6 and
        // re-indexes all panel items; if the panel is missing nothing changes.
        Container advconchildpanelap = (Container)findControl("flexpanelap6");
        if (advconchildpanelap == null) {
            return;
        }
        List<Control> items = advconchildpanelap.getItems();
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            if ("entryentity".equals(item.getKey())) {
                advconchildpanelap.getItems().set(i, entryGrid);
            }
        }
        formView.createControlIndex(advconchildpanelap.getItems());
    }

    private StringBuilder getEntrySelectRowIds() {
        // Turns the selected row indexes into a comma-separated list of entry ids for the pending
        // deletion cache.
        BizDataBillEntryGrid entryGrid = this.getControl("entryentity");
        // 获取表格数据
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        // 获取指定表格选中的行索引
        int[] selectRows = entryGrid.getSelectRows();
        StringBuilder selectRowIdsb = new StringBuilder();
        if (selectRows == null || selectRows.length == 0) {
            return selectRowIdsb;
        }
        for (int index : selectRows) {
            // Each selected index is read from the grid's entry data, and rows with id 0 are
            // skipped; for example selected rows holding ids 101, 0 and 205 give "101,205".
            Long id = dataEntitys[index].getLong("id");
            if (id != 0) {
                if (selectRowIdsb.length() != 0) {
                    selectRowIdsb.append(',');
                }
                selectRowIdsb.append(id);
            }
        }
        return selectRowIdsb;

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportStartCloseCallBack")) {
            this.getView().invokeOperation("refresh");
            BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
        }
    }

    private void openImportWindow(IFormView formView, IFormPlugin source, String caption) {
        // Opens the import start form modally, passing the bill page id, entity id and entry key
        // so that form can address this grid.
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setFormId("hpdi_bizbillimportstart");
        importShowParameter.setCloseCallBack(
            new CloseCallBack(source, "ImportStartCloseCallBack"));
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(caption)) {
            importShowParameter.setCaption(caption);
        }
        importShowParameter.setCustomParam("entryview", formView.getPageId());
        importShowParameter.setCustomParam("entityid", formView.getEntityId());
        importShowParameter.setCustomParam("entrykey", "entryentity");
        addFormShowParameterForImport(importShowParameter);
        formView.showForm(importShowParameter);
    }

    private void addFormShowParameterForImport(FormShowParameter importShowParameter) {
        // The same parameters go both to the import form and into the bill's own show parameter,
        // which is then cached so later requests on this page still see them.
        Map<String, Object> paramMap = getFormShowParameterMapForImport();
        importShowParameter.getCustomParams().putAll(paramMap);

        IFormView billView = this.getView();
        FormShowParameter formShowParameter = billView.getFormShowParameter();
        formShowParameter.getCustomParams().putAll(paramMap);
        billView.cacheFormShowParameter();
    }

    private void addFormShowParameterForExportByTpl() {
        // Export by template needs only the bill's show parameter updated; no form is opened here.
        Map<String, Object> paramMap = getFormShowParameterMapForImport();
        IFormView billView = this.getView();
        FormShowParameter formShowParameter = billView.getFormShowParameter();
        formShowParameter.getCustomParams().putAll(paramMap);
        billView.cacheFormShowParameter();
    }

    private Map<String, Object> getFormShowParameterMapForImport() {
        // Collects everything the import and export forms need from the bill: ids, bill number and
        // type, model type, a Base64 map of entry properties, rule fields not filled in, currency
        // fill type, match rule and org id.
        Map<String, Object> paramMap = new HashMap<String, Object>(16);
        IFormView billView = this.getView();
        DynamicObject billDy = billView.getModel().getDataEntity();
        Long bizDataBillId = billDy.getLong("id");
        Long bizItemGroupId = billDy.getLong("bizitemgroup.id");
        String modelType = billDy.getString("bizitemgroup.modeltype");
        paramMap.put("bizDataBillId", bizDataBillId);
        paramMap.put("bizDataBillNo", billDy.getString("billno"));
        paramMap.put("bizItemGroupId", bizItemGroupId);
        paramMap.put("modelType", modelType);
        paramMap.put("billType", billDy.getString("billtype"));
        Map<String, Map<String, Object>> entryEntityPropMap = BizDataBillEntryImportHelper.getEntryEntityProp(billView.getModel()); // 字段KEY+实体
        paramMap.put("entryEntityPropMap", SerializationUtils.serializeToBase64(entryEntityPropMap));

        // Fields whose rule fill mode is "2" are listed so the import side can tell which rule
        // fields are not filled in.
        Set<String> notFillInFields =
            getObjRuleNotFillInFields(billDy.getLong("bizitemgroup.bizdataobjrule.id"));
        paramMap.put("notFillInFieldSet", SerializationUtils.serializeToBase64(notFillInFields));

        // 币种填充方式取业务数据模板上的值
        paramMap.put("currencyFillType", billDy.getString("bizitemgroup.currencyfilltype"));

        // The match rule comes from the data object rule of the bill's item group, which must
        // exist here, since its value is read without a null check.
        DynamicObject bizDataRuleObj = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(billDy.getDynamicObject("bizitemgroup"));
        paramMap.put("matchrule", bizDataRuleObj.getString("matchrule"));
        paramMap.put("orgId", this.getView().getModel().getDataEntity().getLong("org.id"));
        // 是否循环指标
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(billDy.getDynamicObject("bizitemgroup"));
        // The cycle flag is taken from the first item of the first result group only, and is not
        // set when the lookup fails or returns no items.
        if(bizItemGroupMap != null && MapUtils.getBoolean(bizItemGroupMap, "success")){
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)bizItemGroupMap.get("result");
            if(CollectionUtils.isNotEmpty(resultList)){
                List<Map<String, Object>> itemList = (List<Map<String, Object>>)resultList.get(0).get("bizitem");
                // 取第一行的数据
                if(CollectionUtils.isNotEmpty(itemList)){
                    paramMap.put("isCycle", MapUtils.getBoolean(itemList.get(0),"cycle"));
                }
            }
        }

        return paramMap;
    }

    private void addDeleteEntryIdsToCache(FormOperate formOperate) {
        // 1.获取后端操作放入的参数
        String deleteentryidsVar = formOperate.getOption().getVariableValue("deleteentryids", null);

        // 2.获取前端已缓存的界面参数
        String deleteentryidsCache = this.getView().getPageCache().get("deleteentryids");

        // 3.拼接参数
        if (deleteentryidsCache == null) {
            deleteentryidsCache = deleteentryidsVar;
        } else {
            deleteentryidsCache = deleteentryidsCache + "," + deleteentryidsVar;
        }

        // 4.缓存参数
        this.getView().getPageCache().put("deleteentryids", deleteentryidsCache);
    }

    private void addBizitemFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Builds the allowed item ids for the row being edited: start from every item in the
        // template and remove those the person may no longer submit.
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        DynamicObject bizItemGroup = (DynamicObject)this.getModel().getValue("bizitemgroup");
        DynamicObjectCollection bizItemColl = bizItemGroup.getDynamicObjectCollection("entryentity");
        List<Long> filterItemList = new ArrayList<>(10);
        bizItemColl.forEach(bizItem -> {
            filterItemList.add(bizItem.getLong("bizitem.id"));
        });
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(bizItemGroup);
        Map<Long, Integer> bizDataMaxInputTimeMap = new HashMap<>();
        List<Long> cycleBizItemIds=new ArrayList<>(10);
        // From the group lookup, each item's maximum input count is recorded by item id, and items
        // flagged as cycle are collected separately.
        if(bizItemGroupMap != null && MapUtils.getBoolean(bizItemGroupMap, "success")){
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)bizItemGroupMap.get("result");
            if(resultList != null){
                for(Map<String, Object> bizItemMap : resultList){
                    List<Map<String, Object>> itemList = (List<Map<String, Object>>)bizItemMap.get("bizitem");
                    itemList.forEach(item -> {
                        Long bizItemId = MapUtils.getLong(item, "bizitemid");
                        bizDataMaxInputTimeMap.put(bizItemId, MapUtils.getInteger(item, "maxinputtime"));
                        // 判断是否有循环的业务指标
                        if(MapUtils.getBoolean(item, "cycle")){
                            cycleBizItemIds.add(bizItemId);
                        }
                    });
                }
            }

        }
        QFilter qFilter = null;
        // With no item information from the lookup, the list gets an id-equals-null filter rather
        // than being left unfiltered.
        if (bizDataMaxInputTimeMap.isEmpty()) {
            qFilter = new QFilter("id", "=", null);
        } else {
            // 获取选中行
            int rowIndex = beforeF7SelectEvent.getRow();
            int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(this.getView());
            // The model holds only the current page, so the clicked grid row is converted to a
            // page-local index, for example row 57 on a page starting at 50 reads entry 7.
            int dataIndex = rowIndex - startRowIndex;
            DynamicObject entry = (DynamicObject)entryEntities.get(dataIndex);
            DynamicObject calPeriod = (DynamicObject)this.getModel().getValue("calperiod");
            // The row must already have a position relation; the remaining lookups are all scoped
            // to that relation.
            Long empPosOrgRelId = entry.getDynamicObject("empposorgrel").getLong("id");
            // 该人员在期间内已提交的数据
            Map<Long, List<DynamicObject>> itemAndBizDataMap =
                BizDataHelper.getSubmittedDataMap(filterItemList, calPeriod, empPosOrgRelId);

            // 获取在日历中未提交的数据
            Long currentDataEntityId = this.getModel().getDataEntity().getLong("id");
            BizDataHelper.getUnSubmittedDataMap(filterItemList, calPeriod, empPosOrgRelId,
                itemAndBizDataMap, currentDataEntityId, this.getView());

            // 获取当前单据已填选的的数据
            // 如果是 添加分录的表单
            Table<Long, Long, List<DynamicObject>> itemTable = HashBasedTable.create();
            // On the new-entry form the rows already entered on that form count too, since they
            // are not in the database yet.
            boolean isAddEntryShowForm = "hpdi_bizdatabillnewentry".equals(this.getView().getFormShowParameter().getFormId());
            if (isAddEntryShowForm) {
                itemTable = BizDataHelper.getCurrentDataEntityItemMap(entryEntities);
            }
            // 获取循环指标的范围内的业务数据
            if(CollectionUtils.isNotEmpty(cycleBizItemIds)){
                getBillBizDataCycle(itemTable, currentDataEntityId, empPosOrgRelId, cycleBizItemIds, isAddEntryShowForm);
            }
            // The helper compares each item's maximum input count with what was found; the items
            // it returns are removed, and the rest become the IN filter.
            List<Long> needRemoveItemIdList =
                BizDataHelper.getNeedRemoveItemIdList(bizItemColl, bizDataMaxInputTimeMap, itemAndBizDataMap, itemTable, empPosOrgRelId);
            filterItemList.removeAll(needRemoveItemIdList);
            qFilter = new QFilter("id", "in", filterItemList);
        }
        beforeF7SelectEvent.addCustomQFilter(qFilter);
    }

    private Long getBizItemGroupIdByBillId(Long bizDataBillId) {
        // Reads only the group id of the bill and throws a business exception with a refresh hint
        // when the bill no longer exists.
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        DynamicObject dynamicObject = helper.queryOriginalOne("bizitemgroup.id", bizDataBillId);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager
                .loadKDString("数据不存在，可能已删除，请刷新列表重试。", "BizDataBillEntryPlugin_59", "swc-hpdi-formplugin",
                    new Object[0]));
        }
        return dynamicObject.getLong("bizitemgroup.id");
    }

    private Long getBizItemGroupId(Object param) {
        Long bizItemGroupId = null;
        // A bill parameter with a primary key takes the group from the stored bill; without a key,
        // "bizItemGroupId" is tried first and then "bizitemgroup"; a plain form parameter only
        // uses "bizItemGroupId".
        if (param instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter)param;
            Object pkIdObj = billShowParameter.getPkId();
            if (pkIdObj != null) {
                Long bizDataBillId = Long.parseLong(String.valueOf(pkIdObj));
                bizItemGroupId = getBizItemGroupIdByBillId(bizDataBillId);
            } else {
                bizItemGroupId = (Long)billShowParameter.getCustomParam("bizItemGroupId");
                if (bizItemGroupId == null) {
                    bizItemGroupId = (Long)billShowParameter.getCustomParam("bizitemgroup");
                }
            }
        } else if (param instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)param;
            bizItemGroupId = (Long)formShowParameter.getCustomParam("bizItemGroupId");
        }
        // The resolved id, which may be null, is written back into the view's own show parameter
        // for later lookups on this page.
        if(this.getView() != null){
            this.getView().getFormShowParameter().setCustomParam("bizItemGroupId", bizItemGroupId);
        }
        return bizItemGroupId;
    }

    private void getBillBizDataCycle(Table<Long, Long, List<DynamicObject>> dataEntityItemTable,
        Long bizDataBillId, Long empPosOrgRelId, List<Long> cycleBizItemIds, boolean isAddEntryShowForm) {
        // Fills the table with this bill's rows for the same relation and cycle items, keyed by
        // relation id and item id, so item limits also count other rows of the bill.
        QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);
        qFilter.and("empposorgrel", "=", empPosOrgRelId);
        qFilter.and("entryentity.bizitem", "in", cycleBizItemIds);
        if(!isAddEntryShowForm){
            // 有删除行时需要过滤掉
            String deleteEntryIdsStr = getView().getPageCache().get("deleteentryids");
            if(null != deleteEntryIdsStr){
                String[] deleteEntryIdStrArray = deleteEntryIdsStr.split(",");
                List<Long> deleteEntryIds = new ArrayList<>(deleteEntryIdStrArray.length);
                for(String entryId : deleteEntryIdStrArray){
                    deleteEntryIds.add(Long.valueOf(entryId));
                }
                qFilter.and("id", "not in", deleteEntryIds);
            }
        }

        DynamicObjectCollection dys =
            HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOriginalCollection(
                "id, bizdatabillid, bizdatacode, empposorgrel, entryentity.bizitem.id", qFilter.toArray());
        if(CollectionUtils.isEmpty(dys)){
            return;
        }
        // 获取缓存，如有的话则取缓存的数据
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
        Set<Long> changedEntryIds = (Set<Long>)appCache.get("changed_entry_id_collection", HashSet.class);
        List<DynamicObject> bizItemList = null;
        for(DynamicObject dy : dys){
            Long bizItemId = dy.getLong("entryentity.bizitem.id");
            DynamicObject obj = dy;
            if(!isAddEntryShowForm){
                boolean isChangedRow = CollectionUtils.isNotEmpty(changedEntryIds) && changedEntryIds.contains(dy.getLong("id"));
                if(isChangedRow){
                    obj = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)appCache.get(String.valueOf(dy.getLong("id")), String.class));
                    bizItemId = obj.getLong("bizitem.id");
                }
            }
            // Rows with no item or item id 0 are skipped.
            if(null == bizItemId || bizItemId == 0L){
                continue;
            }
            // Rows append to any list already under the same relation and item, so rows from the
            // current form and from the database add up.
            bizItemList = dataEntityItemTable.get(empPosOrgRelId, bizItemId);
            if(bizItemList == null){
                bizItemList = new ArrayList<>();
            }
            bizItemList.add(obj);
            dataEntityItemTable.put(empPosOrgRelId, bizItemId, bizItemList);
        }
    }

    private void deleteUpdateEntryToCache(FormOperate formOperate) {
        // 1.获取后端操作放入的参数
        String deleteentryidsVar = formOperate.getOption().getVariableValue("deleteentryids", null);
        if (null == deleteentryidsVar) {
            return;
        }
        String[] deleteEntryIdsVar = deleteentryidsVar.split(",");
        List<Long> deleteEntryIds = new ArrayList<>(deleteEntryIdsVar.length);
        for (String idVar : deleteEntryIdsVar) {
            deleteEntryIds.add(Long.valueOf(idVar));
        }
        BizDataBillEntryHelper.removeEntryDataCache(false, this.getModel().getDataEntity().getLong("id"), deleteEntryIds);
    }

    /**
     * 设置自定义的颜色
     */
    private void setUserDefinedColor(int rowIndex) {
        // Colours rows of the current page, with rowIndex as the absolute grid index of the first
        // one; approval status, error message and submit error cells get the fixed highlight
        // colour on every row, and bizdatastatus only when its value is "2".
        DynamicObjectCollection bizDataBillEntry = this.getModel().getEntryEntity("entryentity");
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        for (DynamicObject bizDataDy : bizDataBillEntry) {
            SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "dataapprovestatus",
                "#FD6C6A");
            SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "errormsg",
                "#FD6C6A");
            SWCGridUtils
                .setGridStyle(clientService, "entryentity", rowIndex, "submiterror",
                    "#FD6C6A");
            String bizDataStatus = bizDataDy.getString("bizdatastatus");
            if (("2").equals(bizDataStatus)) {
                SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, "bizdatastatus",
                    "#FD6C6A");
            }
            rowIndex++;
        }
    }

    /**
     * 删除缓存中需要删除的行
     */
    @SuppressWarnings("unused")
    private void clearDeletedEntryEntities() {
        String deleteentryidsCache = this.getView().getPageCache().get("deleteentryids");
        if (!SWCStringUtils.isEmpty(deleteentryidsCache)) {
            String[] deleteIdArr = deleteentryidsCache.split(",");
            Set<Long> deleteIds = Arrays.stream(deleteIdArr).map(item -> Long.valueOf(item)).collect(Collectors.toSet());

            DynamicObjectCollection dyCol = this.getModel().getEntryEntity("entryentity");
            List<Integer> rowIndexs = new ArrayList<>();
            int index = 0;
            for (DynamicObject dy : dyCol) {
                if (deleteIds.contains(dy.getLong("id"))) {
                    rowIndexs.add(index);
                }
                index++;
            }

            if (CollectionUtils.isNotEmpty(rowIndexs)) {
                this.getModel().deleteEntryRows("entryentity",
                    rowIndexs.stream().mapToInt(Integer::valueOf).toArray());
            }
        }
    }

    private Set<String> getObjRuleNotFillInFields(Long bizDataObjRuleId) {
        // Returns the column keys of rule fields with fill mode "2"; a null or zero rule id uses
        // the default data object rule.
        Set<String> notFillInFields = new HashSet<>(16);
        SWCDataServiceHelper bdroHelper = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER;
        DynamicObject bizDataRuleObj;
        if (null != bizDataObjRuleId && 0 != bizDataObjRuleId) {
            bizDataRuleObj = bdroHelper.queryOne(bizDataObjRuleId);
        } else {
            bizDataRuleObj = BizDataHelper.queryDefaultBizDataObjRule();
        }
        DynamicObjectCollection bizDataRuleFields = bizDataRuleObj.getDynamicObjectCollection("entryentity");

        for (DynamicObject field : bizDataRuleFields) {
            if (!"2".equals(field.getString("fillmode"))) {
                continue;
            }
            String fieldKey = field.getString("bizobjruleconf.dbname");
            // The rule's adminorg field maps to the entry column entadminorg, and dotted names go
            // through getNewKey, matching the keys addBizRuleContainer creates.
            if ("adminorg".equals(fieldKey)) {
                fieldKey = "entadminorg";
            }
            if (fieldKey.contains(".")) {
                fieldKey = BizDataBillEntryHelper.getNewKey(fieldKey);
            }
            notFillInFields.add(fieldKey);
        }
        return notFillInFields;
    }

    private List<Long> getMulBizItemIds(Object param) {
        // For a saved bill the item subset comes from the bill's mulbizitem field; otherwise from
        // the "mulBizItemIds" custom parameter; a plain form parameter without that parameter
        // returns null, which initBizItemsAndBizDataRuleFields treats as no subset.
        List<Long> mulBizItemIds = new ArrayList<>(10);
        if (param instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter)param;
            Object pkIdObj = billShowParameter.getPkId();
            if (pkIdObj != null) {
                Long bizDataBillId = Long.parseLong(String.valueOf(pkIdObj));
                mulBizItemIds = getMulBizItemByBillId(bizDataBillId);
            } else if(billShowParameter.getCustomParams().containsKey("mulBizItemIds")){
                mulBizItemIds = (List<Long>)billShowParameter.getCustomParam("mulBizItemIds");
            }
        } else if (param instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)param;
            mulBizItemIds = (List<Long>)formShowParameter.getCustomParam("mulBizItemIds");
        }
        return mulBizItemIds;
    }

    private List<Long> getMulBizItemByBillId(Long bizDataBillId) {
        List<Long> mulBizItemIds = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "=", bizDataBillId);
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // Each selected item's id is read through fbasedataid, the base data reference held by
        // each entry of the multi-select collection.
        DynamicObject bizDataBill = helper.queryOne("mulbizitem", new QFilter[] {filter});
        MulBasedataDynamicObjectCollection bizItemColl =
            (MulBasedataDynamicObjectCollection)bizDataBill.get("mulbizitem");
        if (CollectionUtils.isNotEmpty(bizItemColl)) {
            mulBizItemIds = bizItemColl.stream().map(item -> item.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        }
        return mulBizItemIds;
    }

    private String replaceFileNameIllegalCharacter(String fileName) {
        // Replaces each illegal character with "-"; the name must not be null.
        for (char ch : FILE_NAME_ILELGAL_CHARACTER) {
            if (fileName.contains(String.valueOf(ch))) {
                fileName = fileName.replace(ch, REPLACE_CHARACTER);
            }
        }
        return fileName;
    }

    private Map<String, Object> getBizItemsAndBizDataRuleFields(Object param) {
        // Starts from the show parameter's custom params and adds "bizDataBillPageId" when the
        // form or its parent is the bill form; the parent check runs second, so it wins when both
        // match.
        Map<String, Object> params = new HashMap<>(16);
        if (param instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)param;
            params = formShowParameter.getCustomParams();
            if ("hpdi_bizdatabill".equals(formShowParameter.getFormId())) {
                params.put("bizDataBillPageId", formShowParameter.getPageId());
            }
            if ("hpdi_bizdatabill".equals(formShowParameter.getParentFormId())) {
                params.put("bizDataBillPageId", formShowParameter.getParentPageId());
            }
        }
        return params;
    }

    private void initBizItemsAndBizDataRuleFields(IFormView view, Map<String, Object> params,
        DynamicObject bizItemGroup, List<Long> mulBizItemIds, List<DynamicObject> bizItems,
        DynamicObjectCollection bizDataRuleFields) {
        // Three sources are tried in order, and a source is used only when it holds both items and
        // rule fields: the bill page cache, then the passed params, then the database.
        if (null != view) {
            IPageCache pageCache = BizDataBillEntryHelper.getBizDataBillPageCache(view);
            String bizItemsStr = pageCache.get("bizItems");
            String bizDataRuleFieldsStr = pageCache.get("entryBizDataObjRule");
            if (SWCStringUtils.isNotEmpty(bizItemsStr) && SWCStringUtils.isNotEmpty(bizDataRuleFieldsStr)) {
                bizItems.addAll((Collection<? extends DynamicObject>)SerializationUtils.deSerializeFromBase64(bizItemsStr));
                bizDataRuleFields.addAll(
                    (Collection<? extends DynamicObject>)SerializationUtils.deSerializeFromBase64(bizDataRuleFieldsStr));
                return;
            }
        }
        if (MapUtils.isNotEmpty(params)) {
            Object bizItemsObj = params.get("bizItems");
            Object bizDataRuleFiledObj = params.get("entryBizDataObjRule");
            if (null != bizItemsObj && null != bizDataRuleFiledObj) {
                bizItems.addAll(
                    (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(String.valueOf(bizItemsObj)));
                bizDataRuleFields.addAll((DynamicObjectCollection)SerializationUtils
                    .deSerializeFromBase64(String.valueOf(bizDataRuleFiledObj)));
                return;
            }
        }
        // From the database, rule fields come from the group's data object rule, and items are all
        // group items unless a subset is given.
        DynamicObject bizDataRuleObj = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup(bizItemGroup);
        bizDataRuleFields.addAll(bizDataRuleObj.getDynamicObjectCollection("entryentity"));
        DynamicObjectCollection bizItemColl =
            bizItemGroup.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(mulBizItemIds)) {
            // With a subset, only the listed items are kept and they follow the subset's order,
            // for example ids [30, 10] over group items 10, 20, 30 give 30 then 10.
            bizItems.addAll(bizItemColl.stream()
                .filter(item -> mulBizItemIds.contains(item.getLong("bizitem.id")))
                .sorted((item1, item2) -> {
                    int index1 = mulBizItemIds.indexOf(item1.getLong("bizitem.id"));
                    int index2 = mulBizItemIds.indexOf(item2.getLong("bizitem.id"));
                    return index1 - index2;
                }).collect(Collectors.toList()));
        } else {
            bizItems.addAll(bizItemColl);
        }
    }

    private void beforeShowBizDataDim(BeforeF7SelectEvent arg) {
        // Limits data dimensions to the bill's organisation and, when the permission service
        // returns a set, to the permitted ids; a null set adds no permission filter.
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        QFilter filter = new QFilter("org.id", "=", orgId);
        arg.addCustomQFilter(filter);
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV",
            "hpdi_bizdatabillent", "47150e89000000ac");
        if (null != bizDataDimIds) {
            QFilter bizDataDimFilter = new QFilter("id", "in", bizDataDimIds);
            arg.addCustomQFilter(bizDataDimFilter);
        }
        // The lookup shows only the sequence, number, name and description columns and allows one
        // selection.
        String showColumnKeys = "fseq,number,name,description";
        ListShowParameter listShowParameter = (ListShowParameter)arg.getFormShowParameter();
        listShowParameter.setCustomParam("showColumnKeys", showColumnKeys);
        listShowParameter.setMultiSelect(false);
    }

}
