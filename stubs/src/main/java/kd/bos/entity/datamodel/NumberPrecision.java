// Stand-in for the host platform: a number shown at a field's scale (with an optional sign text before it).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberPrecision {
    private final int scale;
    private final String sign;
    private final boolean showThousands;
    private final BigDecimal value;

    public NumberPrecision(int scale, String sign, boolean showThousands, BigDecimal value) {
        this.scale = scale;
        this.sign = sign;
        this.showThousands = showThousands;
        this.value = value;
    }

    @Override
    public String toString() {
        BigDecimal v = value.setScale(scale, RoundingMode.HALF_UP);
        String text = showThousands ? new java.text.DecimalFormat(scale > 0 ? "#,##0." + repeat(scale) : "#,##0").format(v)
                : v.toPlainString();
        return sign == null ? text : sign + text;
    }

    private static String repeat(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('0');
        }
        return sb.toString();
    }
}
