// Stand-in for the neighbouring module kd.swc.hsbp: the common base of salary-cloud bill edit plug-ins (the host's bill plug-in behaviour; its subclasses use only the inherited view, model and controls).
package kd.swc.hsbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class SWCCoreBaseBillEdit extends AbstractBillPlugIn {
}
