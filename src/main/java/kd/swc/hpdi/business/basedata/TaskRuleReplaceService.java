package kd.swc.hpdi.business.basedata;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The service of a task rule's audit and enable (hpdi_taskrule, hpdi_taskarrange), run before the rules are audited or
 * enabled: when the user agreed to replace (the option carries the confirm marker of the form or of the list), the
 * other audited, enabled rules of each rule's create org and subscriber are disabled.
 */
public class TaskRuleReplaceService implements BiConsumer<List<DynamicObject>, OperationResult> {
    /** The markers of a confirmed replace: the form's audit, the list's audit, the form's and the list's enable. */
    private static final String[] CONFIRMED = {"afterconfirm", "audit_afterconfirm", "enable_afterconfirm"};

    private final OperateOption option;

    public TaskRuleReplaceService(OperateOption option) {
        this.option = option;
    }

    @Override
    public void accept(List<DynamicObject> rules, OperationResult result) {
        if (Stream.of(CONFIRMED).allMatch(marker -> option.getVariableValue(marker, null) == null)) {
            return;
        }
        for (DynamicObject rule : rules) {
            String formId = rule.getDynamicObjectType().getName();
            DynamicObject[] replaced = TaskRuleHelper.getEnabledRules(rule.getLong("createorg.id"),
                    rule.getLong("msgsubscriber.id"), rule.getLong("boid"), formId);
            for (DynamicObject other : replaced) {
                other.set("enable", "0");
            }
            new SWCDataServiceHelper(formId).save(replaced);
        }
    }
}
