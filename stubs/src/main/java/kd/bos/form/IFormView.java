// Stand-in for the host platform: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getMainView();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    /** Indexes controls built at run time (and the controls they hold) so that getControl finds them by key. */
    void createControlIndex(java.util.List<Control> controls);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void updateControlState(String key, String state, Object value);

    Object getControlState(String key, String state);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void download(String url);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** Shows the errors of an operation's result. */
    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A message box the user only closes. */
    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void addClientCallBack(String name);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    /** Changes properties of a control's metadata at run time (e.g. "fc", its fore colour). */
    void updateControlMetadata(String key, Map<String, Object> props);
}
