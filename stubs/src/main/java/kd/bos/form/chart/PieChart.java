// Stand-in for the host platform: a pie chart control.
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(this, name);
        series.add(s);
        draw();
        return s;
    }
}
