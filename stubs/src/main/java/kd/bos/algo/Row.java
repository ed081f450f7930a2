// Stand-in for the host platform: one row of a DataSet, read by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.Values;

public class Row implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : (BigDecimal) Values.convert(BigDecimal.class, v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : (Boolean) Values.convert(Boolean.class, v);
    }

    Object[] values() {
        return values;
    }
}
