package kd.swc.hpdi.business.cloudcolla.fieldrule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The collaboration triggers (hsbs_triggercolla) whose fields a field rule may set.
 */
public class TriggerFieldHelper {

    private TriggerFieldHelper() {
    }

    /**
     * The triggers with their entity object, parameter rows and execution-parameter rows.
     */
    public static DynamicObject[] getTriggerListByIds(List<Long> triggerCollaIds) {
        return new HRBaseServiceHelper("hsbs_triggercolla").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", triggerCollaIds)});
    }
}
