/*
 * Shows the live status of a background task in a progress dialog. The task is identified by the
 * "taskId" show parameter. Nothing is kept in fields: at bind time and on every progress-bar tick,
 * the task's state is re-read from the "hpdi" app cache, deserialized into a
 * BizDataBillEntryImpConfig, and copied onto count, time and percentage labels. When the reported
 * progress reaches 100 during a tick, the bar is stopped, the finish panel and buttons are
 * switched, and any error log is downloaded. If the caller passes isTaskEnd "true", the bar is
 * never started and the percentage is shown as 100.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.url.UrlService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Registers itself as listener of its own progress bar, so the bar's ticks arrive in onProgress.
 */
public class BizDataBillEntryImpTplDownloadingPlugin extends AbstractBasePlugIn implements ProgresssListener {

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

    private static final String KEY_TASKID = "taskId";
    /**
     * Cache key pattern whose {0} is filled with the taskId, for example taskId "123" gives
     * "ImpTplDownload_Task_123". The taskId is cast to String first, so MessageFormat adds no
     * number grouping.
     */
    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";

	@Override
	public void initialize() {
		super.initialize();
        // Listeners must be added in initialize so that ticks reach onProgress and clicks on the
        // failure link reach click.
        ProgressBar progress = (ProgressBar)this.getControl(KEY_PROGRESSBARAP);
        progress.addProgressListener(this);
        Label label = (Label)this.getControl(FAIL_DETAIL_HYPER);
        label.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// The failure link, finish panel and cancel button start hidden; setStopProgressFormInfo
		// reveals them once progress ends.
		this.getView().setVisible(false, FAIL_DETAIL_HYPER, KEY_PANEL_FINISH, BTN_CANCEL);

        // 设置标题
        String dataType = (String) this.getView().getFormShowParameter().getCustomParam("dataType");
        // Only dataType "2" replaces the dialog title and total-rows caption; any other value or
        // null keeps the form's own texts.
        if ("2".equals(dataType)) {

            // 设置单据标题
            Label title = (Label)this.getView().getControl("title");
            title.setText(ResManager.loadKDString("按导入模板导出", "BizDataBillEntryImpTplDownloadingPlugin_7", "swc-hpdi-formplugin", new Object[0]));

            // 设置总行数标题
            Label labelap8 = (Label)this.getView().getControl("totaltitle");
            labelap8.setText(ResManager.loadKDString("本次业务数据导出总行数：", "BizDataBillEntryImpTplDownloadingPlugin_6", "swc-hpdi-formplugin", new Object[0]));
        }
	}

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 加载导入进度信息,设置到控件上
        BizDataBillEntryImpConfig cfg = this.getCalTaskProgressInfoDTO();
        // Passing a null event fills the labels only; setFormInfo stops the bar and reports a
        // percentage only when it has a real event.
        this.setFormInfo(cfg, null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 取主表任务结束状态
        Object isTaskEnd = this.getView().getFormShowParameter().getCustomParam("isTaskEnd");
        // For a task already finished, the bar stays idle, so onProgress never runs;
        // beforeBindData has already shown 100 via setFormInfo.
        if ("true".equals(isTaskEnd)) {
            return;
        }
        // 启动进度条
        this.startTask();
    }

    /**
     * 进度条刷新时调用
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {

        final Control control = (Control)progressEvent.getSource();
        final String progressKey = control.getKey();
        // Ticks from any other progress control are ignored.
        if (!SWCStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            return;
        }
        // 加载进度信息
        BizDataBillEntryImpConfig cfg = this.getCalTaskProgressInfoDTO();
        this.setFormInfo(cfg, progressEvent);
    }

    /**
     * 控件点击
     * @param evt
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control itemControl = (Control)evt.getSource();
        String itemKey = itemControl.getKey();
        // Only the failure-detail link is handled; clicks on other controls fall through with no
        // action.
        switch (itemKey) {
            case FAIL_DETAIL_HYPER:
                // 下载错误日志
                this.downloadErrorLogFile();
                break;
        }
    }

    /**
     * 下载导入失败的错误日志文件
     */
    private void downloadErrorLogFile() {

        final BizDataBillEntryImpConfig cfg = this.getCalTaskProgressInfoDTO();
        // The cache may hold no entry for this task, giving a null config, or the config may carry
        // no log URL; either case only shows a notification.
        if (cfg == null || StringUtils.isBlank(cfg.getErrorLogFileUrl())) {

            this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在", "ImportingPlugin_2", "bos-form-business", new Object[0]));
            return;
        }

        this.getView().download(UrlService.getAttachmentFullUrl(cfg.getErrorLogFileUrl()));
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 关闭前事件
     * @param event 关闭事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
    }

    /**
     * 启动进度条
     */
    private void startTask() {
        final ProgressBar progressBar = (ProgressBar)this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }

    /**
     * 获取导入进度缓存任务信息
     * @return 进度信息
     */
    private BizDataBillEntryImpConfig getCalTaskProgressInfoDTO() {
        final String taskId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TASKID);
        // The cached value is a Base64 string of a serialized config, read fresh on every call.
        final ISWCAppCache appCache = SWCAppCache.get("hpdi");
        final String cfgJson = appCache.get(MessageFormat.format(KEY_TASK_PROGRESS, taskId), String.class);
        BizDataBillEntryImpConfig cfg = null;
        // Returns null when nothing is cached; setFormInfo and downloadErrorLogFile both accept
        // null.
        if (cfgJson != null) {
            cfg = (BizDataBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
        }
        return cfg;
    }

