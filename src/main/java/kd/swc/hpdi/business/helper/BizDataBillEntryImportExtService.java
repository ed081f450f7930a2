package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;

/**
 * The standard implementation of the import template's extension point: it sets no default values.
 */
public class BizDataBillEntryImportExtService implements IBizDataBillEntryImportExtPlugin {
}
