// Stand-in for the host platform: one value of a chart series (a pie slice): its name, value and colour.
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Object value;
    private final String color;

    public ItemValue(String name, Object value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    @Override
    public String toString() {
        return name.replace('\u2001', ' ') + "=" + value + "(" + color + ")";
    }
}
