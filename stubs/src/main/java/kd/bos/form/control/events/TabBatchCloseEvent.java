// Stand-in for the host platform: several tab pages closed at once.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabBatchCloseEvent extends EventObject {
    public TabBatchCloseEvent(Object source) {
        super(source);
    }
}
