/*
 * Runs a business-data import as a background task. It submits Excel parsing to the common import
 * thread pool and, on the current thread, consumes the parsed rows from the config's queue in
 * batches. Both threads share one config object, and its queue, counters and flags coordinate
 * them. After each batch the progress is reported to the background task center and cached through
 * setProgressToCache. Once the queue is drained and parsing has ended, or the empty-poll timeout
 * is reached, failed rows go to an error log, dealEnd is set and a final COMPLETED status is
 * reported.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 *业务数据导入任务
 *
 */
public class BizDataBillEntryImpTask extends CommonBizTask {

    private static Log log = LogFactory.getLog(BizDataBillEntryImpTask.class);

    /**
     * Parsing is submitted asynchronously, so importData starts at once and waits on the queue
     * rather than on parsing to finish.
     */
    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {
        // The task parameters become the config's param map, and taskId is the inherited id of
        // this background task.
        BizDataBillEntryImpConfig conf = new BizDataBillEntryImpConfig(map);
        // The start time is set before parsing begins, so the elapsed time covers both phases.
        conf.setStartTime(new Date());
        conf.setTaskId(taskId);
        // 解析任务
        resolve(conf);
        // 导入任务
        importData(conf);
    }

    /**
     * 导入任务
     *
     * @param conf
     */
    private void importData(BizDataBillEntryImpConfig conf) {
        try {
            // Counts consecutive empty polls and is reset whenever a row arrives.
            int timeout = 0;
            final LinkedBlockingQueue<Map<Integer, String>> dataQueue = conf.getDataQueues();
            // The loop runs while parsing is unfinished or rows remain, but ends after six
            // consecutive empty polls, when timeout reaches 6; each empty poll costs up to 1 s of
            // waiting plus 5 s of sleep, about 36 s in all.
            while ((!conf.isResolveEnd() || !dataQueue.isEmpty())
                    && timeout <= 5) {
                final List<Map<Integer, String>> rowdatas = new ArrayList<Map<Integer, String>>(10);
                // 1. 从队列获取数据
                Map<Integer, String> rowdata = dataQueue.poll(1L, TimeUnit.SECONDS);
                // An empty map counts as an empty poll and is dropped.
                if (null == rowdata || rowdata.isEmpty()) {
                    log.info("...read...null");
                    timeout++;
                    this.sleep(5);
                    continue;
                }

                // Each batch is the polled row plus up to 1000 more drained without waiting, so at
                // most 1001 rows go to dataImport at once; the size of the remaining queue is
                // published as the number of waiting rows.
                timeout = 0;
                // 给列表赋值
                rowdatas.add(rowdata);
                // 在数据队列中再取1000条
                dataQueue.drainTo(rowdatas, 1000);
                // 已获取尚未处理数据的数量
                conf.setWaitDealRows(dataQueue.size());
                // 导入数据
                BizDataBillEntryImportHelper.dataImport(conf, rowdatas);
                // 设置进度
                setProgress(conf, false);
            }
            // The progress form stops its bar only once dealEnd is cached, and that happens after
            // the error log is written.
            writeLog(conf);

            conf.setDealEnd(true);

            // 结束
            setProgress(conf, true);
        } catch (InterruptedException e) {
            // An interruption while polling ends the import without setting dealEnd or reporting
            // completion.
            log.error("BizDataBillEntryImpTask.importData error...", e);
        }
    }

    /**
     * 设置进度
     *
     * @param conf
     * @param isEnd
     */
    private void setProgress(BizDataBillEntryImpConfig conf, boolean isEnd) {
        // The config computes the percentage itself. On the end call, the end time and the
        // COMPLETED status are set before the snapshot is cached, so the cached copy carries them.
        int progress = conf.getProgress();
        // 反馈进度
        HRBackgroundTaskHelper.getInstance().feedbackProgress(conf.getTaskId(), progress, "", conf.getParam());
        // 若为结束，则反馈结束状态
        if (isEnd) {
            conf.setEndTime(new Date());
            HRBackgroundTaskHelper.getInstance().feedbackStatus(conf.getTaskId(), "COMPLETED", "",
                    conf.getParam());
        }
        BizDataBillEntryImportHelper.setProgressToCache(conf);
        // Each report pauses one second, which also limits the import loop to at most one batch
        // per second.
        try {
            // 暂停一段时间
            Thread.sleep(1000l);
        } catch (InterruptedException e) {
            log.error(e);
        }
        // 反馈进度
        feedbackProgress(progress);
    }

    /**
     * Nothing is written when the handler logged no failures. Otherwise the original upload is
     * read again and passed, with the file service, to the failed-row sheet handler; errors are
     * only logged, so the import still finishes.
     */
    private void writeLog(final BizDataBillEntryImpConfig conf) {
        final Map<Integer, List<String>> logCache = conf.getHandler().getLogCache();
        if (logCache.isEmpty()) {
            return;
        }
        final Map<String, Object> paramMap = conf.getParam();
        InputStream in = null;
        try {
            // 准备参数
            final FileService service = FileServiceFactory.getAttachmentFileService();
            final String url = String.valueOf(paramMap.get("url"));
            in = service.getInputStream(url);
            in = FileImportExtensionFactory.getFileImportExtension().decode(url, in);
            final ExcelReader reader = new ExcelReader();
            reader.read(in, new BizDataBillEntryImpFailedSheetHandler(conf, service));
        } catch (Exception e) {
            log.error("BizDataBillEntryImpTask.writeLog error： ", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Header-cell style: thin borders, a solid 25 percent grey fill, and centered horizontally and
     * vertically.
     */
    private XSSFCellStyle setBorderStyle(XSSFWorkbook wb) {
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Cell style with a red font for warning text.
     */
    private CellStyle getWarnTextStyle(XSSFWorkbook wb) {
        XSSFFont font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setFont(font);
        return cellStyle;
    }

    private void sleep(final int seconds) {
        try {
            // The long literal makes the multiplication long.
            Thread.sleep(seconds * 1000l);
        } catch (final InterruptedException e) {
            log.error(e);
        }
    }

    private void resolve(BizDataBillEntryImpConfig conf) {
        // The current request context is handed over so the pool thread runs under the same
        // context.
        final BizDataBillEntryImpResolveTask resolveTask = new BizDataBillEntryImpResolveTask(RequestContext.get(), conf);
        SWCThreadPoolFactory.getCommonImportThreadpool().submit(resolveTask);
    }

}
