// Stand-in for the neighbouring module kd.swc.hsbp: reads and writes a declared field, private or inherited, by name.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * Value of the field named fieldName on obj, looked up through obj's class and its superclasses.
     * Returns null when no such field exists.
     */
    public static Object getFieldValue(String fieldName, Object obj) {
        Field field = FieldUtils.getField(obj.getClass(), fieldName, true);
        if (field == null) {
            return null;
        }
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the field named fieldName on obj, looked up through obj's class and its superclasses.
     * Fails with IllegalArgumentException when no such field exists.
     */
    public static void setFieldValue(String fieldName, Object obj, Object value) {
        try {
            FieldUtils.writeField(obj, fieldName, value, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
