// Stand-in for the neighbouring module kd.swc.hsbp: the compare types of the grids' column filters and the QFilter
// operator each stands for; transferValue turns the filter's value into what the operator compares with.
package kd.swc.hsbp.common.constants;

import java.util.HashMap;
import java.util.Map;

public final class SWCCompareTypeConstants {
    private static final Map<String, Object> COMPARE_TYPES = new HashMap<>(16);

    static {
        COMPARE_TYPES.put("67", "=");
        COMPARE_TYPES.put("83", "!=");
        COMPARE_TYPES.put("17", ">");
        COMPARE_TYPES.put("18", ">=");
        COMPARE_TYPES.put("19", "<");
        COMPARE_TYPES.put("20", "<=");
        COMPARE_TYPES.put("59", "like");
        COMPARE_TYPES.put("58", "not like");
        COMPARE_TYPES.put("60", "like");
        COMPARE_TYPES.put("211", "like");
        COMPARE_TYPES.put("36", "is null");
        COMPARE_TYPES.put("37", "is not null");
    }

    private SWCCompareTypeConstants() {
    }

    public static Map<String, Object> getCompareTypeMap() {
        return COMPARE_TYPES;
    }

    /** "like" compares take %value% (60: value%, 211: %value); the others the value itself. */
    public static Object transferValue(String compareType, Object value) {
        if (value == null) {
            return null;
        }
        switch (compareType) {
            case "59":
            case "58":
                return "%" + value + "%";
            case "60":
                return value + "%";
            case "211":
                return "%" + value;
            default:
                return value;
        }
    }
}
