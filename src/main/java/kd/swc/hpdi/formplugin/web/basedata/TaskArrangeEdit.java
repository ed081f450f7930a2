/*
 * Declares a base-data plugin with no members, relying entirely on AbstractBasePlugIn.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import kd.bos.base.AbstractBasePlugIn;

public class TaskArrangeEdit extends AbstractBasePlugIn {
}
