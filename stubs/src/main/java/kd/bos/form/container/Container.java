// Stand-in for the host platform: a panel holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        view.updateControlState(key, "collapse", collapse);
    }
}
