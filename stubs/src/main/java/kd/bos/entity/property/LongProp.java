// Stand-in for the host platform: a long field, such as a primary key or a reference id.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name) {
        this();
        setName(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
