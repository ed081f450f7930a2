// Stand-in for the host platform: the event when the user searches with the list's filter container.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
