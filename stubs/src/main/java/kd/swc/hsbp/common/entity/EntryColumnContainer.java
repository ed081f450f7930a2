// Stand-in for the neighbouring module kd.swc.hsbp: a column of an entry grid as exports see it: field key,
// caption, field type, visibility and alignment.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class EntryColumnContainer implements Serializable {
    private String key;
    private LocaleString header;
    private String type;
    private boolean visible = true;
    private String textAlign;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getHeader() {
        return header;
    }

    public void setHeader(LocaleString header) {
        this.header = header;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
