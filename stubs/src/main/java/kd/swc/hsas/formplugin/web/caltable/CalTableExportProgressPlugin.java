// Stand-in for the neighbouring module kd.swc.hsas: the export progress form (hsas_caltableexportprog). Its bar reads
// the progress the exporting page keeps in its page cache (progress<taskId>, complete<taskId>, url<taskId>; custom
// params pageId and downLoadTaskId) and, once the file's url is there, hands the file to the user and stops.
package kd.swc.hsas.formplugin.web.caltable;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class CalTableExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String BAR = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getView().getControl(BAR);
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label total = getView().getControl("totalcount");
        Object totalCount = getView().getFormShowParameter().getCustomParam("totalCount");
        total.setText(String.valueOf(totalCount));
        ProgressBar bar = getView().getControl(BAR);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IFormView exporting = getView().getView((String) getView().getFormShowParameter().getCustomParam("pageId"));
        if (exporting == null) {
            return;
        }
        String taskId = (String) getView().getFormShowParameter().getCustomParam("downLoadTaskId");
        SWCPageCache cache = new SWCPageCache(exporting);
        Double progress = cache.get("progress" + taskId, Double.class);
        e.setProgress(progress == null ? 0 : progress.intValue());
        Label complete = getView().getControl("completecount");
        Long completeCount = cache.get("complete" + taskId, Long.class);
        complete.setText(String.valueOf(completeCount));
        String url = cache.get("url" + taskId, String.class);
        if (url != null) {
            ProgressBar bar = getView().getControl(BAR);
            bar.stop();
            getView().download(url);
        }
    }
}
