// Stand-in for the host platform: a read-once set of rows (read lazily from its source), with copy, order by,
// group by and join, each giving a new DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import kd.bos.standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;
    private List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        if (rows == null) {
            rows = source.get();
        }
        return rows.subList(cursor, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return !rest().isEmpty();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    public void close() {
        rows = new ArrayList<>();
        cursor = 0;
    }

    /** A copy with its own cursor; reading either leaves the other unread. */
    public DataSet copy() {
        List<Object[]> snapshot = new ArrayList<>(rest());
        return new DataSet(rowMeta, () -> new ArrayList<>(snapshot));
    }

    /** Orders by the fields ("name" or "name desc"). */
    public DataSet orderBy(String[] fields) {
        DataSet from = this;
        return new DataSet(rowMeta, () -> {
            List<Object[]> list = new ArrayList<>(from.rest());
            list.sort((a, b) -> {
                for (String f : fields) {
                    String[] parts = f.trim().split("\\s+");
                    int i = rowMeta.getFieldIndex(parts[0]);
                    int c = Values.compare(a[i], b[i]);
                    if (c != 0) {
                        return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                    }
                }
                return 0;
            });
            return list;
        });
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(rowMeta.getFieldNames());
    }
}
