/*
 * Shows the live state of a background business-data import: row counts, elapsed time and
 * percentage come from a config snapshot kept in the "hpdi" app cache under a key built from the
 * taskId custom parameter. Data binding fills the labels once without a progress event. After
 * binding, the progress bar is started unless isTaskEnd is "true", and each onProgress call
 * re-reads the snapshot and refreshes the same labels. When the snapshot reports 100 percent and
 * processing has ended, the bar stops. The finished panel, the cancel button and, if any rows
 * failed, the error-log hyperlink then replace the in-progress controls. Closing the form unbinds
 * it from the task center and, if the task is still running, shows it again in the background task
 * list.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 进度查看表单插件
 *
 */
public class BizDataBillEntryImpProgressPlugin extends AbstractBasePlugIn implements ProgresssListener {

    private static final String KEY_TOTAL_LABEL = "totallabel";
    private static final String WAIT = "wait";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String FAIL_DETAIL_HYPER = "faildetailhyper";
    private static final String KEY_PANEL_FINISH = "panelfinish";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    private static final String KEY_TIMELABEL = "timelabel";
    /**
     * Custom parameter holding the background task id; it is also part of the cache key read by
     * getCalTaskProgressInfoDTO.
     */
    private static final String KEY_TASKID = "taskId";

    /**
     * Registers this plugin as listener on the progress bar, for onProgress, and on the
     * failure-detail label, for click; without these the bar would tick without refreshing and the
     * hyperlink would do nothing.
     */
    @Override
    public void initialize() {
        super.initialize();
        final ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        progress.addProgressListener(this);
        final Label label = this.getControl(FAIL_DETAIL_HYPER);
        label.addClickListener(this);
    }

