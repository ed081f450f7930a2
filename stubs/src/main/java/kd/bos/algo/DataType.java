// Stand-in for the host platform: the type of a DataSet column.
package kd.bos.algo;

public class DataType implements java.io.Serializable {
    public static final DataType AnyType = new DataType("Any");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
