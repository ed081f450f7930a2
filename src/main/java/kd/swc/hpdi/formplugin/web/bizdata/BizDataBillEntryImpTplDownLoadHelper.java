/*
 * Builds the Excel import template for one entry grid of a business-data bill and can pre-fill it
 * with existing data, reporting progress through the "hpdi" app cache. The constructor gathers the
 * bill view's IDataPort plugins and asks them for the ImportConfig. downloadTemplateAll writes a
 * starting progress record keyed by the bill view's page id, opens a modal progress page and
 * submits a BizDataBillEntryImpTplDownLoadTask to the common export thread pool. downloadTemplate
 * runs the export itself: it picks columns, builds a ListTemplateExporter and, for the Complete
 * import type, fetches IDs in batches of 999. Plugins turn each batch into rows, and the rows are
 * written until the 500,000-row cap is reached. It then adds the business-item constraint list,
 * flushes the workbook and records the download URL in the progress record.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryImportExtService;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.export.ListExporter;
import kd.swc.hsbp.business.export.ListTemplateExporter;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导入模板下载辅助类
 */
public class BizDataBillEntryImpTplDownLoadHelper {

    private static final Log log = LogFactory.getLog(BizDataBillEntryImpTplDownLoadHelper.class);

    /**
     * hsbp资源所在plgins
     */
    private static final String SWC_HSBP_FORMPLUGIN = "swc-hsbp-formplugin";

    /**
     * hpdi资源所在plgins
     */
    private static final String SWC_HPDI_FORMPLUGIN = "swc-hpdi-formplugin";

    /**
     * 模板下载任务进度缓存 key
     */
    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";

    /**
     * 导出EXCEL模板的头部行数
     */
    private static final Integer FIXHEADHEIGHT = 3;

    /**
     * 导入最大行数
     */
    private static final int IMPORT_MAX_ROWS = 500000;

    /**
     * Bill form that drives the export: its plugins supply the IDataPort services, its custom
     * parameters choose hidden and required columns, and its page id keys both the progress cache
     * entry and the progress page.
     */
    private IFormView bizDataBillView;

    /**
     * May be null; openImpTplDownloadPage then shows the progress page on the bill view instead.
     * The data-fetching path reads "datatype" and "includechild" from this view's model.
     */
    private IFormView importStartView;

    /**
     * Key of the entry entity whose columns, properties and EntityType are exported.
     */
    private String entryKey;

    /**
     * Plugins of the bill view that implement IDataPort, collected once in the constructor. Every
     * event below is dispatched to them in the order the plugin proxy lists them.
     */
    private List<IDataPort> dataPortService;

    /**
     * 导入配置
     */
    private ImportConfig importConfig;

    /**
     * 待导入的数据ID
     */
    private List<Long> batchDataIds = new ArrayList<>(10);

    /**
     * Starts empty and is exposed to callers only through getPersonNumbers and setPersonNumbers.
     */
    private Set<String> personNumbers = new HashSet<>(16);

    /**
     * 取数方式
     */
    private String dataType;

    /**
     * 导出模板表头键值对写入行
     */
    private SXSSFRow headKeyRow;

    // 不让 new
    private BizDataBillEntryImpTplDownLoadHelper() {
    }

    /**
     * Fields must be assigned before the two calls below, because invokeGetImportConfig iterates
     * dataPortService and setEntryHeadHeight reads bizDataBillView and entryKey.
     */
    public BizDataBillEntryImpTplDownLoadHelper(IFormView bizDataBillView, String entryKey, IFormView importStartView, String dataType) {
        this.bizDataBillView = bizDataBillView;
        this.importStartView = importStartView;
        this.entryKey = entryKey;
        this.dataType = dataType;
        // Must run before invokeGetImportConfig, which loops over this list. If the bill view has
        // no IDataPort plugin, the list is empty, a message is shown and construction still
        // finishes.
        dataPortService = this.getDataPortService();
        //调用扩展插件前，设置默认的导入配置
        importConfig = this.invokeGetImportConfig();
    }

    /**
     * 模板批量下载数据后写入excel
     */
    public void downloadTemplateAll() {
        // Writes the placeholder progress record first. setImpTplDownloadPercent silently returns
        // when no record exists under the page id, so the record has to be there before the export
        // runs.
        setImpTplDownloadBegin();
        openImpTplDownloadPage();
        // The task receives the RequestContext captured on the calling thread together with this
        // helper. submit returns at once, so this method ends before any Excel work is done.
        BizDataBillEntryImpTplDownLoadTask downLodadTask = new BizDataBillEntryImpTplDownLoadTask(RequestContext.get(), this);
        SWCThreadPoolFactory.getCommonExportThreadpool().submit(downLodadTask);
    }

    /**
     * 打开导入模板下载进度页面
     */
    public void openImpTplDownloadPage() {
        // The modal page gets the bill view's page id as "taskId", the same id formatted into
        // KEY_TASK_PROGRESS. It also gets the data type so it can read the matching progress
        // entry.
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setFormId("hpdi_bizbillimptpldownloading");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCustomParam("taskId", bizDataBillView.getPageId());
        importShowParameter.setCustomParam("dataType", dataType);
        // Prefers the import start dialog as the parent when one was given.
        if (importStartView != null) {
            importStartView.showForm(importShowParameter);
        } else {
            bizDataBillView.showForm(importShowParameter);
        }
    }

    /**
     * 获取实现了IDataPort接口的插件实例集合。业务中，通过插件绑定操作列表完成定制
     *
     * @return 返回IDataPort集合
     */
    private List<IDataPort> getDataPortService() {
        // Casts the service to FormViewPluginProxy so every plugin registered on the bill form can
        // be scanned for the IDataPort interface.
        FormViewPluginProxy service = (FormViewPluginProxy) bizDataBillView.getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugIns = service.getPlugIns();
        List<IDataPort> dataPortPlugins = Lists.newArrayListWithExpectedSize(plugIns.size());
        for (IFormPlugin plugIn : plugIns) {
            if (plugIn instanceof IDataPort) {
                dataPortPlugins.add((IDataPort) plugIn);
            }
        }

        // With no matching plugin the user only gets a message. The empty list is still returned,
        // so later events reach no one and the event objects keep their defaults.
        if (dataPortPlugins.size() <= 0) {
            String msg = ResManager.loadKDString("请绑定至少一个导入服务插件。", "DynamicEntryImportStartEdit_7", SWC_HSBP_FORMPLUGIN);
            bizDataBillView.showMessage(msg);
        }
        return dataPortPlugins;
    }

