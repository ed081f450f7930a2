// Stand-in for the host platform: a design-time group of entry grid columns under one merged header.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldGroupAp {
    private String key;
    private LocaleString name;
    private boolean merge;
    private String textAlign;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
