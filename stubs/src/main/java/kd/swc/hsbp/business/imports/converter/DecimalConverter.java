// Stand-in for the neighbouring module kd.swc.hsbp: turns the text of a decimal cell into a number within the
// field's range ("[min,max]") at the field's scale; other text is refused.
package kd.swc.hsbp.business.imports.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DecimalConverter {
    private final String dataScope;
    private final Integer precision;
    private final Integer scale;

    public DecimalConverter(String dataScope, Integer precision, Integer scale) {
        this.dataScope = dataScope;
        this.precision = precision;
        this.scale = scale;
    }

    public BigDecimal convert(String text) {
        BigDecimal value;
        try {
            value = new BigDecimal(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("“{0}”不是有效的数字。", "DecimalConverter_0", "swc-hsbp-business", text));
        }
        if (scale != null) {
            value = value.setScale(scale, RoundingMode.HALF_UP);
        }
        String scope = dataScope == null ? "" : dataScope.replaceAll("[\\[\\]()\\s]", "");
        String[] bounds = scope.split(",");
        if (bounds.length == 2 && ((!bounds[0].isEmpty() && value.compareTo(new BigDecimal(bounds[0])) < 0)
                || (!bounds[1].isEmpty() && value.compareTo(new BigDecimal(bounds[1])) > 0))) {
            throw new KDBizException(ResManager.loadKDString("“{0}”超出取值范围{1}。", "DecimalConverter_1", "swc-hsbp-business", text, dataScope));
        }
        if (precision != null && precision > 0 && value.precision() > precision) {
            throw new KDBizException(ResManager.loadKDString("“{0}”超出精度{1}。", "DecimalConverter_2", "swc-hsbp-business", text, precision));
        }
        return value;
    }
}
