/*
 * Parses the uploaded import Excel file on a pool thread and feeds its rows into the import config
 * that it shares with the import task, which reads it at the same time. Header rows go into the
 * config's data head. Data rows are tagged with their index within the data area and queued, and
 * the total and resolved counters are updated for progress display. The resolveBegin and
 * resolveEnd flags bracket the parse, and resolveEnd is set only when the whole sheet was read
 * without an exception.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;

/**
 *业务数据录入导入解析excel任务
 *
 */
public class BizDataBillEntryImpResolveTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(BizDataBillEntryImpResolveTask.class);

    private final String SWC_HSBP_FORMPLUGIN = "swc-hsbp-formplugin";

    private RequestContext ctx;
    /**
     * Shared with the import task: this thread writes the head, the queue and the counters, and
     * that thread reads them.
     */
    private BizDataBillEntryImpConfig conf;

    public BizDataBillEntryImpResolveTask(final RequestContext ctx, final BizDataBillEntryImpConfig conf) {
        this.ctx = ctx;
        this.conf = conf;
    }

    @Override
    public Object call() throws Exception {
        try {
            // Installs the request context captured on the submitting thread, so parsing runs
            // under it on the pool thread.
            RequestContext.copyAndSet(this.ctx);
            resolve();
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        } finally {
            // Clears the context so the pooled thread does not carry it into its next job.
            RequestContext.set(null);
        }
        return null;
    }

    /**
     * Reads url, headEndHeight and fixHeadHeight from the config parameters; a missing height
     * fails the Integer unboxing before parsing starts, and that error propagates out of call.
     */
    private void resolve() {
        // 准备参数
        final String url = String.valueOf(conf.getParam().get("url"));
        // 数据头结束行
        final int headEndHeight = (Integer) conf.getParam().get("headEndHeight");
        // 固定头行数：读取数据从该数据行之后读取
        final int fixHeadHeight = (Integer) conf.getParam().get("fixHeadHeight");
        // 开始解析数据准备
        final FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = null;
        try {
            conf.setResolveBegin(true);
            in = service.getInputStream(url);
            in = FileImportExtensionFactory.getFileImportExtension().decode(url, in);
            final ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {
                @Override
                public void handleRow(final ParsedRow row) {
                    // 判断是否固定头
                    if (row.getRowNum() < fixHeadHeight - 1) {
                        return;
                    }
                    // 数据头放入数据头缓冲区
                    if (row.getRowNum() <= headEndHeight) {
                        // Rows numbered up to and including headEndHeight form the header.
                        conf.getDataHead().add(row.getData());
                    }
                    // 数据区放入数据队列
                    else {
                        // The row is counted even if its data map is null, and the total is raised
                        // once the sheet-size estimate is exceeded.
                        conf.setResolveRows(conf.getResolveRows() + 1);
                        if (conf.getTotalRows() < conf.getResolveRows()) {
                            conf.setTotalRows(conf.getResolveRows());
                        }
                        Map<Integer, String> data = row.getData();
                        if (data != null) {
                            // Key -99 carries the row's position within the data area: with
                            // headEndHeight 2, row 3 becomes 0 and row 10 becomes 7.
                            data.put(-99, String.valueOf(row.getRowNum() - (headEndHeight + 1)));
                            conf.getDataQueues().add(data);
                        }
                    }
                    // 队列积压过多时暂停解析
                    if (conf.getDataQueues().size() >= 9000) {
                        try {
                            Thread.sleep(1000l);
                        } catch (InterruptedException e) {
                            log.error(e);
                        }
                    }
                }

                @Override
                public void setRowCount(int rowCount) {
                    // The estimated total is the row count minus the header rows: 103 rows with
                    // headEndHeight 2 give 100.
                    super.setRowCount(rowCount);
                    // 默认读取行数为excel实际行数-表头结束行数
                    conf.setTotalRows(rowCount - (headEndHeight + 1));
                }
            });
            // Reached only after the whole sheet is parsed; the importer keeps looping until this
            // flag is set and the queue is empty.
            conf.setResolveEnd(true);
        } catch (Exception e) {
            // A failure is logged and swallowed, which leaves resolveEnd false; the importer then
            // stops only through its empty-poll timeout.
            log.error(
                    ResManager.loadKDString("上传失败，导入模板格式错误。", "DynamicEntryImportStartEdit_14", SWC_HSBP_FORMPLUGIN, new Object[0]));
            log.error(e);
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
