// Stand-in for the host platform: an entry grid has bound a page of rows (data: pageindex, pagerows, rowcount).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class EntryGridBindDataEvent extends EventObject {
    private final Map<String, Object> data;

    public EntryGridBindDataEvent(Object source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