    /**
     * 初始化
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // The form starts in the in-progress layout; the error-log link, finished panel and cancel
        // button appear only through setStopProgressFormInfo.
        this.getView().setVisible(Boolean.FALSE, FAIL_DETAIL_HYPER, KEY_PANEL_FINISH, BTN_CANCEL);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 更新进度数据
        final BizDataBillEntryImpConfig config = getCalTaskProgressInfoDTO();
        // There is no progress event here, so setFormInfo only fills labels and cannot stop the
        // bar, though an already ended task still switches to the finished layout.
        setFormInfo(config, null);
    }

    @Override
    public void afterBindData(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object isTaskEnd = parameter.getCustomParam("isTaskEnd");
        // A form opened for an ended task never starts the bar, so onProgress never fires;
        // beforeBindData has already shown 100 and the finished layout.
        if ("true".equals(isTaskEnd)) {
            return;
        }
        startTask();
    }

    @Override
    public void onProgress(final ProgressEvent progressEvent) {
        final Control control = (Control) progressEvent.getSource();
        final String progressKey = control.getKey();
        // onProgress may be raised by any registered bar; only the one keyed progressbarap
        // refreshes this form.
        if (!SWCStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            return;
        }
        final BizDataBillEntryImpConfig config = getCalTaskProgressInfoDTO();
        setFormInfo(config, progressEvent);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control itemControl = (Control) evt.getSource();
        final String itemKey = itemControl.getKey();
        switch (itemKey) {
            case FAIL_DETAIL_HYPER:
                downloadErrorLogFile();
                break;
            default:
                break;
        }
    }

    /**
     * 下载错误日志文件
     */
    private void downloadErrorLogFile() {
        final BizDataBillEntryImpConfig cfg = getCalTaskProgressInfoDTO();
        // With no snapshot for the task, or no error-log URL recorded in it, the user gets a
        // notification instead of a download.
        if (cfg == null || StringUtils.isBlank(cfg.getErrorLogFileUrl())) {
            this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在", "ImportingPlugin_2",
                    "bos-form-business", new Object[0]));
            return;
        }
        String errorLogUrl = cfg.getErrorLogFileUrl();
        this.getView().download(UrlService.getAttachmentFullUrl(errorLogUrl));
        // Sends the view's pending actions, including the download, to the client.
        this.getView().sendFormAction(this.getView());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 关闭和任务中心的绑定
        IFormView parentView = this.getView().getParentView();
        String parentFormId = parentView.getEntityId();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String taskId = (String) parameter.getCustomParam(KEY_TASKID);
        // 从引入开始界面进来的任务，关闭本界面时，强制关闭引入开始界面
        if ("hpdi_bizbillimportstart".equals(parentFormId)) {
            //保证强关生效
            parentView.close();
            // Pushes the parent's queued close to the client together with this view's response.
            this.getView().sendFormAction(parentView);
        }
        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            // Clears this task's progress-page binding; the task click handler records it through
            // setProgressPageId when it opens the form.
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(mainView, taskId);
        }
        final BizDataBillEntryImpConfig cfg = getCalTaskProgressInfoDTO();
        // A task still processing (dealEnd false) reappears in the background task list; a missing
        // taskId or a missing snapshot skips this.
        if (taskId != null && (cfg != null && !cfg.isDealEnd())) {
            HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
        }
    }

    private void startTask() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }

    /**
     * Deserializes the Base64 snapshot cached under TaskProgress_<taskId>; it returns null when
     * nothing is cached, and every caller treats that as no data.
     */
    private BizDataBillEntryImpConfig getCalTaskProgressInfoDTO() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String taskId = (String) parameter.getCustomParam(KEY_TASKID);
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String cfgJson = appCache.get(MessageFormat.format("TaskProgress_{0}", taskId), String.class);
        BizDataBillEntryImpConfig cfg = null;
        if (cfgJson != null) {
            cfg = (BizDataBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
        }
        return cfg;
    }

    /**
     * Switches to the finished layout, then stops the bar that raised the event so onProgress no
     * longer fires.
     */
    private void stopProgress(final int fail, final ProgressEvent progressEvent) {
        this.setStopProgressFormInfo(fail);
        final ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    private void setStopProgressFormInfo(final int fail) {
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, KEY_PANEL_FINISH);
        if (fail > 0) {
            this.getView().setVisible(Boolean.TRUE, FAIL_DETAIL_HYPER);
        }
    }

    /**
     * Writes every counter from the snapshot, or zeros and the current time when it is null.
     * Example: totalRows 100, resolveRows 120, dealRows 50 and failRows 3 display total 120,
     * success 47 and fail 3.
     */
    private void setFormInfo(final BizDataBillEntryImpConfig cfg, final ProgressEvent progressEvent) {
        int total = 0;
        int resolveRows = 0;
        int waitDealRows = 0;
        int success = 0;
        int fail = 0;
        int deal = 0;
        Date startTime = new Date();
        Date endTime = new Date();
        int percentage = 0;
        if (cfg != null) {
            total = cfg.getTotalRows();
            resolveRows = cfg.getResolveRows();
            // Parsing can run past the estimate taken from the sheet's row count, so the total
            // never shows fewer rows than have already been parsed.
            if (total < resolveRows) {
                total = resolveRows;
            }
            waitDealRows = cfg.getWaitDealRows();
            fail = cfg.getFailRows();
            deal = cfg.getDealRows();
            success = deal - fail;
            startTime = cfg.getStartTime();
            endTime = cfg.getEndTime();
            percentage = cfg.getProgress();
        }

        // 显示数据总数
        final Label totalLabel = this.getControl(KEY_TOTAL_LABEL);
        totalLabel.setText(String.valueOf(total));

        // 已解析数据
        final Label resolveTotalLabel = this.getControl("resolvetotallabel");
        resolveTotalLabel.setText(String.valueOf(resolveRows));

        // 等待处理数据
        final Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(waitDealRows));

        // 成功数据
        final Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));

        // 失败数据
        final Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));

        // 已耗时
        final Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        // End time is only set when the task finishes, so while the task runs the elapsed time is
        // measured up to now; with both times missing it is measured from now to now.
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SWCDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(
                ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "swc-hpdi-formplugin", new Object[0]),
                consumeTime);
        labelTime.setText(msg);

        // 显示百分比数字
        final Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object isTaskEnd = parameter.getCustomParam("isTaskEnd");
        // An ended task always shows 100 and the finished layout, whatever the cached percentage,
        // and leaves the progress event untouched.
        if ("true".equals(isTaskEnd)) {
            labelPercentage.setText("100");
            this.setStopProgressFormInfo(fail);
            return;
        } else {
            labelPercentage.setText(String.valueOf(percentage));
        }
        // All three conditions must hold to stop: percentage at least 100, a live event, and
        // processing flagged as done; reaching 100 percent before dealEnd is cached keeps the bar
        // polling.
        if (percentage >= 100 && progressEvent != null && cfg != null && cfg.isDealEnd()) {
            this.stopProgress(fail, progressEvent);
        }
        if (progressEvent != null) {
            // Gives the cached percentage back to the bar for its own display.
            progressEvent.setProgress(percentage);
        }
    }

}
