// Stand-in for the neighbouring module kd.swc.hsbp: a field column to build in a grid made at run time: its design
// field (which gives the property and the edit) and how the column shows.
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.xdb.util.Pair;

/**
 * Holds one grid column's settings as plain fields with getters and setters; the design field is
 * transient, so Java serialization drops it, and isMustInput reads a null flag as false.
 */
public class FieldParamContainer extends EntryParamContainer {
    private transient Field field;
    private String name;
    private String lock;
    private String visible;
    private String width;
    private String textAlign;
    private Boolean mustInput = Boolean.FALSE;
    private String mask;
    private boolean hidden;
    private boolean hyperlink;
    private Pair<String, String>[] pairs;
    private Integer scale;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(mustInput);
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public Pair<String, String>[] getPairs() {
        return pairs;
    }

    public void setPairs(Pair<String, String>[] pairs) {
        this.pairs = pairs;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