    /**
     * Runs after all data rows and constraints are written and before flush, so plugins can still
     * change the workbook that will be saved.
     */
    private void invokeBeforeDownLoadTemplate(SXSSFWorkbook wb) {
        DownLoadTemplateEvent event = new DownLoadTemplateEvent(this, wb);
        for (IDataPort plugin : dataPortService) {
            plugin.beforeDownLoadTemplate(event);
        }
    }

    /**
     * Unlike the before-event, this event carries no workbook, because the file has already been
     * flushed by then.
     */
    private void invokeAfterDownLoadTemplate() {
        DownLoadTemplateEvent event = new DownLoadTemplateEvent(this);
        for (IDataPort plugin : dataPortService) {
            plugin.afterDownLoadTemplate(event);
        }
    }

    /**
     * 触发客户获取importConfig事件
     *
     * @return 导入配置缓存对象，若接口使用者未设置，则返回默认设置的ImportConfig
     */
    private ImportConfig invokeGetImportConfig() {
        // 准备事件参数.
        OnGetImportConfigEvent event = new OnGetImportConfigEvent(this);
        // A fresh default config is put on the event. A plugin may change it or replace it, and
        // whichever config the event holds after the loop is the one kept.
        ImportConfig config = new ImportConfig();
        event.setImportConfig(config);

        // 触发客户事件
        for (IDataPort dataPort : dataPortService) {
            dataPort.onGetImportConfig(event);
        }
        // 设置默认属性.
        ImportConfig importConfig = event.getImportConfig();
        // Fills in the header height only when no plugin has set one.
        setEntryHeadHeight(importConfig);
        return importConfig;
    }

    /**
     * 根据分录头部层级设置单表头行数等信息
     *
     * @param importConfig 导入配置
     */
    private void setEntryHeadHeight(ImportConfig importConfig) {
        // A positive height from a plugin is kept. Zero or a negative value falls through and is
        // computed from the entry's column layout.
        if (importConfig.getHeadHeight() > 0) {
            return;
        }
        // Reads the entry's column containers from the bill view and derives how many header rows
        // their grouping levels need.
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(bizDataBillView, this.entryKey);
        int height = SWCExportEntryHelper.calcSheetHeadHeight(wrapper.getContainers());
        importConfig.setHeadHeight(height);
    }

    /**
     * 执行导入模板下载
     */
    public void downloadTemplate() {
        // Does all of the writing, including the 95% and 100% progress updates, before plugins are
        // told the template was downloaded.
        startExport(bizDataBillView);
        // 触发下载模板后事件
        invokeAfterDownLoadTemplate();

    }

