// Stand-in for the host platform: the column names and types of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta implements java.io.Serializable {
    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
        this.dataTypes = dataTypes;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType[] getDataTypes() {
        return dataTypes.clone();
    }

    /** The index of a column (names are matched ignoring case), or -1. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(fieldNames));
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }
}
