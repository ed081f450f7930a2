// Stand-in for the neighbouring module kd.swc.hsbp: JSON text to and from Java objects over fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

public class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /** Object (bean, list, map) to JSON text. */
    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** JSON text to an object of the given class; properties the class lacks are ignored. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return cast(json, clazz, true);
    }

    /**
     * JSON text to an object of the given class. With ignoreUnknown false, a property the class has
     * no setter or field for is an error.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        int features = Feature.config(JSON.DEFAULT_PARSER_FEATURE, Feature.IgnoreNotMatch, ignoreUnknown);
        return parse(json, clazz, features);
    }

    /**
     * JSON text to a generic container, e.g. cast(json, List.class, TreeNode.class) gives a list whose
     * elements are TreeNode objects.
     */
    public static <T> T cast(String json, Class<T> containerClass, Class<?>... elementClasses) throws IOException {
        Type type = new ParameterizedTypeImpl(elementClasses, null, containerClass);
        return parse(json, type, JSON.DEFAULT_PARSER_FEATURE);
    }

    private static <T> T parse(String json, Type type, int features) throws IOException {
        try {
            return JSON.parseObject(json, type, ParserConfig.getGlobalInstance(), features);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
