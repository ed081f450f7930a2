// Stand-in for the host platform: a column of a list: its key, the field it shows, caption and visibility.
package kd.bos.list;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;

public interface IListColumn {
    String getKey();

    void setKey(String key);

    String getListFieldKey();

    void setListFieldKey(String listFieldKey);

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    int getVisible();

    void setVisible(int visible);

    void setFixed(boolean fixed);

    /** Adds the field the column shows to the fields a query selects. */
    void addFieldSet(Map<String, ListField> fieldSet, EntityType entityType, boolean ignoreF7, boolean ignoreMul,
            boolean ignoreLocale);
}