    /**
     * 进度结束
     * @param fail 失败数
     * @param progressEvent 进度条事件
     */
    private void stopProgress(int fail, ProgressEvent progressEvent) {

        // The dialog layout is switched first, then the bar that raised the event is stopped so no
        // further ticks arrive.
        this.setStopProgressFormInfo(fail);
        final ProgressBar bar = (ProgressBar)progressEvent.getSource();
        bar.stop();
    }

    /**
     * 进度结束事件
     * @param fail 失败数
     */
    private void setStopProgressFormInfo(int fail) {
        // 取消、确定按钮可见性
        this.getView().setVisible(false, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(true, BTN_CANCEL, KEY_PANEL_FINISH);
        // The failure-detail link appears only when at least one row failed.
        if (fail > 0) {
            this.getView().setVisible(true, FAIL_DETAIL_HYPER);
        }
    }

    /**
     * 设置表单数据信息
     * @param cfg 导入进度信息
     * @param progressEvent 进度条事件
     */
    private void setFormInfo(BizDataBillEntryImpConfig cfg, ProgressEvent progressEvent) {
        // 总条数
        int total = 0;
        // These defaults mean a null config shows zero for every count and an elapsed time near
        // zero.
        int resolveRows = 0;  // 已解析行
        // 等待条数
        int waitDealRows = 0;
        // 成功
        int success = 0;
        // 失败
        int fail = 0;
        // 已读取
        int deal = 0;
        // 开始时间
        Date startTime = new Date();
        // 结束时间
        Date endTime = new Date();
        // 任务进度
        int percentage = 0;
        if (cfg != null) {
            total = cfg.getTotalRows();
            resolveRows = cfg.getResolveRows();
            waitDealRows = cfg.getWaitDealRows();
            fail = cfg.getFailRows();
            deal = cfg.getDealRows();
            // Success is derived, not read: with 120 rows dealt and 5 failed, 115 is shown.
            success = deal - fail;
            startTime = cfg.getStartTime();
            endTime = cfg.getEndTime();
            percentage = cfg.getProgress();
        }
        // 设置总条数
        Label totalLabel = (Label)this.getControl(KEY_TOTAL_LABEL);
        totalLabel.setText(String.valueOf(total));

        // 已解析行
        Label resolveTotalLabel = (Label)this.getControl("resolvetotallabel");
        resolveTotalLabel.setText(String.valueOf(resolveRows));

        // 设置等待条数
        Label labelWait = (Label)this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(waitDealRows));

        // 设置成功条数
        Label labelSuccess = (Label)this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));
        // 设置失败条数
        Label labelFail = (Label)this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));

        // 设置耗时
        Label labelTime = (Label)this.getView().getControl(KEY_TIMELABEL);
        // A missing start or end time is replaced by the current time, so a running task without
        // an end time shows time elapsed up to now.
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SWCDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "swc-hpdi-formplugin", new Object[0]), consumeTime);
        labelTime.setText(msg);
        // 主任务已结束
        Label labelPercentage = (Label)this.getView().getControl(PROGRESS_NUM_LABEL);
        final Object isTaskEnd = this.getView().getFormShowParameter().getCustomParam("isTaskEnd");
        // An ended main task forces 100 and returns early, so it skips stopping the bar, the
        // automatic log download and setting the bar's progress.
        if ("true".equals(isTaskEnd)) {
            labelPercentage.setText("100");
            return;
        }
        labelPercentage.setText(String.valueOf(percentage));
        // Needs a tick event and a config, so it runs only from onProgress. For example, with
        // percentage 100 the bar stops, the finish panel appears, the error log is downloaded if a
        // URL is set, and the config's message is written to labelap.
        if (percentage >= 100 && progressEvent != null && cfg != null) {
            // 进度停止.
            this.stopProgress(fail, progressEvent);
            // 下载文件
            String fileUrl = cfg.getErrorLogFileUrl();
            if (SWCStringUtils.isNotEmpty(fileUrl)) {
                this.getView().download(UrlService.getAttachmentFullUrl(fileUrl));
                this.getView().sendFormAction(this.getView());
            }
            // 消息
            String message = cfg.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                Label label = (Label)this.getView().getControl("labelap");
                label.setText(message);
            }
        }
        // 进度设置
        if (progressEvent != null) {
            // The bar is given the cached percentage on every tick, including the tick on which it
            // was stopped.
            progressEvent.setProgress(percentage);
        }
        // Checked separately from the 100% case: a message of exactly "error" stops the bar at any
        // percentage and puts the failure text in labelap5. If progress is also 100, labelap has
        // already received "error" as its text.
        if (cfg != null && "error".equals(cfg.getMessage()) && progressEvent != null) {

            ProgressBar bar = (ProgressBar)progressEvent.getSource();
            bar.stop();

            Label label = (Label)this.getView().getControl("labelap5");
            label.setText(ResManager.loadKDString("下载异常，请联系系统管理员。", "BizDataBillEntryImpTplDownloadingPlugin_0", "swc-hpdi-formplugin", new Object[0]));
        }
    }
}
