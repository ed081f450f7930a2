// Stand-in for the host platform: a pair of values.
package kd.bos.xdb.util;

public class Pair<A, B> implements java.io.Serializable {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
