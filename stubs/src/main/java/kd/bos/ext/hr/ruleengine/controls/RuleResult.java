// Stand-in for the neighbouring module kd.bos.ext.hr: the rule-engine control for the result of a rule (its result JSON).
package kd.bos.ext.hr.ruleengine.controls;

public class RuleResult extends RuleControl {
}
