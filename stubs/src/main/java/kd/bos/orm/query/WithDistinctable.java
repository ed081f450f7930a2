// Stand-in for the host platform: the marker asking a count to count distinct values.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
