/*
 * A bill edit plugin that adds nothing beyond SWCCoreBaseBillEdit.
 */
package kd.swc.hpdi.formplugin.web.verify;

import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class TaxEmployeementExtEdit extends SWCCoreBaseBillEdit {
}
