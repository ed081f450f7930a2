// Stand-in for the host platform: a join under construction; on names the key pair, select the kept columns
// (a name of the one-list select is taken from the left side, else the right), finish gives the joined DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : fields) {
            if (left.getRowMeta().getFieldIndex(f, false) >= 0) {
                l.add(f);
            } else {
                r.add(f);
            }
        }
        this.leftFields = l.toArray(new String[0]);
        this.rightFields = r.toArray(new String[0]);
        return this;
    }

    /** The kept columns of each side; a name its side lacks is taken from the other side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : leftFields) {
            (has(left, f) || !has(right, f) ? l : r).add(f);
        }
        for (String f : rightFields) {
            (has(right, f) || !has(left, f) ? r : l).add(f);
        }
        this.leftFields = l.toArray(new String[0]);
        this.rightFields = r.toArray(new String[0]);
        return this;
    }

    private static boolean has(DataSet side, String f) {
        return side.getRowMeta().getFieldIndex(field(f), false) >= 0;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rf = rightFields == null ? rm.getFieldNames() : rightFields;
        String[] names = new String[lf.length + rf.length];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < lf.length; i++) {
            names[i] = alias(lf[i]);
            types[i] = lm.getDataTypes()[lm.getFieldIndex(field(lf[i]))];
        }
        for (int i = 0; i < rf.length; i++) {
            names[lf.length + i] = alias(rf[i]);
            types[lf.length + i] = rm.getDataTypes()[rm.getFieldIndex(field(rf[i]))];
        }
        return new DataSet(new RowMeta(names, types), () -> join(lm, rm, lf, rf, names.length));
    }

    private List<Object[]> join(RowMeta lm, RowMeta rm, String[] lf, String[] rf, int n) {
        List<Object[]> rights = new ArrayList<>(right.rest());
        List<Object[]> lefts = new ArrayList<>(left.rest());
        List<Object[]> result = new ArrayList<>();
        boolean[] rightUsed = new boolean[rights.size()];
        for (Object[] l : lefts) {
            boolean matched = false;
            for (int j = 0; j < rights.size(); j++) {
                if (matches(lm, rm, l, rights.get(j))) {
                    matched = true;
                    rightUsed[j] = true;
                    result.add(row(lm, rm, lf, rf, n, l, rights.get(j)));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                result.add(row(lm, rm, lf, rf, n, l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rights.size(); j++) {
                if (!rightUsed[j]) {
                    result.add(row(lm, rm, lf, rf, n, null, rights.get(j)));
                }
            }
        }
        return result;
    }

    private boolean matches(RowMeta lm, RowMeta rm, Object[] l, Object[] r) {
        for (String[] pair : on) {
            Object a = l[lm.getFieldIndex(pair[0])];
            Object b = r[rm.getFieldIndex(pair[1])];
            if (a == null || b == null || Values.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] row(RowMeta lm, RowMeta rm, String[] lf, String[] rf, int n, Object[] l, Object[] r) {
        Object[] out = new Object[n];
        for (int i = 0; i < lf.length; i++) {
            out[i] = l == null ? null : l[lm.getFieldIndex(field(lf[i]))];
        }
        for (int i = 0; i < rf.length; i++) {
            out[lf.length + i] = r == null ? null : r[rm.getFieldIndex(field(rf[i]))];
        }
        return out;
    }

    private static String field(String s) {
        return s.trim().split("(?i)\\s+as\\s+")[0].trim();
    }

    private static String alias(String s) {
        String[] parts = s.trim().split("(?i)\\s+as\\s+");
        return parts[parts.length - 1].trim();
    }
}
