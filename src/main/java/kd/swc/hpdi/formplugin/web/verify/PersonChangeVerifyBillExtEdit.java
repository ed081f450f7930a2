package kd.swc.hpdi.formplugin.web.verify;

import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * 人员异动校验单
 */
public class PersonChangeVerifyBillExtEdit extends SWCCoreBaseBillEdit {

}
