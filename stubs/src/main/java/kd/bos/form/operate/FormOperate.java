// Stand-in for the host platform: an operation of a form (save, submit, audit, delete, new, refresh, donothing...).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate implements kd.bos.entity.operate.IEntityOperate {
    private final String operateKey;
    private final String operateType;
    private final OperateOption option;
    private final transient IFormView view;
    private String confirmMessage;
    private boolean cancelRefresh;

    public FormOperate(IFormView view, String operateKey, String operateType, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    @Override
    public boolean isCancelRefresh() {
        return cancelRefresh;
    }
}
