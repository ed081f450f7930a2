// Stand-in for the host platform: the design-time column of an entry grid: its field and how it shows.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.standin.Controls;

/**
 * Holds a design-time grid column; in its client map the id falls back to the key, name and width
 * take their locale values, and mustInput holds if either the column or its field requires input,
 * while buildRuntimeControl gives the edit control the column key.
 */
public class EntryFieldAp {
    private String id;
    private String key;
    private LocaleString name;
    private Field field;
    private String lock;
    private String textAlign;
    private String fieldTextAlign;
    private boolean fireUpdEvt;
    private int comboShowStyle;
    private LocaleString width;
    private boolean hidden;
    private boolean hyperlink;
    private boolean mustInput;
    private String visible;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The column as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("id", id == null ? key : id);
        col.put("key", key);
        col.put("name", name == null ? null : name.getLocaleValue());
        col.put("lock", lock);
        col.put("mustInput", mustInput || field != null && field.isMustInput());
        col.put("hidden", hidden);
        col.put("hyperlink", hyperlink);
        col.put("visible", visible);
        col.put("width", width == null ? null : width.getLocaleValue());
        col.put("textAlign", textAlign);
        col.put("fieldTextAlign", fieldTextAlign);
        col.put("fireUpdEvt", fireUpdEvt);
        col.put("comboShowStyle", comboShowStyle);
        return col;
    }

    /** The edit control of the column at run time: the one a form builds for its field (a text without one). */
    public Control buildRuntimeControl() {
        Control c = Controls.create(null, field == null ? new TextProp() : field.createDynamicProperty());
        c.setKey(key);
        return c;
    }
}
