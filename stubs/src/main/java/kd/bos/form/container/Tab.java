// Stand-in for the host platform: a tab control; the active page is recorded on the view.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.standin.Host;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private final List<TabBatchCloseListener> tabBatchCloseListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void addTabBatchCloseListener(TabBatchCloseListener listener) {
        tabBatchCloseListeners.add(listener);
    }

    /** Selects a page from code: it becomes the active one; the select listeners are not fired. */
    public void selectTab(String tabPageKey) {
        activeTab(tabPageKey);
    }

    /** The user selects a page: it becomes the active one and the select listeners fire. */
    public void select(String tabPageKey) {
        activeTab(tabPageKey);
        TabSelectEvent e = new TabSelectEvent(this, tabPageKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }

    /** The pages of forms opened into this tab (open style target key), keyed by their page ids. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (IFormView v : Host.get().views()) {
            if (key.equals(v.getFormShowParameter().getOpenStyle().getTargetKey())
                    && view.getPageId().equals(v.getFormShowParameter().getParentPageId())) {
                Control page = new Container();
                page.setKey(v.getPageId());
                page.setView(view);
                items.add(page);
            }
        }
        return items;
    }

    public void activeTab(String tabPageKey) {
        view.updateControlState(key, "activetab", tabPageKey);
    }

    public String getCurrentTab() {
        Object t = view.getControlState(key, "activetab");
        return t == null ? null : t.toString();
    }
}
