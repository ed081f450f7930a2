// Stand-in for the host platform: a panel holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The controls this container holds. */
    public java.util.List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        view.updateControlState(key, "collapse", collapse);
    }
}
