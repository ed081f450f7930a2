/*
 * An empty base-data plugin that adds nothing to AbstractBasePlugIn's default behaviour.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import kd.bos.base.AbstractBasePlugIn;

public class TaskRuleEdit extends AbstractBasePlugIn {
    
}
