// Stand-in for the host platform: one link of a list's operation column: the operation it runs.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
