package kd.swc.hpdi.formplugin.web.bizdata;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataListExtPlugin;

/**
 * The default extension of the business data lists: it keeps the list's own hyperlink handling.
 */
public class BizDataListExtPlugin implements IBizDataListExtPlugin {
}
