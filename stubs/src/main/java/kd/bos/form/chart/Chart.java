// Stand-in for the host platform: the base of chart controls; what a plug-in draws (series, axes, title, legend)
// is recorded on the view as control states, so that it can be printed and checked.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    private final Map<String, Object> titleProps = new LinkedHashMap<>();
    private final Map<String, Object> legendProps = new LinkedHashMap<>();

    public void setName(LocaleString name) {
        view.updateControlState(key, "name", name == null ? null : name.getLocaleValue());
    }

    public void setShowTooltip(boolean show) {
        view.updateControlState(key, "tooltip", show);
    }

    public void setShowTitle(boolean show) {
        view.updateControlState(key, "title", show ? titleProps.toString() : "hidden");
    }

    public void setShowLegend(boolean show) {
        view.updateControlState(key, "legend", show ? legendProps.toString() : "hidden");
    }

    public void setTitlePropValue(String prop, Object value) {
        titleProps.put(prop, value);
    }

    public void setLegendPropValue(String prop, Object value) {
        legendProps.put(prop, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        legendProps.put("left", x.name());
        legendProps.put("top", y.name());
    }

    public void clearData() {
        series.clear();
        draw();
    }

    /** The series drawn so far, as "name: data" items. */
    public List<String> getSeriesTexts() {
        List<String> texts = new ArrayList<>();
        for (Series s : series) {
            texts.add(s.toString());
        }
        return texts;
    }

    void draw() {
        view.updateControlState(key, "series", getSeriesTexts());
    }
}
