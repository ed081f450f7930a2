package kd.sdk.swc.hpdi.common.events.bizdata;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;

/**
 * A hyperlink click of a business data list as an extension sees it: the list view and the
 * click's args (cancelling them skips the list's own handling).
 */
public class BizDataHyperLinkClickArgs {

    private IFormView view;

    private HyperLinkClickArgs args;

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setArgs(HyperLinkClickArgs args) {
        this.args = args;
    }

    public IFormView getView() {
        return view;
    }

    public HyperLinkClickArgs getArgs() {
        return args;
    }
}
