// Stand-in for the host platform: the series of a pie chart: its slices (item values), radius and centre.
package kd.bos.form.chart;

public class PieSeries extends Series {
    PieSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void addData(ItemValue item) {
        data.add(item);
        chart.draw();
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", inner + "," + outer);
    }

    public void setCenter(String x, String y) {
        props.put("center", x + "," + y);
    }
}
