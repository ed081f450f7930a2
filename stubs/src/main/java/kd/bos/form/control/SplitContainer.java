// Stand-in for the host platform: a container split in two panels; hiding a panel and collapsing are recorded.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public void hidePanel(SplitDirection direction, boolean hide) {
        view.updateControlState(key, "hide " + direction, hide);
    }
}
