/*
 * Runs an import start dialog for a bill entry: the user uploads an Excel file, the file's header
 * rows are checked against the entry's template, and on confirmation a background import task is
 * created and a progress form is opened. The import plugins are the IDataPort plugins found on the
 * entry form whose page id arrives as a custom parameter. They are collected in initialize and
 * then supply the ImportConfig. Both lists are kept in fields and used by upload, which reads the
 * file, fills header and data row lists and hands them to the same plugins for template
 * validation. A successful upload stores filepath, which importData later reads to start the task.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.holders.BooleanWrapperHolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.formplugin.imports.DynamicEntryImportStartEdit;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class BizDataBillEntryImportStartEdit extends AbstractFormPlugin implements UploadListener {
    private static final String FILEPATH = "filepath";
    private static final String FILEPANEL = "filepanel";
    private static final Integer FIXHEADHEIGHT = 3;
    private static final String SWC_HSBP_FORMPLUGIN = "swc-hsbp-formplugin";
    /**
     * Log entries are recorded under the DynamicEntryImportStartEdit class name, not this class.
     */
    private static Log log = LogFactory.getLog(DynamicEntryImportStartEdit.class);
    /**
     * Generic message shown when the upload fails for a reason other than a KDBizException,
     * pointing the user to the log.
     */
    private final String IMPORT_START_ERROR = ResManager.loadKDString(
            "详情请查日志分析。",
            "DynamicEntryImportStartEdit_2", SWC_HSBP_FORMPLUGIN,
            new Object[0]);
    /**
     * Filled once in initialize; invokeGetImportConfig and invokeOnValidateTemplate call every
     * plugin in this list in order.
     */
    private List<IDataPort> dataPortService;
    /**
     * Holds the head height, import type and row limit that upload and getEntryHeadEndHeight rely
     * on.
     */
    private ImportConfig importConfig;
    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";
    private final static int IMPORT_MAX_ROWS = 500000;
    public List<Long> batchAdminOrgIds = new ArrayList<Long>(1);


    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btndownload", "btnresetfile");
        Image uploadButton = (Image) this.getControl("btnupload");
        uploadButton.addUploadListener(this);
        // Must run before invokeGetImportConfig, which loops over dataPortService and would fail
        // on a null list.
        dataPortService = getDataPortService();
        importConfig = this.invokeGetImportConfig();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the datatype field matters here; the include-children option is hidden when the
        // chosen data type is "nodata" and shown for any other value.
        if ("datatype".equals(fieldKey)) {
            DynamicObject importStartDy = this.getView().getModel().getDataEntity();
            String dataType = importStartDy.getString(fieldKey);
            if ("nodata".equals(dataType)) {
                getView().setVisible(Boolean.FALSE, new String[]{"flexincludechild"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"flexincludechild"});
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A child form closing with this action id also closes this dialog, so the user returns
        // straight to the entry.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportProcessCallBack")) {
            this.getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Starts in upload mode: the file panel appears only after a file passes template
        // validation.
        this.getView().setVisible(false, new String[]{"filepanel"});
        this.getView().setEnable(false, new String[]{"keyfields"});
        Label title = this.getControl("title");
        // The title shows the display name of the entry form's data entity, taken from the entry
        // view.
        title.setText(this.getEntryView().getModel().getDataEntityType().getDisplayName().toString());
        getView().setVisible(Boolean.FALSE, new String[]{"flexincludechild"});
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is read; an empty URL array leaves the form unchanged.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());
            List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());
            // Holders give the anonymous SheetHandler mutable flags, since it can only capture
            // effectively final locals.
            BooleanWrapperHolder hasRowDataWhenIsPartial = new BooleanWrapperHolder(Boolean.FALSE);
            BooleanWrapperHolder rowCountExceeded = new BooleanWrapperHolder(Boolean.FALSE);
            // With a head height of 3, endHeight is 5, so rows numbered 2 through 5 become header
            // rows and later rows are data.
            int endHeight = getEntryHeadEndHeight();
            try {
                InputStream in = service.getInputStream(url);
                in = FileImportExtensionFactory.getFileImportExtension().decode(url, in);
                // Tracks the failure so that an error from close is added as suppressed instead of
                // replacing the original exception.
                Throwable e = null;

                try {
                    (new ExcelReader()).read(in, new SheetHandler() {
                        public void handleRow(ParsedRow row) {
                            //跳过表头之前的固定行
                            if (row.getRowNum() < BizDataBillEntryImportStartEdit.FIXHEADHEIGHT - 1) {
                                return;
                            }
                            if (row.getRowNum() <= endHeight) {
                                dataHead.add(row.getData());
                            } else if (importConfig.getImportType() == ImportConfig.ImportType.Partial) {
                                if (!row.isEmpty()) {
                                    hasRowDataWhenIsPartial.value = Boolean.TRUE;
                                    this.setInterrupt(true);
                                }
                            } else {
                                dataRow.add(row.getData());
                            }

                        }

                        public void setRowCount(int rowCount) {
                            // The limit covers data rows plus header rows. A message is shown
                            // and the read is interrupted, so the upload is rejected.
                            if (rowCount + getEntryHeadEndHeight() > importConfig.getMaxRowCount()) {
                                String formatString = MessageFormat.format("{0}{1}，{2}", ResManager.loadKDString("最大行限制",
                                        "DynamicEntryImportStartEdit_0", SWC_HSBP_FORMPLUGIN, new Object[0]),
                                        importConfig.getMaxRowCount(), ResManager.loadKDString("请修改后重新上传。",
                                                "DynamicEntryImportStartEdit_1", SWC_HSBP_FORMPLUGIN, new Object[0]));
                                view.showMessage(formatString);
                                rowCountExceeded.value = Boolean.TRUE;
                                this.setInterrupt(true);
                            }

                        }
                    });

                } catch (Throwable e1) {
                    e = e1;
                    // Rethrown so the outer catch blocks below report it after the stream is
                    // closed.
                    throw e1;
                } finally {
                    if (in != null) {
                        if (e != null) {
                            try {
                                in.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (KDBizException e) {
                ErrorCode code = e.getErrorCode();
                // A KDBizException with error code "ValidFile" does not stop the upload; the
                // checks below still run on whatever rows were read.
                if (code == null || !"ValidFile".equalsIgnoreCase(code.getCode())) {
                    view.showErrorNotification(e.getMessage());
                    return;
                }
            } catch (Throwable e) {
                log.error(e);
                // 校验文件有问题
                view.showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR(), e instanceof KDBizException ? e.getMessage() : IMPORT_START_ERROR, MessageTypes.Default);
                String billNo = (String) getView().getFormShowParameter().getCustomParam("bizDataBillNo");
                SWCOpLogServiceHelper.addOpLog(getView(), "donothing_import",billNo, new MultiLangEnumBridge("上传失败，导入模板格式错误。","DynamicEntryImportStartEdit_14", SWC_HSBP_FORMPLUGIN));
                return;
            }
            // The row-limit message was already shown inside setRowCount, so nothing more is
            // reported here.
            if (rowCountExceeded.value) {
                return;
            }
            // Partial imports need at least one non-empty row after the header; otherwise the user
            // is told no valid data was parsed.
            if (importConfig.getImportType() == ImportConfig.ImportType.Partial && !hasRowDataWhenIsPartial.value) {
                view.showMessage(ImportConstants.PARSED_INVALID_DATA(), ImportConstants.LOGGING_DATA(), MessageTypes.Default);
                String billNo = (String) getView().getFormShowParameter().getCustomParam("bizDataBillNo");
                SWCOpLogServiceHelper.addOpLog(getView(), "donothing_import", billNo,new MultiLangEnumBridge("上传失败，未解析到有效数据。", "DynamicEntryImportStartEdit_13", SWC_HSBP_FORMPLUGIN));
                return;
            }
            // No header rows means the file ended before the fixed rows were passed.
            if (dataHead.size() == 0) {
                view.showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR());
                return;
            }
            ValidateResults validateResult = invokeOnValidateTemplate(dataHead, dataRow);
            // On failure the form stays in upload mode and no file path is stored.
            if (validateResult.isSuccess()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
                IDataModel model = this.getModel();
                // The name is the text after the last slash. If the URL has no slash, the name is
                // the whole URL.
                model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
                // importData later reads this field; a blank value blocks the import.
                model.setValue("filepath", url);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                FormShowParameter showParameter = getView().getFormShowParameter();
                String entryKey = (String) showParameter.getCustomParam("entrykey");
                // The template download helper works on the entry view and the entry key passed in
                // as a custom parameter.
                BizDataBillEntryImpTplDownLoadHelper tplDownLoadHelper = new BizDataBillEntryImpTplDownLoadHelper(getEntryView(), entryKey, getView(),"1");
                tplDownLoadHelper.downloadTemplateAll();
                break;
            case "btnresetfile":
                IDataModel model = this.getModel();
                // Clearing filepath makes a later OK click fail the blank check in importData
                // until a new file is uploaded.
                model.setValue("filename", "");
                model.setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            default:
                break;
        }

    }


    private void importData() {
        String url = this.getModel().getDataEntity().getString("filepath");
        // Blank covers both a never-uploaded file and one removed with the reset button.
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "DynamicEntryImportStartEdit_8", SWC_HSBP_FORMPLUGIN, new Object[0]));
            // Writes two records: a general log entry and an op log entry against the bill number.
            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("开始上传", "DynamicEntryImportStartEdit_10", SWC_HSBP_FORMPLUGIN, new Object[0]), ResManager.loadKDString("上传失败，未上传数据文件。", "DynamicEntryImportStartEdit_11", SWC_HSBP_FORMPLUGIN, new Object[0]));
            String billNo = (String) getView().getFormShowParameter().getCustomParam("bizDataBillNo");
            SWCOpLogServiceHelper.addOpLog(getView(), "donothing_import",billNo, new MultiLangEnumBridge("上传失败，未上传数据文件。", "DynamicEntryImportStartEdit_11", SWC_HSBP_FORMPLUGIN));
            return;
        }
        createBaskgroundTask(url);
    }

    private void createBaskgroundTask(String url) {
        String tplHeadStr = ResManager.loadKDString("数据模板_", "BizDataBillEntryImportStartEdit_0", "swc-hpdi-formplugin", new Object[0]);
        // The task name is the file's base name with the localized template prefix removed; if the
        // prefix is P_, a file P_abc.xlsx gives the name abc.
        String name = FilenameUtils.getBaseName(url).replace(tplHeadStr, "");
        //任务参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("url", url);
        int headEndHeight = getEntryHeadEndHeight();
        // The task gets both heights so it can skip the fixed rows and header rows the same way
        // upload did.
        params.put("headEndHeight", headEndHeight);
        params.put("fixHeadHeight", FIXHEADHEIGHT);

        //往任务传递自定义参数
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        // These entries are copied from the dialog's custom parameters; missing keys are stored as
        // null.
        params.put("bizDataBillId", customParam.get("bizDataBillId"));
        params.put("bizItemGroupId", customParam.get("bizItemGroupId"));
        params.put("modelType", customParam.get("modelType"));
        params.put("entryEntityPropMap", customParam.get("entryEntityPropMap"));

        String pageId = this.getView().getParentView().getPageId();
        IFormView mainView = getView().getParentView().getMainView();
        String rootPageId = pageId;
        // The root page is the parent's main view when it has one, otherwise the parent page
        // itself.
        if (mainView != null) {
            rootPageId = mainView.getPageId();
        }
        // 创建任务，后台任务单，异步执行
        String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hpdi_bizdatabillimport", name, false, rootPageId, pageId, params);
        // The task id is added to the parameter map that is passed to the progress form.
        customParam.put("taskId", taskId);
        // 打开进度查看界面
        BizDataBillEntryImportHelper.showProgressForm(this.getView(), customParam);
    }

    /**
     * 模板表头的结束行是类型行的最后一行所在的行
     */
    private int getEntryHeadEndHeight() {
        // With a head height of 3, the header ends at 3 + 3 - 1 = 5, the same row bound upload
        // uses.
        return importConfig.getHeadHeight() + FIXHEADHEIGHT - 1;
    }

    /**
     * 获取绑定在分录表单上的导入服务插件
     */
    private List<IDataPort> getDataPortService() {
        // The entry view is found by the page id held in the "entryview" custom parameter.
        FormViewPluginProxy service = (FormViewPluginProxy) getEntryView().getService(FormViewPluginProxy.class);
        List<IDataPort> dataPortPlugins = Lists.newArrayListWithExpectedSize(service.getPlugIns().size());
        for (IFormPlugin plugIn : service.getPlugIns()) {
            if (plugIn instanceof IDataPort) {
                dataPortPlugins.add((IDataPort) plugIn);
            }
        }
        // With no plugins the user is warned, but an empty list is still returned, so the plugin
        // loops later do nothing and the config keeps its defaults.
        if (dataPortPlugins.size() <= 0) {
            getView().showMessage(ResManager.loadKDString("请绑定至少一个导入服务插件。", "DynamicEntryImportStartEdit_7", SWC_HSBP_FORMPLUGIN, new Object[0]));
        }
        return dataPortPlugins;
    }

    private IFormView getEntryView() {
        String entryViewPageId = (String) this.getView().getFormShowParameter().getCustomParam("entryview");
        return this.getView().getView(entryViewPageId);
    }


    private ImportConfig invokeGetImportConfig() {
        OnGetImportConfigEvent event = new OnGetImportConfigEvent(this);
        // Starts from a default config; each plugin may change it or replace it on the event, and
        // the event's final config is used.
        ImportConfig importConfig = new ImportConfig();
        event.setImportConfig(importConfig);
        for (IDataPort dataPort : dataPortService) {
            dataPort.onGetImportConfig(event);
        }
        importConfig = event.getImportConfig();
        setEntryHeadHeight(importConfig);
        return importConfig;
    }

    /**
     * 设置分录配置中的表头高度，如果在服务插件中设置了就不用重新读取了
     */
    private void setEntryHeadHeight(ImportConfig importConfig) {
        // A head height above zero set by a plugin is kept; zero or less is recalculated from the
        // entry columns.
        if (importConfig.getHeadHeight() > 0) {
            return;
        }
        FormShowParameter showParameter = getView().getFormShowParameter();
        String entryKey = (String) showParameter.getCustomParam("entrykey");
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(getEntryView(), entryKey);
        // The height is derived from the column containers of the entry named by the "entrykey"
        // custom parameter.
        int height = SWCExportEntryHelper.calcSheetHeadHeight(wrapper.getContainers());
        importConfig.setHeadHeight(height);
    }

    private ValidateResults invokeOnValidateTemplate(List<Map<Integer, String>> dataHead,
                                                     List<Map<Integer, String>> dataRow) {
        // The last header row is the type row; upload only calls this after checking that dataHead
        // is not empty.
        Map<Integer, String> map = dataHead.get(dataHead.size() - 1);
        //删除类型列中的*
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            String value = entry.getValue();
            if (value.contains("*")) {
                // Only the first asterisk is removed before trimming, so "*Name " becomes "Name".
                String trim = value.replaceFirst("\\*", "").trim();
                entry.setValue(trim);
            }
        }
        DataImportEvent event = new DataImportEvent(this, dataHead, dataRow);
        // All plugins share one event, so the validation results read from the event after the
        // loop reflect every plugin.
        for (IDataPort dataPort : dataPortService) {
            dataPort.onValidateTemplate(event);
        }
        return event.getValidateResults();
    }


}
