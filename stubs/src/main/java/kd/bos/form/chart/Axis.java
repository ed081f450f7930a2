// Stand-in for the host platform: an axis of a chart.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();

    Axis(String name) {
        this.name = name;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }
}
