package kd.swc.hpdi.business.msgreceive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Matches received core-HR messages to the task arrangement that handles them.
 */
public class TaskCenterCreateAsyncHelper {
    private static final TaskCenterCreateAsyncHelper INSTANCE = new TaskCenterCreateAsyncHelper();

    public static TaskCenterCreateAsyncHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The audited, enabled task arrangement of a message subscription created by an org, of the given arrangement
     * class (the class in use when empty); null when there is none.
     */
    public DynamicObject matchTaskRuleDyobj(String msgSubNo, Long orgId, String taskArrangeClass) {
        String entity = SWCStringUtils.isEmpty(taskArrangeClass)
                ? HPDICloudCollaHelper.getInstance().getCurrentTaskArrangeNumber() : taskArrangeClass;
        return new SWCDataServiceHelper(entity).loadDynamicObject(new QFilter[]{new QFilter("msgsubscriber.number", "=", msgSubNo),
            new QFilter("createorg", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }
}
