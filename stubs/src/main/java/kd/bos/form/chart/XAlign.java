// Stand-in for the host platform: horizontal alignment of a chart's legend.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
