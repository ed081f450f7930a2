// Stand-in for the host platform: a query condition (property, compare operator, value) with and/or nests;
// the store evaluates it over its rows. and()/or() add to this filter and return it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Holds one condition plus a list of and/or nests that the store evaluates itself. of() reads only
 * the first three space-separated parts, so "1 = 1" gives property "1", operator "=" and value
 * "1"; only the first param is used. The serialized text is this stub's own JSON, which only
 * fromSerializedString reads back.
 */
public class QFilter implements Serializable {
    public static final String equals = QCP.equals;
    public static final String in = QCP.in;

    private String property;
    private String cp;
    private Object value;
    private final List<String> ops = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** A filter from a simple expression "property op value", such as "1 = 1". */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+", 3);
        Object value = params.length > 0 ? params[0] : parts[2].replace("'", "");
        return new QFilter(parts[0], parts[1], value);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ops.add("and");
            nests.add(other);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            ops.add("or");
            nests.add(other);
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<String> getNestOps() {
        return ops;
    }

    public List<QFilter> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value);
        JSONArray ns = new JSONArray();
        for (int i = 0; i < nests.size(); i++) {
            JSONObject n = nests.get(i).toJson();
            n.put("op", ops.get(i));
            ns.add(n);
        }
        o.put("n", ns);
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), o.get("v"));
        JSONArray ns = o.getJSONArray("n");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            JSONObject n = ns.getJSONObject(i);
            f.ops.add(n.getString("op"));
            f.nests.add(fromJson(n));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + (value == null ? "" : " " + value));
        for (int i = 0; i < nests.size(); i++) {
            sb.append(' ').append(ops.get(i)).append(' ').append(nests.get(i));
        }
        return sb.append(')').toString();
    }
}
