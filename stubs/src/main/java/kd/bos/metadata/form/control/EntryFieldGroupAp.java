// Stand-in for the host platform: a design-time group of entry grid columns under one merged header.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldGroupAp {
    private String key;
    private LocaleString name;
    private boolean merge;
    private String textAlign;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
