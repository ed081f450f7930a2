// Stand-in for the host platform: a bar series of a histogram chart.
package kd.bos.form.chart;

import java.util.Arrays;

public class BarSeries extends Series {
    BarSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void setData(Number[] values) {
        data.clear();
        data.addAll(Arrays.asList(values));
        chart.draw();
    }

    public void setBarWidth(String width) {
        props.put("barWidth", width);
    }
}
