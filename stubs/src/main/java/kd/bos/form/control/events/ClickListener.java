// Stand-in for the host platform: hears clicks on a button, label or vector.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }

    default void beforeClick(BeforeClickEvent evt) {
    }
}
