// Stand-in for the neighbouring module kd.hr.hbp: null-safe string comparison over commons-lang3.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    private HRStringUtils() {
    }

    /** Null-safe equality: two nulls are equal, null and a string are not. */
    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }
}
