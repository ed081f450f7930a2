package kd.swc.hpdi.business.cloudcolla.fieldrule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;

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
        return PayRollActGrpHelper.getTriggerListByIds(triggerCollaIds);
    }
}
