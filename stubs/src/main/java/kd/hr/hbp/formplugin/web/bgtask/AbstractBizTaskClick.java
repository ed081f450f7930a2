// Stand-in for the neighbouring module kd.hr.hbp: what happens when the user clicks a task in the task centre:
// a running task calls excuteOnRunningTask, an ended one excuteOnEndTask, on the view the centre was opened over.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

public abstract class AbstractBizTaskClick {
    private String taskId;
    private IFormView mainView;

    /** Handles a click on the task, from the task centre opened over the view. */
    public void click(String taskId, IFormView parentView) {
        this.taskId = taskId;
        this.mainView = parentView.getMainView();
        HRBackgroundTaskHelper.Task task = HRBackgroundTaskHelper.getInstance().getTask(taskId);
        if (task != null && task.isEnd()) {
            excuteOnEndTask(parentView);
        } else {
            excuteOnRunningTask(parentView);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** A progress form of this task is registered on the main view and still open. */
    public boolean isExistProgressForm() {
        String pageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(mainView, taskId);
        return pageId != null && mainView.getView(pageId) != null;
    }

    public void setProgressPageId(String pageId) {
        HRBackgroundTaskHelper.getInstance().setProgressPageId(mainView, taskId, pageId);
    }
}
