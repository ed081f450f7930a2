// Stand-in for the host platform: a combo (drop-down) field; its value is the item's value string.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();
    private int showStyle;

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public int getShowStyle() {
        return showStyle;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
