// Stand-in for the host platform: a carousel that turns through messages; the texts it is given are recorded on
// the view (state "messages").
package kd.bos.ext.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class MessageCarouselContainer extends Container {
    /** Each item maps a control key of the carousel's template to its properties (e.g. "labelap" -> {"text": ...}). */
    @SuppressWarnings("unchecked")
    public void setData(List<Map<String, Object>> data) {
        List<Object> texts = new ArrayList<>();
        for (Map<String, Object> item : data) {
            for (Object props : item.values()) {
                texts.add(props instanceof Map ? ((Map<String, Object>) props).get("text") : props);
            }
        }
        view.updateControlState(key, "messages", texts);
    }
}
