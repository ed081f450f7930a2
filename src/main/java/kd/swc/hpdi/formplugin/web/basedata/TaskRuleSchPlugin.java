/*
 * Empty form plugin with no behaviour beyond AbstractFormPlugin.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskRuleSchPlugin extends AbstractFormPlugin {
}
