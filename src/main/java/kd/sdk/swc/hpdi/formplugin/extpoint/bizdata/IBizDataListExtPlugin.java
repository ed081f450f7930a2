package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataHyperLinkClickArgs;

/**
 * Extension point of the business data lists. An extension may handle a hyperlink click and
 * cancel the list's own handling through the click args.
 */
public interface IBizDataListExtPlugin {

    /** Called on a hyperlink click of the list, before its own handling; does nothing by default. */
    default void billListHyperLinkClick(BizDataHyperLinkClickArgs args) {
    }
}
