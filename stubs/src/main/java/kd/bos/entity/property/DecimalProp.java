// Stand-in for the host platform: a decimal field with its precision and scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int precision = 23;
    private int scale = 10;
    private boolean enableNull;
    private boolean zeroShow;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The range the field accepts, as "[min,max]". */
    public String getDataScope() {
        StringBuilder nines = new StringBuilder();
        for (int i = 0; i < precision - scale; i++) {
            nines.append('9');
        }
        return "[-" + nines + "," + nines + "]";
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public Object getDefaultValue() {
        return enableNull ? null : BigDecimal.ZERO;
    }
}
