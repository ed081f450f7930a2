// Stand-in for the neighbouring module kd.bos.ext.hr: the rule-engine control for the condition of a rule (its filter JSON).
package kd.bos.ext.hr.ruleengine.controls;

public class RuleCondition extends RuleControl {
}
