// Stand-in for the host platform: a form's enabled code rule; the module only asks whether a form has one.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
