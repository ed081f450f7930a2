// Stand-in for the host platform: a field in design-time metadata; it makes the runtime property of its kind.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public class Field {
    private String id;
    private String key;
    private String fieldName;
    private boolean mustInput;
    private Object defValue;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** The runtime property this field makes. */
    public FieldProp createDynamicProperty() {
        FieldProp p = newProperty();
        p.setName(key);
        p.setMustInput(mustInput);
        if (fieldName != null) {
            p.setDisplayName(new LocaleString(fieldName));
        }
        return p;
    }

    protected FieldProp newProperty() {
        return new TextProp();
    }
}
