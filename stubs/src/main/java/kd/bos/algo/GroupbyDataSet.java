// Stand-in for the host platform: a group by under construction; count and sum add columns, finish gives the
// grouped DataSet (groups ordered by their keys).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /**
     * This stub offers only count and sum to add aggregate columns, unlike the host's
     * GroupbyDataSet, which also offers max, min and avg.
     */
    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta in = source.getRowMeta();
        int n = keys.length + aggregates.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < keys.length; i++) {
            names[i] = keys[i];
            types[i] = in.getDataTypes()[in.getFieldIndex(keys[i])];
        }
        for (int i = 0; i < aggregates.size(); i++) {
            names[keys.length + i] = aggregates.get(i)[2];
            types[keys.length + i] = "count".equals(aggregates.get(i)[0]) ? DataType.IntegerType : DataType.AnyType;
        }
        return new DataSet(new RowMeta(names, types), () -> group(in, n));
    }

    private List<Object[]> group(RowMeta in, int n) {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row[in.getFieldIndex(k)]);
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[n];
                for (int i = 0; i < keys.length; i++) {
                    out[i] = key.get(i);
                }
                groups.put(key, out);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] a = aggregates.get(i);
                int at = keys.length + i;
                Object v = a[1] == null ? null : row[in.getFieldIndex(a[1])];
                switch (a[0]) {
                    case "count":
                        out[at] = out[at] == null ? 1 : (Integer) out[at] + 1;
                        break;
                    case "sum":
                        if (v != null) {
                            BigDecimal add = (BigDecimal) Values.convert(BigDecimal.class, v);
                            out[at] = out[at] == null ? add : ((BigDecimal) out[at]).add(add);
                        }
                        break;
                    case "max":
                        out[at] = out[at] == null || (v != null && Values.compare(v, out[at]) > 0) ? v : out[at];
                        break;
                    default:
                        out[at] = out[at] == null || (v != null && Values.compare(v, out[at]) < 0) ? v : out[at];
                        break;
                }
            }
        }
        List<Object[]> result = new ArrayList<>(groups.values());
        result.sort((a, b) -> {
            for (int i = 0; i < keys.length; i++) {
                int c = Values.compare(a[i], b[i]);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return result;
    }

    @Override
    public String toString() {
        return "GroupBy" + Arrays.toString(keys);
    }
}
