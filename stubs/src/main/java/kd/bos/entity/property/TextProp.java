// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
