/*
 * Dialog for choosing which apps a clicked card holds. On bind it reads the clicked index, that
 * card's apps and the manual apps from the parent's page cache, and sets each app checkbox from
 * them. On OK it sends the index and the four checkbox values to the parent's
 * donothing_receiveverifyconfdata operation, then closes.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskRuleVerConfPlugin extends AbstractFormPlugin {
    private static final String VER_PREFIX = "flexverbillcardone";
    private static final String CACHE_VISIBLE = "_visible";
    private static final String CACHE_CLICK = "_click";
    private static final String CACHE_MANUALVERAPPS = "manualverapps";

    @Override
    public void afterBindData(EventObject e){
        initVisible();
    }

    private void initVisible(){
        IFormView parentView = this.getView().getParentView();
        // Without a parent there is no cached state to read.
        if(parentView == null) return;
        String cacheClickIndex = parentView.getPageCache().get(VER_PREFIX + CACHE_CLICK);
        String cacheVisibleApp = parentView.getPageCache().get(VER_PREFIX + CACHE_VISIBLE + cacheClickIndex);
        String manualVerApps = parentView.getPageCache().get(CACHE_MANUALVERAPPS);
        if(cacheVisibleApp != null){
            this.setAppVisible(cacheVisibleApp, "hsas", manualVerApps);
            this.setAppVisible(cacheVisibleApp, "hcdm", manualVerApps);
            this.setAppVisible(cacheVisibleApp, "itc", manualVerApps);
            this.setAppVisible(cacheVisibleApp, "hcsi", manualVerApps);
        }
    }

    private void setAppVisible(String cacheVisibleApp,String appNumber,String manualVerApps){
        // Apps already on the card are ticked and hidden. They are therefore sent back as true,
        // and verAddApp keeps them, since it hides any app not listed.
        if(cacheVisibleApp.contains(appNumber)) {
            // 已经使用，不可勾选
            getView().setVisible(Boolean.FALSE, new String[]{appNumber});
            getModel().setValue(appNumber , Boolean.TRUE);
            getView().updateView(appNumber);
        }else if(manualVerApps.contains(appNumber)){
            // 手动配置核定模型应用，可勾选
            getView().setVisible(Boolean.TRUE, new String[]{appNumber});
        }else{
            getView().setVisible(Boolean.FALSE, new String[]{appNumber});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey){
            case "donothing_ok":
                doOK();
                break;
            default:
                break;
        }
    }

    private void doOK(){
        OperateOption option = OperateOption.create();
        // The same clicked index the dialog was opened for, read again when OK is pressed.
        String verIndex = this.getView().getParentView().getPageCache().get(VER_PREFIX + CACHE_CLICK);
        option.setVariableValue("verIndex" , verIndex);
        // The parent treats only the string "true" as chosen.
        option.setVariableValue("hsas" , getModel().getDataEntity().getString("hsas"));
        option.setVariableValue("hcdm" , getModel().getDataEntity().getString("hcdm"));
        option.setVariableValue("itc" , getModel().getDataEntity().getString("itc"));
        option.setVariableValue("hcsi" , getModel().getDataEntity().getString("hcsi"));

        this.getView().getParentView().invokeOperation("donothing_receiveverifyconfdata",option);
        // Sends the parent view's changes from the operation back to the client before this dialog
        // closes.
        getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }
}
