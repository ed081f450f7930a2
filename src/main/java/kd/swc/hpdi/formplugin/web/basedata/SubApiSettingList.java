/*
 * Guards the enable action on the list of subscribed-API parameter settings. Enabling one row
 * first looks up other enabled records that share its message subscriber. If any exist, the enable
 * is cancelled, their ids are cached and the user is asked whether to replace them. On Yes, the
 * callback reruns enable with a flag that skips these checks and passes the cached ids along as an
 * operation variable.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 云协同API参数设置单据列表插件
 *
 */
public class SubApiSettingList extends SWCDataBaseList {

    /**
     * 缓存键、回调标识及操作参数名
     */
    public static final String IS_BACKGROUND_INVOKE_ENABLE_OP = "IS_BACKGROUND_INVOKE_ENABLE_OP";
    /**
     * Holds the ids of the conflicting records between showing the confirm box and handling its
     * callback.
     */
    public static final String CACHE_DELETE_DATA_IDS = "CACHE_DELETE_DATA_IDS";
    public static final String CONFIRM_CALLBACK_ENABLE_REPLACE = "CONFIRM_CALLBACK_ENABLE_REPLACE";
    /**
     * Operation variable under which the callback hands those ids to the enable operation.
     */
    public static final String DELETE_ENABLED_DATA_IDS = "deleteEnabledDataIds";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        FormOperate source = (FormOperate) event.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "enable":
                beforeEnableOperation(event);
                break;
            default:
                break;
        }
    }

    /**
     * A rerun from the callback carries IS_BACKGROUND_INVOKE_ENABLE_OP in its operation option. In
     * that case every check below is skipped and enable proceeds; the page-cache entry under the
     * same key is removed on the way.
     */
    private void beforeEnableOperation(BeforeDoOperationEventArgs event) {
        FormOperate op = (FormOperate)event.getSource();
        OperateOption option = op.getOption();
        RefObject<String> refObject = new RefObject<>();
        option.tryGetVariableValue(IS_BACKGROUND_INVOKE_ENABLE_OP, refObject);
        String isBackgroundInvoke = refObject.getValue();
        if (!SWCStringUtils.isEmpty(isBackgroundInvoke)) {
            getView().getPageCache().remove(IS_BACKGROUND_INVOKE_ENABLE_OP);
            return;
        }

        ListSelectedRowCollection listSelectedData = event.getListSelectedData();
        // Batch enabling is refused: two or more selected rows cancel the operation and show an
        // error.
        if (listSelectedData.size() > 1) {
            event.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("无法批量启用，请重新选择数据。", "SubApiSettingList_0", "swc-hpdi-formplugin",
                    new Object[0]));
            return;
        }

        ListSelectedRowCollection dataEntities = event.getListSelectedData();
        if (dataEntities == null || dataEntities.size() == 0) {
            return;
        }
        // Casts each primary key to Long, so the list rows must carry Long keys.
        List<Long> ids = dataEntities.stream().map(item -> (Long)item.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] deleteDatas = this.disableOtherDataWithMsgSubscriberId(ids);
        // Any conflict cancels this run; enable only resumes through the confirm callback.
        if (deleteDatas != null && deleteDatas.length > 0) {
            event.setCancel(true);
            List<String> deleteName = new ArrayList<>(deleteDatas.length);
            List<Long> deleteIds = new ArrayList<>(deleteDatas.length);
            for (int i = 0; i < deleteDatas.length; i++) {
                DynamicObject data = deleteDatas[i];
                deleteIds.add(data.getLong("id"));
                deleteName.add(data.getString("name"));
            }
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            swcPageCache.put(CACHE_DELETE_DATA_IDS, deleteIds);

            // Joins the names with a closing quote, separator and opening quote. For records A and
            // B, the quotes in the message then wrap them as “A”、“B”.
            String nameString = deleteName.stream().collect(Collectors.joining("”、“"));
            this.getView().showConfirm(ResManager.loadKDString("已存在“{0}”的可用已订阅API参数配置数据，是否替换？", "SubApiSettingList_1",
                    "swc-hpdi-formplugin", new Object[]{nameString}),
                    ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。", "SubApiSettingList_2",
                            "swc-hpdi-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_CALLBACK_ENABLE_REPLACE, this));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALLBACK_ENABLE_REPLACE:
                onEnableReplaceCallback(event);
                break;
            default:
                break;
        }
    }

    /**
     * Only Yes proceeds; any other result leaves the enable cancelled. The cached ids are read and
     * removed first, then enable is invoked again with the flag set to "TRUE" so that
     * beforeEnableOperation lets it through.
     */
    private void onEnableReplaceCallback(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            IPageCache pageCache = this.getView().getPageCache();
            String deleteDataIds = pageCache.get(CACHE_DELETE_DATA_IDS);
            pageCache.remove(CACHE_DELETE_DATA_IDS);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(IS_BACKGROUND_INVOKE_ENABLE_OP, "TRUE");
            // If nothing was cached, enable still reruns, just without the id variable.
            if (deleteDataIds != null) {
                operateOption.setVariableValue(DELETE_ENABLED_DATA_IDS, deleteDataIds);
            }
            this.getView().invokeOperation("enable", operateOption);
        }
    }

    /**
     * 查询与所选数据消息订阅相同的其他已启用数据
     *
     * @param ids 所选数据ID
     * @return 其他已启用数据，所选数据不存在时为null
     */
    private DynamicObject[] disableOtherDataWithMsgSubscriberId(List<Long> ids) {
        // Only reads data. It first fetches the subscribers of the selected ids, then returns
        // enabled records (enable = "1") that share any of those subscribers, excluding the
        // selected ids. It returns null when none of the selected ids exist.
        SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper("hpdi_subapiset");
        DynamicObject[] query =
                subApiSettingOrm.query("id,msgsubscriber", new QFilter[]{new QFilter("id", "in", ids)});
        if (query == null || query.length == 0) {
            return null;
        }
        List<Long> messageIds = Arrays.stream(query).map(item -> item.getLong("msgsubscriber.id"))
                .collect(Collectors.toList());
        QFilter messageQFilter = new QFilter("msgsubscriber", "in", messageIds);
        QFilter idFilter = new QFilter("id", "not in", ids);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return subApiSettingOrm.query("id,name", new QFilter[]{messageQFilter, idFilter, enableFilter});

    }

}
