/*
 * Hooks the save operation of a sub-API setting form. Before save runs, the result of
 * validateMappedFieldKey decides whether the operation is cancelled. Confirm boxes that close with
 * the CALLBACK_SAVE_CONFIRM id are routed to saveConfirmCallBack. Other operation keys and
 * callback ids get only the base-class handling.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * SubApiSetSaveConfirmEdit:保存时候的二次校验弹框<br>
 *
 */
public class SubApiSetSaveConfirmEdit extends SWCDataBaseEdit implements ClickListener {

    /**
     * Callback id that ties a save confirmation box to saveConfirmCallBack.
     */
    private static final String CALLBACK_SAVE_CONFIRM = "CALLBACK_SAVE_CONFIRM";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                beforeSaveOperation(args);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the save when validateMappedFieldKey returns false; a true result lets it continue.
     */
    private void beforeSaveOperation(BeforeDoOperationEventArgs args) {
        args.setCancel(!validateMappedFieldKey());
    }

    private boolean validateMappedFieldKey() {
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case CALLBACK_SAVE_CONFIRM:
                saveConfirmCallBack(messageBoxClosedEvent);
                break;
            default: 
                break;
        }
    }

    private void saveConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }
}
