package kd.swc.hpdi.business.cloudcolla;

import java.util.List;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The save check of the collaboration rules (hpdi_collarule*): each message the form hands over in the option
 * batchValidPolicyResultMsgList (a field rule that must be set, a default result without its value) is an error of
 * the rule, and the save fails; without them the save goes on.
 */
public class CollaRuleSaveCheckService implements BiConsumer<List<DynamicObject>, OperationResult> {
    private final OperateOption option;

    public CollaRuleSaveCheckService(OperateOption option) {
        this.option = option;
    }

    @Override
    public void accept(List<DynamicObject> rules, OperationResult result) {
        List<String> messages = JSON.parseArray(option.getVariableValue("batchValidPolicyResultMsgList", "[]"), String.class);
        for (DynamicObject rule : rules) {
            messages.forEach(message -> result.addErrorInfo(new OperateErrorInfo("colla_rule_policy", message, rule.getPkValue())));
        }
    }
}
