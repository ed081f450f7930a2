// Stand-in for the host platform: vertical alignment of a chart's legend.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
