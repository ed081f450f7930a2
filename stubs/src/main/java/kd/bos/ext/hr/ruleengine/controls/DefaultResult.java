// Stand-in for the neighbouring module kd.bos.ext.hr: the rule-engine control for the default result of a policy (result JSON).
package kd.bos.ext.hr.ruleengine.controls;

public class DefaultResult extends RuleControl {
}
