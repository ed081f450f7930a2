// Stand-in for the host platform: a plain list column showing one field.
package kd.bos.list;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.ListVisible;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private int visible = ListVisible.DEFAULT.getVisible();
    private boolean fixed;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void addFieldSet(Map<String, ListField> fieldSet, EntityType entityType, boolean ignoreF7, boolean ignoreMul,
            boolean ignoreLocale) {
        fieldSet.putIfAbsent(listFieldKey, new ListField(listFieldKey));
    }
}
