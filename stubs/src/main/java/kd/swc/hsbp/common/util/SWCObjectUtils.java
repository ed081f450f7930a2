// Stand-in for the neighbouring module kd.swc.hsbp: emptiness and equality tests over values, rows and collections.
package kd.swc.hsbp.common.util;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCObjectUtils {
    /** Null, an empty text, an empty collection, map or array; a row is never empty. */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /** Two rows are equal when they are the same entity's row with the same id; other values by equals. */
    public static boolean equals(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return Objects.equals(x.getDynamicObjectType().getName(), y.getDynamicObjectType().getName())
                    && Objects.equals(x.getPkValue(), y.getPkValue());
        }
        return Objects.equals(a, b);
    }
}
