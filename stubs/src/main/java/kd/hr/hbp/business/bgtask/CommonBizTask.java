// Stand-in for the neighbouring module kd.hr.hbp: the base of a background task of the task centre; the helper
// sets its task id and runs execute on a worker thread with the starter's request context.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Reports the task's percentage to the task centre. */
    public void feedbackProgress(int progress) {
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, "", null);
    }
}
