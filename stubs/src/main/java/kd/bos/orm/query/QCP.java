// Stand-in for the host platform: the compare operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String great_than = ">";
    public static final String less_than = "<";
    public static final String in = "in";
    public static final String is_notnull = "is not null";

    private QCP() {
    }
}
