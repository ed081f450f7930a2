// Stand-in for the host platform: a tab control; the active page is recorded on the view.
package kd.bos.form.container;

public class Tab extends Container {
    public void activeTab(String tabPageKey) {
        view.updateControlState(key, "activetab", tabPageKey);
    }

    public String getCurrentTab() {
        Object t = view.getControlState(key, "activetab");
        return t == null ? null : t.toString();
    }
}