    /**
     * 根据上下文信息，获取待导出的列信息，并完成导出
     *
     * @param entryView 分录对应的IFormView
     */
    private void startExport(IFormView entryView) {
        // Custom parameters on the bill's show parameter decide currency, bill type, match rule
        // and the not-fill-in fields below.
        FormShowParameter showParameter = bizDataBillView.getFormShowParameter();

        // 1. 获取业务定制分录信息
        EntryColumnWrapper wrapper = invokeLoadCustomDataSource();

        // 2. 获取需忽略的字段
        Set<String> ignoreSet = SWCExportEntryHelper.getIgnoreColumnByFeatures(entryView.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties(), true);
        // Adds the bill-type specific keys on top of the keys that the entry properties' features
        // mark as ignorable.
        this.addIgnoreSet(ignoreSet);

        //2.1 设置不填项
        addNotFillInFields(ignoreSet);

        //2.2 设置币别 不是业务项单值方式
        String currencyFillType = (String) showParameter.getCustomParam("currencyFillType");
        // Fill type "2" drops both the currency column and its generated "_name" companion.
        if ("2".equals(currencyFillType)) {
            ignoreSet.add("currency");
            ignoreSet.add("currency_name");
        }

        // 3. 实体列转化模板列
        List<EntryColumnContainer> containersOrg = wrapper.getContainers();
        // Builds the template column list, giving each basedata column a "_name" companion.
        // Ignored keys are removed only after this expansion, so a "_name" column can be hidden on
        // its own.
        List<EntryColumnContainer> containers = new ArrayList<>(10);
        addEntryColumnContainer(containersOrg, containers);
        SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
        // exportEntryTemplate writes one cell per key of this map, in the map's iteration order,
        // so the captions must come from the same filtered containers as the header.
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        // Entity type of the entry. Its properties carry the mustInput flags and the combo items
        // used later.
        EntityType entityType = (EntityType) entryView.getModel().getDataEntityType().getAllEntities().get(entryKey);

        // 4. 填充模板静态数据
        beforeListTemplateExporter(entityType);
        // beforeListTemplateExporter runs first, so the required flags it sets are already on
        // entityType when the exporter receives it. The key header row is then read from sheet 0
        // at row index 2.
        ListTemplateExporter exporter = new ListTemplateExporter(containers, entityType, this.importConfig);

        //获取key表头行
        headKeyRow = exporter.getWb().getSheetAt(0).getRow(2);

        // 5. 填充模板动态数据
        int index = SWCExportEntryHelper.calcSheetHeadHeight(containers) + FIXHEADHEIGHT;
        // Only the Complete import type writes data rows; any other type yields a header-only
        // template. Data starts after the header levels plus FIXHEADHEIGHT rows, so 2 header
        // levels give a first data row index of 5.
        if (importConfig.getImportType() == ImportConfig.ImportType.Complete) {
            // 查询待导出的数据ID集合
            List<Long> allDataIds = this.getAllDataIds(entryView);

            //添加进度信息
            BizDataBillEntryImpConfig confCache = new BizDataBillEntryImpConfig(null);

            // The total is inflated so that processing every ID reaches about 90% and later steps
            // fill the rest. For 900 IDs: 1 + 900*100/90 = 1 + 1000 = 1001.
            confCache.setTotalRows(1 + allDataIds.size() * 100 / 90);
            // Starts equal to the total and is replaced after each batch by the number of rows
            // actually written.
            confCache.setResolveRows(confCache.getTotalRows());
            confCache.setStartTime(new Date());

            // Same cache and key format as setImpTplDownloadBegin. The record written here
            // overwrites the placeholder that has a total of 1,000,000.
            ISWCAppCache appCache = SWCAppCache.get("hpdi");
            String taskId = this.bizDataBillView.getPageId();

            // 分批查询待导出的分录数据
            List<List<Long>> batchDataIdsSplit = Lists.partition(allDataIds, 999);
            // Counts IDs handed to plugins, not rows written, because one ID may produce zero or
            // several rows.
            int dealSize = 0;
            // Set when a batch hits the row cap, so the loop stops only after that batch's
            // progress has been saved.
            boolean isBreak = false;
            // 2500 IDs give batches of 999, 999 and 502. Each batch is stored in the batchDataIds
            // field before plugins are called, and plugins can read it through getBatchDataIds
            // while building rows.
            for (List<Long> batchDataIds : batchDataIdsSplit) {
                this.batchDataIds = batchDataIds;
                dealSize += batchDataIds.size();

                // 当前批次的分录数据写入Excel
                DynamicObjectCollection rows = invokeBeforeWriteTemplate();
                // A null or empty result writes nothing but still advances the progress figures
                // below.
                if (rows != null && rows.size() >= 1) {
                    // 判断生成的导入excel行数是否超过50W行
                    if (importConfig.getRowCount() + rows.size() > IMPORT_MAX_ROWS) {
                        // With 499,900 rows already written and a batch of 200, the sum 500,100 is
                        // over the cap. Only the first 500,000 − 499,900 = 100 rows of the batch
                        // are kept.
                        isBreak = true;
                        DynamicObjectCollection rows2 = new DynamicObjectCollection();
                        for (int i = 0; i < IMPORT_MAX_ROWS - importConfig.getRowCount(); i++) {
                            rows2.add(rows.get(i));
                        }
                        rows = rows2;
                        confCache.setMessage(ResManager.loadKDString("导入模板下载完成（仅下载前50万）", "BizDataBillEntryImpTplDownloadingPlugin_4", SWC_HPDI_FORMPLUGIN));
                    }
                    // The written-row count lives on importConfig and adds up across batches,
                    // which is what the cap check above compares against.
                    importConfig.setRowCount(importConfig.getRowCount() + rows.size());
                    // 写入数据，并获得下一次写入位置的行索引index
                    index = exportEntryTemplate(entryView, rows, exporter, captions, index, entryKey);
                }

                // waitDealRows is the inflated total minus IDs processed. The whole record is
                // re-serialized to Base64 and overwrites the cache entry after every batch.
                confCache.setDealRows(dealSize);
                confCache.setResolveRows(importConfig.getRowCount());//已解析行数等于已生成行数
                confCache.setWaitDealRows(confCache.getTotalRows() - confCache.getDealRows());
                appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId), SerializationUtils.serializeToBase64(confCache));
                // Leaves the loop after the truncated batch, so IDs in later batches are never
                // passed to plugins.
                if (isBreak) {
                    break;
                }
            }
        }
        // Adds the business-item value list after all data rows are written and before plugins
        // receive the workbook.
        afterListTemplateExporter(entryView, exporter);
        // dealRows becomes total*95/100 in integer arithmetic: a total of 1001 gives 950.
        setImpTplDownloadPercent(95, null);
        // 7. 触发扩展插件
        invokeBeforeDownLoadTemplate(exporter.getWb());

        // flush returns the URL of the saved file. The 100% update stores that URL in the progress
        // record and marks it finished.
        String url = exporter.flush(entryView.getModel().getDataEntityType(), importConfig.getTemplateFileName());
        setImpTplDownloadPercent(100, url);
    }

    /**
     * 在所有扩展插件之后对导入模板导出器进行处理，新增列可以在这里定制
     *
     * @param entryView 分录对应的IFormView
     * @param exporter  导出器
     */
    private void afterListTemplateExporter(IFormView entryView, ListTemplateExporter exporter) {
        // 约束信息
        Map<String, String[] > constraintMap = new LinkedHashMap<>(16);
        // The business-item group chosen on the bill decides which items appear in the template's
        // constraint list.
        Long bizitemgroupId = entryView.getModel().getDataEntity().getLong("bizitemgroup.id");

        // 获取业务项分组信息
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizitemgroupId);
        DynamicObject[] itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        // 已启用的、已审核的业务项 + 数据权限
        if (itemGroupList == null || itemGroupList.length < 1) {
            // Without a group the exporter still receives an empty constraint map, and the method
            // returns before any item is queried.
            exporter.addConstraintInfo(constraintMap);
            return;
        }

        List<Long> bizItemIds = new ArrayList<>(10);
        DynamicObjectCollection itemDyCol = itemGroupList[0].getDynamicObjectCollection("entryentity");
        // Keeps only items whose status is "C" and whose enable flag is "1". Any other combination
        // is skipped.
        for (DynamicObject item : itemDyCol) {
            if (!"C".equals(item.getString("bizitem.status"))||!"1".equals(item.getString("bizitem.enable"))){
                continue;
            }
            bizItemIds.add(item.getLong("bizitem.id"));
        }

        // Filters the kept item IDs by the base-data use-org rule and turns them into names, which
        // become the allowed values of the "bizitem" column.
        Set<String> itemNames = this.getBizItemNamesHasPerm(bizItemIds);

        //业务项添加约束
        constraintMap.put("bizitem",itemNames.toArray(new String[0]));
        exporter.addConstraintInfo(constraintMap);
    }

    /**
     * 按单据类型添加需忽略的字段
     *
     * @param ignoreSet 需忽略的字段Set
     */
    private void addIgnoreSet(Set<String> ignoreSet) {
        // "1" and "2" each hide their own set of columns. Any other value, including null, only
        // hides the two keys added at the end.
        String billType = (String)bizDataBillView.getFormShowParameter().getCustomParam("billType");
        if ("1".equals(billType)){
            ignoreSet.add("relationdata");
            ignoreSet.add("updateexpirydate");
            ignoreSet.add("updateddesc");
            ignoreSet.add("dataapprovestatus");
            ignoreSet.add("approvedesc");
            ignoreSet.add("bizdatastatus");
            ignoreSet.add("errormsg");
            ignoreSet.add("submiterror");
            ignoreSet.add("bizdatacode");
            ignoreSet.add("originalbizdatacode");
            ignoreSet.add("bizitem");

            // Under bill type "1", match rule "1" also hides the dimension column and its "_name"
            // companion.
            String matchRule = (String)bizDataBillView.getFormShowParameter().getCustomParam("matchrule");
            if ("1".equals(matchRule)){
                ignoreSet.add("bizdatadim");
                ignoreSet.add("bizdatadim_name");
            }

            // For non-cycle bills the expiry date column is hidden.
            boolean isCycle = (Boolean) bizDataBillView.getFormShowParameter().getCustomParam("isCycle");
            if (!isCycle){
                ignoreSet.add("expirydate");
            }
        } else if ("2".equals(billType)){
            // Bill type "2" hides the value, currency, frequency and date columns as well as the
            // status, error and dimension columns.
            ignoreSet.add("value");
            ignoreSet.add("relationdata");
            ignoreSet.add("currency");
            ignoreSet.add("calfrequency");//周期类型
            ignoreSet.add("effectivedate");
            ignoreSet.add("expirydate");
            ignoreSet.add("remark");

            ignoreSet.add("dataapprovestatus");
            ignoreSet.add("approvedesc");
            ignoreSet.add("bizdatastatus");
            ignoreSet.add("errormsg");
            ignoreSet.add("submiterror");
            ignoreSet.add("bizdatacode");

            ignoreSet.add("bizitem");

            ignoreSet.add("bizdatadim");
            ignoreSet.add("bizdatadim_name");
        }

        // Added for every bill type.
        ignoreSet.add("sumcol");//忽略累计字段
        ignoreSet.add("enttranssalarystatus");
    }

    /**
     * 获取待导出的数据ID集合
     *
     * @param entryView 服务实体表单的IFormView
     * @return 待导出的数据ID集合
     */
    private List<Long> getAllDataIds(IFormView entryView) {
        // Data type "1" exports one entry per employment record (hrpi_empposorgrel ID). Otherwise
        // the IDs are the rows already in the bill's entry grid.
        if ("1".equals(this.getDataType())) {
            return this.queryEmpposorgrel(entryView);
        }
        return getAllBizDataEntIds(entryView);
    }

    /**
     * 获取服务实体主表ID集合
     *
     * @param entryView 服务实体表单的IFormView
     * @return 服务实体主表ID集合
     */
    private List<Long> getAllBizDataEntIds(IFormView entryView) {
       // Delegates to BizDataBillEntryGridHelper.getRowIdCore for the grid's row IDs.
       return BizDataBillEntryGridHelper.getRowIdCore(entryView);
    }

    /**
     * 获取待下载的行政组织ID集合
     *
     * @param entryView 服务实体表单的IFormView
     * @return 待下载的行政组织ID集合
     */
    private List<Long> getAllAdminOrgIds(IFormView entryView) {
        // Starts with the bill's selected org. When "includechild" is set, the list is replaced by
        // the org and its sub-orgs from getSubAdminOrgs, and a null or empty result yields an
        // empty list.
        DynamicObject billDy = entryView.getModel().getDataEntity();
        Long adminOrgId = billDy.getLong("adminorg.id");
        boolean includeChild = importStartView.getModel().getDataEntity().getBoolean("includechild");

        // 包含下级
        List<Long> adminOrgIds = new ArrayList<>(1);
        adminOrgIds.add(adminOrgId);
        if (includeChild) {
            adminOrgIds = this.getSubAdminOrgs(adminOrgId);

            if (adminOrgIds == null || adminOrgIds.isEmpty()) {
                return new ArrayList<>();
            }
        }
        return adminOrgIds;
    }

    /**
     * 获取待导出的任职经历ID集合
     *
     * @param entryView 服务实体表单的IFormView
     * @return 待导出的任职经历ID集合
     */
    private List<Long> queryEmpposorgrel(IFormView entryView) {
        // 提取用户选择的条件
        QFilter commFilter = this.getCommFilter(entryView);
        // "mainempdata" restricts the query to primary employment records by adding isprimary = 1
        // to the common filter.
        DynamicObject importStartDy = this.getImportStartView().getModel().getDataEntity();
        String dataType = importStartDy.getString("datatype");
        if ("mainempdata".equals(dataType)) {
            commFilter.and("isprimary", "=", "1");
        }
        // The bill's data entity and the current filter go into args. An extension registered at
        // the downTemplate point may change the filter in addFilterBeforeGetEmp.
        BizDataBillEntryImportArgs args = new BizDataBillEntryImportArgs();
        args.setBizDataBill(this.getBizDataBillView().getModel().getDataEntity());
        HRPluginProxy<IBizDataBillEntryImportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new BizDataBillEntryImportExtService(), IBizDataBillEntryImportExtPlugin.class,
                "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin#downTemplate", null);
        args.setEmpFilter(commFilter);
        // callReplaceIfPresent runs the lambda only when an extension is registered. The lambda's
        // null return is ignored, and the filter is read back from args in either case.
        hrPluginProxy.callReplaceIfPresent(extPlugin -> {
            extPlugin.addFilterBeforeGetEmp(args);
            return null;
        });
        commFilter = args.getEmpFilter();
        String selectFields = "id";
        // Only IDs are selected. The order groups records by person number, puts the primary
        // record first, then the latest end, start and number, and the ID list keeps this order
        // for batching.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        QFilter[] qfilters = new QFilter[]{commFilter};
        String orderBy = "person.number, isprimary desc, enddate desc, startdate desc, number desc";
        DynamicObject[] dys = serviceHelper.query(selectFields, qfilters, orderBy);
        List<Long> dyIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return dyIds;
    }

    /**
     * 获取公共过滤条件
     *
     * @param entryView 服务实体表单的IFormView
     * @return 公共过滤条件
     */
    private QFilter getCommFilter(IFormView entryView) {
        // Combines the org-scope filter, the employment-record data rule for non-super users and
        // the calculation-period overlap into one filter on hrpi_empposorgrel.
        DynamicObject billDy = this.getBizDataBillView().getModel().getDataEntity();

        // May be null, which only happens when a super user picks the root org with "includechild"
        // set; no org condition is then added.
        QFilter adminOrgPremFilter = this.getAdminOrgPremFilter(entryView);

        // 超级管理员
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        //员工所在组织权限过滤
        QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "0NXW1VOPH+QV", "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");

        // 期间开始、截止的过滤条件
        QFilter qjEndFilter = this.getQJEndFilter(billDy);
        // Each period filter is null when its bill date is empty, and a null filter adds no
        // condition.
        QFilter qjStartFilter = this.getQJStartFilter(billDy);

        // 定义普通过滤条件
        QFilter commFilter = new QFilter("iscurrentversion", "=", "1");
        // Only current-version records with data status "1" and a non-null person number are
        // candidates.
        commFilter.and("datastatus", "=", "1");
        commFilter.and(QFilter.isNotNull("person.number"));
        if (adminOrgPremFilter != null) {
            commFilter.and(adminOrgPremFilter);
        }
        // Super users skip the employment-record data rule; a null rule also adds nothing.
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
     * 取任职信息下载-人员范围:提取开始
     *
     * @param billDy 发放服务实体界面的传递的参数
     * @return 提取开始的过滤器
     */
    private QFilter getQJStartFilter(DynamicObject billDy) {
        QFilter qjStartFilter = null;
        // Keeps records whose end date is on or after the first day of the bill's period,
        // truncated to the start of that day.
        Date qjStartdate = billDy.getDate("calperiod.startdate");
        if (qjStartdate != null) {
            // 截取开始时间到天
            qjStartdate = SWCDateTimeUtils.getDayDate(qjStartdate);
            qjStartFilter = new QFilter("enddate", ">=", qjStartdate);
        }
        return qjStartFilter;
    }

    /**
     * 取任职信息下载-人员范围:提取截止
     *
     * @param billDy 发放服务实体界面的传递的参数
     * @return 提取截止的过滤器
     */
    private QFilter getQJEndFilter(DynamicObject billDy) {
        // Truncates the period end to its day and adds one day, then keeps records that start
        // before that moment. A period ending on the 31st keeps records starting at any time on
        // the 31st.
        QFilter qjEndFilter = null;
        Date qjEnddate = billDy.getDate("calperiod.enddate");
        if (qjEnddate != null) {
            // 截取结束时间到天,并加一天
            qjEnddate = SWCDateTimeUtils.getDayDate(qjEnddate);
            qjEnddate = SWCDateTimeUtils.addDay(qjEnddate, 1L);
            qjEndFilter = new QFilter("startdate", "<", qjEnddate);
        }
        return qjEndFilter;
    }

    /**
     * 获取行政组织过滤器
     *
     * @param entryView 雇佣关系人员所在组织服务实体分录界面表单
     * @return 行政组织过滤器
     */
    private QFilter getAdminOrgPremFilter(IFormView entryView) {
        // Chooses whether org matching uses the versioned field "adminorgvid" or the plain
        // "adminorg" field, and the same choice governs whether historical structure rows are
        // searched.
        boolean includeHis = BizDataBillEntryHelper.checkEntryPermByAdminorgvid();
        String adminOrgKey = includeHis ? "adminorgvid" : "adminorg";

        //超级用户 无权限过滤
        if (SWCPermissionServiceHelper.isSuperUser()) {
            // Super users get the scope from the selection alone, with no permission intersection.
            return this.getSuperUserAdminOrgFilter(entryView, includeHis, adminOrgKey);
        }

        // 普通用户 有权限过滤
        String permEntity = "hpdi_bizdatabillent";
        String permItemId = "47156aff000000ac";
        // A null permission set is handled the same way as a super user.
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0NXW1VOPH+QV",
                permEntity, permItemId, "empposorgrel.".concat(adminOrgKey));
        if (null == adminOrgIds) {
            return this.getSuperUserAdminOrgFilter(entryView, includeHis, adminOrgKey);
        }
        //  根据选择的组织加下级获取对应的行结构ID
        Set<Long> allAdminOrgIds = this.getAllAdminOrgIds(entryView, adminOrgIds, includeHis);
        // Restricts records to the computed org ID set.
        QFilter adminOrgPremFilter = new QFilter(adminOrgKey, "in", allAdminOrgIds);
        return adminOrgPremFilter;
    }

    /**
     * 获取超级用户的行政组织过滤条件
     *
     * @param entryView      雇佣关系人员所在组织服务实体分录界面表单
     * @param includeHis     是否包含历史版本
     * @param adminOrgKey 行政组织字段的key
     * @return 行政组织 ID的过滤条件
     */
    private QFilter getSuperUserAdminOrgFilter(IFormView entryView, boolean includeHis, String adminOrgKey) {
        //不包含下级时只过滤所选行政组织
        boolean includeChild = importStartView.getModel().getDataEntity().getBoolean("includechild");
        // Without "includechild" only records of the selected org match.
        DynamicObject billDy = entryView.getModel().getDataEntity();
        Long adminOrgId = billDy.getLong("adminorg.id");
        if (!includeChild) {
            QFilter adminOrgFilter = new QFilter(adminOrgKey, "=", adminOrgId);
            return adminOrgFilter;
        }
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // Selecting the root org together with its children returns null, so no org condition is
        // applied at all.
        if (rootOrgId == adminOrgId) {
            return null;
        }
        // 根据选择的组织往下获取对应的行政组织ID
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        // Finds orgs below the selected one by looking for its structure number inside each
        // structure row's long number. Data statuses "0", "1" and "2" count, and only the default
        // first structure project is searched.
        DynamicObject adminOrg = helper.queryOne("id, structnumber", adminOrgId);
        QFilter structFilter = new QFilter("structlongnumber", "like", "%" + adminOrg.getString("structnumber") + "%");
        structFilter.and("datastatus", "in", new String[]{"0", "1", "2"});
        structFilter.and("structproject", "=", new DefaultStructProjectProcessor().getDefaultFirstStructProjectId());
        // When history is excluded, only current structure versions are matched.
        if (!includeHis) {
            structFilter.and("iscurrentversion", "=", "1");
        }
        SWCDataServiceHelper structHelper = new SWCDataServiceHelper(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity());
        DynamicObject[] adminOrgArr = structHelper.query("orgteamhisid", new QFilter[]{structFilter});
        // orgteamhisid values from the structure rows become the "in" list for the chosen org
        // field.
        List<Long> adminOrgIds = Arrays.stream(adminOrgArr).map(dy -> dy.getLong("orgteamhisid")).collect(Collectors.toList());
        QFilter adminOrgFilter = new QFilter(adminOrgKey, "in", adminOrgIds);
        return adminOrgFilter;
    }

    /**
     * 获取行政组织所有的层级ID：基于有权限的组织
     *
     * @param entryView      雇佣关系人员所在组织服务实体分录界面表单
     * @param permAdminOrgIds 有权限的行政组织ID
     * @param includeHis     是否包含历史版本
     * @return 所有的行政组织ID的层级集合
     */
    private Set<Long> getAllAdminOrgIds(IFormView entryView, Set<Long> permAdminOrgIds, boolean includeHis) {
        // The selected org is always in the result and is also added to the caller's permission
        // set. With "includechild", the result gains every permitted org whose structure long
        // number contains the selected org's structure number.
        Set<Long> allAdminOrgIdSet = new HashSet<>(16);
        DynamicObject billDy = entryView.getModel().getDataEntity();
        Long adminOrgId = billDy.getLong("adminorg.id");
        if (null == permAdminOrgIds) {
            permAdminOrgIds = new HashSet<>(16);
        }
        // 加入所选组织ID
        permAdminOrgIds.add(adminOrgId);
        allAdminOrgIdSet.add(adminOrgId);
        // 根据选择的组织加下级获取对应的行结构ID
        boolean includeChild = importStartView.getModel().getDataEntity().getBoolean("includechild");
        if (includeChild) {
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("haos_adminorghr");
            DynamicObject adminOrg = orgHelper.queryOne("id, structnumber", adminOrgId);
            SWCDataServiceHelper helper = new SWCDataServiceHelper(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity());
            // Starts from the permitted orgs only, so orgs below the selection that are outside
            // the user's permission stay excluded.
            QFilter filter = new QFilter("orgteamhisid", "in", permAdminOrgIds);
            filter.and("datastatus", "in", new String[]{"0", "1", "2"});
            filter.and("structproject", "=", new DefaultStructProjectProcessor().getDefaultFirstStructProjectId());
            if (!includeHis) {
                filter.and("iscurrentversion", "=", "1");
            }
            filter.and("structlongnumber", "like", "%" + adminOrg.getString("structnumber") + "%");
            DynamicObject[] adminOrgArr = helper.query("orgteamhisid, structnumber, structlongnumber", new QFilter[]{filter});
            allAdminOrgIdSet.addAll(Arrays.stream(adminOrgArr).map(dy -> dy.getLong("orgteamhisid")).collect(Collectors.toList()));
        }
        return allAdminOrgIdSet;
    }

    /**
     * 获取该组织以及下级所有组织的ID
     *
     * @param adminOrgId 行政组织ID
     * @return 组织ID集合
     */
    private List<Long> getSubAdminOrgs(Long adminOrgId) {
        // Returns null for a null ID and also when AdminOrgHelper gives no list. Each "orgId"
        // entry is converted through its string form to a Long.
        List<Long> adminOrgIds = null;
        if (adminOrgId == null) {
            return adminOrgIds;
        }
        List<Map<String, Object>> batchGetAllSubOrgList = AdminOrgHelper.getAllSubAdminOrg(adminOrgId);
        if (batchGetAllSubOrgList != null) {
            adminOrgIds = batchGetAllSubOrgList.stream().map(batchGetAllSubOrgMap -> Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId")))).collect(Collectors.toList());
        }
        return adminOrgIds;
    }

    /**
     * 初始化任务进度
     *
     * @return 任务ID
     */
    private String setImpTplDownloadBegin() {
        // Placeholder figures of 1,000,000 total and waiting, with nothing dealt, failed or
        // finished. startExport overwrites them with the real total once the IDs are known.
        BizDataBillEntryImpConfig confCache = new BizDataBillEntryImpConfig(null);

        confCache.setTotalRows(1000000);
        confCache.setResolveRows(0);
        confCache.setWaitDealRows(1000000);
        confCache.setDealRows(0);
        confCache.setFailRows(0);

        confCache.setStartTime(new Date());
        confCache.setDealEnd(false);

        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String taskId = this.bizDataBillView.getPageId();
        // Stored as a Base64-serialized object under "ImpTplDownload_Task_" followed by the page
        // id.
        appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId), SerializationUtils.serializeToBase64(confCache));

        return taskId;
    }

    /**
     * 设置进度
     *
     * @param percent 进度百分比
     * @param url     下载地址
     */
    private void setImpTplDownloadPercent(int percent, String url) {
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String taskId = this.bizDataBillView.getPageId();
        // Reads the current record back so only dealRows and the end fields change. If the record
        // is gone, the update is skipped.
        String cfgJson = (String) appCache.get(MessageFormat.format(KEY_TASK_PROGRESS, taskId), String.class);
        if (cfgJson == null) {
            return;
        }
        BizDataBillEntryImpConfig cfg = (BizDataBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
        // Progress is a share of the stored total. Any percent of 100 or more also stamps the end
        // time, stores the URL and marks the record finished.
        cfg.setDealRows(cfg.getTotalRows() * percent / 100);
        if (percent >= 100) {
            cfg.setDealEnd(true);
            cfg.setErrorLogFileUrl(url);
            cfg.setEndTime(new Date());
        }
        appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId), SerializationUtils.serializeToBase64(cfg));
    }

    /**
     * 触发定制列数据源的事件
     *
     * @return 返回当前模板的分录定制列数据
     */
    private EntryColumnWrapper invokeLoadCustomDataSource() {
        // Plugins fill the event with the entry's column wrapper. If none does, whatever the event
        // holds by default is returned.
        LoadCustomEntryMetasEvent event = new LoadCustomEntryMetasEvent(this);
        for (IDataPort dataPort : dataPortService) {
            dataPort.loadCustomEntryMetas(event);
        }
        return event.getEntryColumnWrapper();
    }

    /**
     * 触发写入模板前事件
     *
     * @return 需要写入到模板的数据集合
     */
    private DynamicObjectCollection invokeBeforeWriteTemplate() {
        // Called once per batch while batchDataIds holds that batch. Plugins place the rows to
        // write on the event.
        BeforeWriteTemplateEvent event = new BeforeWriteTemplateEvent(this);
        for (IDataPort dataPort : dataPortService) {
            dataPort.beforeWriteTemplate(event);
        }
        return event.getDynamicObjectCollection();
    }

    /**
     * 做设置不填项的处理也隐藏
     *
     * @param ignoreSet 需忽略的字段Set
     */
    private void addNotFillInFields(Set<String> ignoreSet) {
        // The parameter is a Base64-serialized Set of field keys. A null parameter or an empty set
        // hides nothing extra.
        String notFillInFieldStr = (String) bizDataBillView.getFormShowParameter().getCustomParam("notFillInFieldSet");
        if (notFillInFieldStr == null) {
            return;
        }
        Set<String> notFillInFields = (Set<String>) SerializationUtils.deSerializeFromBase64(notFillInFieldStr);
        if (CollectionUtils.isNotEmpty(notFillInFields)) {
            ignoreSet.addAll(notFillInFields);
            // A hidden basedata field also hides its generated "_name" column, which is matched
            // against the keys from getEntryBasedataPropKeys.
            Set<String> bdPropKeySet = this.getEntryBasedataPropKeys();
            for (String notFillInField : notFillInFields) {
                if (bdPropKeySet.contains(notFillInField)) {
                    ignoreSet.add(notFillInField + "_name");
                }
            }
        }
    }

    /**
     * 获取基础资料字段集合
     *
     * @return 基础资料字段集合
     */
    private Set<String> getEntryBasedataPropKeys() {
        // The parameter is a Base64-serialized map whose values describe properties by "type" and
        // "pkey".
        String entryEntityPropMapStr = (String) bizDataBillView.getFormShowParameter().getCustomParam("entryEntityPropMap");
        Map<String, Map<String, Object>> entryEntityPropMap = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(entryEntityPropMapStr);
        Set<String> excludeBDPropKeySet = new HashSet<>(16);
        excludeBDPropKeySet.add("person");
        Set<String> bdPropKeySet = new HashSet<>(16);
        // Collects keys of properties whose type is "BasedataProp", leaving out "person" so person
        // gets no separate "_name" column.
        for (Map<String, Object> propMap : entryEntityPropMap.values()) {
            String type = String.valueOf(propMap.get("type"));
            if (("BasedataProp").equals(type) && !excludeBDPropKeySet.contains(propMap.get("pkey"))) {
                bdPropKeySet.add(String.valueOf(propMap.get("pkey")));
            }
        }
        return bdPropKeySet;
    }

    /**
     * 获取有权限的已审核的业务项名字
     *
     * @param bizItemIds 已审核的业务项ID集合
     * @return 具有查看权限的已审核的业务项名字集合
     */
    private Set<String> getBizItemNamesHasPerm(List<Long> bizItemIds) {
        // Only items passing the use-org base-data filter for the bill's "orgId" parameter are
        // kept. A missing parameter passes a null org.
        Set<String> bizItemNames = new HashSet<>(16);
        QFilter filter = new QFilter("id", "in", bizItemIds);
        //此处需判断非空，否则会抛空指针异常
        Object value = this.getBizDataBillView().getFormShowParameter().getCustomParam("orgId");
        Long orgId = null == value ? null : Long.parseLong(value.toString());
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
        SWCDataServiceHelper bizItemHepler = new SWCDataServiceHelper("hsbs_bizitem");
        // Names go into a set, so two items with the same name yield one allowed value.
        DynamicObject[] bizItemArr = bizItemHepler.query("id, name", new QFilter[]{filter, useOrgFilter}, "name");
        for (DynamicObject bizItem : bizItemArr) {
            bizItemNames.add(bizItem.getString("name"));
        }
        return bizItemNames;
    }

    /**
     * 实体列转化模板列
     *
     * @param containersOrg 实体列
     * @param containers    模板列
     */
    private void addEntryColumnContainer(List<EntryColumnContainer> containersOrg, List<EntryColumnContainer> containers) {
        // 获取基础资料字段集合
        Set<String> bdPropKeySet = getEntryBasedataPropKeys();

        // Localized suffixes for the code column and the name column of a basedata field.
        String number = ResManager.loadKDString(".编码", "BizDataBillEntryImportStartEdit_1", SWC_HPDI_FORMPLUGIN);
        String name = ResManager.loadKDString(".名称", "BizDataBillEntryImportStartEdit_2", SWC_HPDI_FORMPLUGIN);
        for (Iterator<EntryColumnContainer> it = containersOrg.iterator(); it.hasNext(); ) {
            EntryColumnContainer container = it.next();
            String oldName = container.getHeader().getLocaleValue();
            // The same container object from containersOrg is added and then changed in place:
            // left alignment, and for basedata fields a new header.
            containers.add(container);
            container.setTextAlign("left");
            // A basedata column "dept" with header H becomes header H plus the code suffix. A new
            // "dept_name" column with header H plus the name suffix is inserted right after it,
            // copying type, visibility and alignment.
            if (bdPropKeySet.contains(container.getKey())) {
                container.setHeader(new LocaleString(oldName + number));
                EntryColumnContainer numberContainer = new EntryColumnContainer();
                numberContainer.setKey(container.getKey() + "_name");
                numberContainer.setHeader(new LocaleString(oldName + name));
                // For the business item, the name column keeps the plain header.
                if ("bizitem".equals(container.getKey())) {
                    // 业务项只显示名称不显示编码.
                    numberContainer.setHeader(new LocaleString(oldName));
                }
                numberContainer.setType(container.getType());
                numberContainer.setVisible(container.isVisible());
                numberContainer.setTextAlign(container.getTextAlign());
                containers.add(numberContainer);
            }
        }
    }

    /**
     * 按业务需要对字段进行调整，如是否必填等
     *
     * @param entityType 实体类型
     */
    private void beforeListTemplateExporter(EntityType entityType) {
        // Bill type "2" makes the "updateexpirydate" property required by setting its mustInput
        // field through reflection on the entity type's property object.
        String billType = (String)bizDataBillView.getFormShowParameter().getCustomParam("billType");
        if ("2".equals(billType)) {
            ReflectUtils.setFieldValue("mustInput", entityType.getProperty("updateexpirydate"), Boolean.TRUE);
        }

        // Match rule "2" makes the business-data dimension required the same way.
        String matchRule = (String)bizDataBillView.getFormShowParameter().getCustomParam("matchrule");
        if ("2".equals(matchRule)) {
            ReflectUtils.setFieldValue("mustInput", entityType.getProperty("bizdatadim"), Boolean.TRUE);
        }
    }

    /**
     * 插值分录数据到对应的模板
     *
     * @param entryView     模板页面
     * @param rows          待插入的分录数据
     * @param exporter      导出器
     * @param captions      需要导出的字段数据
     * @param excelRowIndex 插入Excel时的位置索引
     * @param procentKey    分录数据组实体标识Key
     * @return 下一次写入位置的行索引
     */
    private int exportEntryTemplate(IFormView entryView, DynamicObjectCollection rows, ListExporter exporter, Map<String, KeyValue> captions, int excelRowIndex, String procentKey) {
        // Writes one Excel row per entry row, starting at excelRowIndex. The cells follow the key
        // order of captions.
        IDataModel model = entryView.getModel();
        EntityType entityType = (EntityType) entryView.getModel().getDataEntityType().getAllEntities().get(procentKey);
        // One list is reused for every row and cleared after each writeLine, so its size stays
        // equal to the number of captions.
        List<Object> rowdata = new ArrayList<>(captions.size());
        for (int i = 0; i < rows.size(); i++) {

            DynamicObject row = rows.get(i);
            for (Iterator<String> iterator = captions.keySet().iterator(); iterator.hasNext();) {

                String filedName = iterator.next();
                String disProp = "number";
                // A "_name" key reads the base field and shows its name instead of its number:
                // "dept_name" becomes field "dept" shown by "name".
                if (filedName.endsWith("_name")) {
                    disProp = "name";
                    filedName = filedName.replace("_name", "");
                }
                // The person column always shows the name, even without the suffix.
                if ("person".equals(filedName)) {
                    disProp = "name";
                }
                // A key with no property on the model leaves the cell null.
                IDataEntityProperty prop = model.getProperty(filedName);
                Object val = null;
                if (prop instanceof BooleanProp) {
                    // Booleans are written as the localized yes or no text; a null value counts as
                    // no.
                    val = Boolean.TRUE.equals(prop.getValue(row))
                            ? ResManager.loadKDString("是", "DynamicEntryImportStartEdit_4", "swc-hsbp-formplugin", new Object[0])
                            : ResManager.loadKDString("否", "DynamicEntryImportStartEdit_5", "swc-hsbp-formplugin", new Object[0]);

                } else if (prop instanceof MulBasedataProp) {
                    // Multi-basedata values are shown through the referenced basedata's display
                    // value and joined with ";", for example "A;B".
                    DynamicObjectCollection value = (DynamicObjectCollection) prop.getValue(row);
                    BasedataProp refBaseProp = (BasedataProp) ((MulBasedataProp) prop).getRefBaseProp();
                    List<String> valStrs = new ArrayList<>(value.size());
                    for (int j = 0; j < value.size(); j++) {
                        DynamicObject baseDataObj = ((DynamicObject) value.get(j)).getDynamicObject(refBaseProp);
                        String displayValue = refBaseProp.getDisplayValue(baseDataObj);
                        valStrs.add(j, displayValue);
                    }
                    val = String.join(";", valStrs);

                } else if (prop instanceof DecimalProp) {// 按字段精度处理数字
                    val = prop.getValue(row);
                    if (null != val) {
                        // Decimals are rendered with the property's scale through NumberPrecision;
                        // a null value leaves the cell empty.
                        NumberPrecision number = new NumberPrecision(((DecimalProp) prop).getScale(), (String) null, false, new BigDecimal(val.toString()));
                        val = number.toString();
                    }

                } else if (prop instanceof BasedataProp) {
                    // Basedata cells show the referenced object's "number", or its "name" for
                    // "_name" and person columns, and stay empty when nothing is referenced.
                    DynamicObject dy = (DynamicObject) prop.getValue(row);
                    if (dy != null) {
                        val = dy.get(disProp);
                    }

                } else if (prop instanceof DateProp) {
                    Date value = (Date) prop.getValue(row);
                    if (null != value) {
                        // A mask on the property replaces the default date format. The property's
                        // time zone is applied before formatting either way.
                        DateFormat dateFormat = ((DateProp) prop).getDateFormat();
                        String mask = ((DateProp) prop).getMask();
                        if (mask != null){
                            dateFormat = new SimpleDateFormat(mask);
                        }
                        dateFormat.setTimeZone(((DateProp) prop).getTimeZone(null).getTimeZone());
                        val = dateFormat.format(value);
                    }

                } else if (prop instanceof DateTimeProp) {
                    Date value = (Date) prop.getValue(row);
                    if (null != value) {
                        // Date-time values use the property's own format and time zone, with no
                        // mask override.
                        DateFormat dateFormat = ((DateTimeProp) prop).getDateFormat();
                        dateFormat.setTimeZone(((DateTimeProp) prop).getTimeZone(null).getTimeZone());
                        val = dateFormat.format(value);
                    }

                } else if ((prop instanceof ComboProp)) {
                    val = prop.getValue(row);
                    // The combo items come from the entry's EntityType. The stored value is
                    // replaced by the localized name of the first matching item, and an unmatched
                    // value is written as stored.
                    List<ValueMapItem> valueMapItems = ((ComboProp) entityType.getProperty(filedName)).getComboItems();
                    for (ValueMapItem item : valueMapItems) {
                        if (item.getValue().equals(val)) {
                            val = (item.getName().getLocaleValue());
                            break;
                        }
                    }
                } else if (prop != null) {
                    val = prop.getValue(row);
                }
                rowdata.add(val);
            }
            // The row index is post-incremented for each written line, and the returned value is
            // the next free row that the following batch will continue from.
            exporter.writeLine(rowdata, excelRowIndex++);
            rowdata.clear();
        }
        return excelRowIndex;
    }

    public IFormView getBizDataBillView() {
        return bizDataBillView;
    }

    public void setBizDataBillView(IFormView bizDataBillView) {
        this.bizDataBillView = bizDataBillView;
    }

    public IFormView getImportStartView() {
        return importStartView;
    }

    public void setImportStartView(IFormView importStartView) {
        this.importStartView = importStartView;
    }

    /**
     * startExport replaces this with each batch of at most 999 IDs while it runs.
     */
    public List<Long> getBatchDataIds() {
        return batchDataIds;
    }

    public void setBatchDataIds(List<Long> batchDataIds) {
        this.batchDataIds = batchDataIds;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Set only inside startExport after the exporter is built, so it stays null until an export
     * has started.
     */
    public SXSSFRow getHeadKeyRow() {
        return headKeyRow;
    }

    public void setHeadKeyRow(SXSSFRow headKeyRow) {
        this.headKeyRow = headKeyRow;
    }

    public Set<String> getPersonNumbers() {
        return personNumbers;
    }

    public void setPersonNumbers(Set<String> personNumbers) {
        this.personNumbers = personNumbers;
    }
}
