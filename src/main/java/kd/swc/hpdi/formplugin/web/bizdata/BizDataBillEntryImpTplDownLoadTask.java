/*
 * Runs a helper's import-template download on a pool thread under the caller's request context. If
 * the download throws, the template-download status cached for the bill view's page gets message
 * "error" and an end time before the exception is rethrown. The context is cleared whether or not
 * the download fails.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 业务数据录入模板异步下载
 *
 */
public class BizDataBillEntryImpTplDownLoadTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(BizDataBillEntryImpTplDownLoadTask.class);

    private RequestContext ctx;
    private BizDataBillEntryImpTplDownLoadHelper tplDownLoadHelper;
    /**
     * Cache key pattern; the placeholder is filled with the page id of the helper's bill view.
     */
    private static final String KEY_TASK_PROGRESS = "ImpTplDownload_Task_{0}";

    public BizDataBillEntryImpTplDownLoadTask(final RequestContext ctx, BizDataBillEntryImpTplDownLoadHelper tplDownLoadHelper) {
        this.ctx = ctx;
        this.tplDownLoadHelper = tplDownLoadHelper;
    }

    @Override
    public Object call() throws Exception {
        try {
            RequestContext.copyAndSet(this.ctx);
            downloadTemplate();
        } catch (Exception e) {
            // The status is marked before rethrowing, so the cached status records the failure.
            setImpTplDownloadStop();
            log.error("BizDataBillEntryImpTplDownLoadTask..call..error...", e);
            throw new RuntimeException(e);
        } finally {
            RequestContext.set(null);
        }
        return null;
    }

    /**
     * 下载导入模板
     */
    private void downloadTemplate() {
        this.tplDownLoadHelper.downloadTemplate();
    }

    private void setImpTplDownloadStop(){
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String taskId = this.tplDownLoadHelper.getBizDataBillView().getPageId();
        String cfgJson = appCache.get(MessageFormat.format(KEY_TASK_PROGRESS, taskId), String.class);
        // When nothing is cached for the page, the failure is only logged; otherwise the snapshot
        // is deserialized, updated and written back under the same key.
        if (cfgJson != null) {
            BizDataBillEntryImpConfig cfg = (BizDataBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
            cfg.setMessage("error");
            cfg.setEndTime(new Date());
            appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId), SerializationUtils.serializeToBase64(cfg));
        }
    }
}
