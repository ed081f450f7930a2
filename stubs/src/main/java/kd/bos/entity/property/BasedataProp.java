// Stand-in for the host platform: a base-data field; its value is the referenced row, its id is kept in <name>_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private String displayProp = "name";

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getRefIdPropName() {
        return getName() + "_id";
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The text the field shows for a row: its display property, else its number. */
    public String getDisplayValue(DynamicObject value) {
        if (value == null) {
            return null;
        }
        String prop = value.containsProperty(displayProp) ? displayProp : "number";
        if (!value.containsProperty(prop)) {
            return String.valueOf(value.getPkValue());
        }
        Object v = value.get(prop);
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v == null ? null : String.valueOf(v);
    }
}
