// Stand-in for the host platform: a bar chart control with its axes and bar series.
package kd.bos.form.chart;

import java.util.Arrays;

public class HistogramChart extends Chart {
    public Axis createXAxis(String name, String[] categories) {
        view.updateControlState(key, "xAxis", Arrays.asList(categories));
        return new Axis(name);
    }

    public Axis createYAxis(String name) {
        return new Axis(name);
    }

    public BarSeries createSeries(String name) {
        BarSeries s = new BarSeries(this, name);
        series.add(s);
        draw();
        return s;
    }
}
