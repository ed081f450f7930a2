// Stand-in for the host platform: a series of a chart; changing its data redraws the chart's recorded state.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Series {
    protected final Chart chart;
    protected final String name;
    protected final List<Object> data = new ArrayList<>();
    protected final Map<String, Object> props = new LinkedHashMap<>();
    protected String color;

    Series(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
        chart.draw();
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        return name + (color == null ? "" : "(" + color + ")") + ": " + data;
    }
}
