// Stand-in for the host platform: one selected row of a list: its primary key and row index.
package kd.bos.entity.datamodel;

public class ListSelectedRow implements java.io.Serializable {
    private Object primaryKeyValue;
    private int rowKey;
    private String name;
    private String number;
    private String billStatus;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
