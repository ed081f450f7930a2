// Stand-in for the host platform: a column of a list's quick search.
package kd.bos.filter;

public class FastFilterColumn extends FilterColumn {
    public FastFilterColumn(String fieldName) {
        super(fieldName);
    }
}
