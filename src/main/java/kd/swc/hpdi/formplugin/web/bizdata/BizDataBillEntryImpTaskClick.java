/*
 * Reacts to this import's entry in the background task center by opening the progress form,
 * flagged as running or ended, unless one is already open for the task.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * 业务数据录入导入后台任务侦听事件
 *
 */
public class BizDataBillEntryImpTaskClick extends AbstractBizTaskClick {

    /**
     * 任务进行中界面处理
     *
     * @param parentView
     */
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    /**
     * 任务结束界面处理
     * @param parentView
     */
    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    /**
     * 弹出进度表单
     * @param view
     * @param isTaskEnd
     */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        if (isExistProgressForm()) {
            return;
        }
        // 弹出进度显示界面
        final Map<String, Object> customParam = new HashMap<String, Object>(16);
        customParam.put("taskId", getTaskId());
        // Passed as the string "true" or "false"; the progress form compares it to "true" to skip
        // starting its bar and to show the finished layout.
        customParam.put("isTaskEnd", String.valueOf(isTaskEnd));
        FormShowParameter showParameter = BizDataBillEntryImportHelper.showProgressForm(view, customParam);
        getMainView().sendFormAction(view);
        // Records the progress page id for this task; the progress form removes it through
        // removeProgressPageId when it closes.
        setProgressPageId(showParameter.getPageId());
    }

}
