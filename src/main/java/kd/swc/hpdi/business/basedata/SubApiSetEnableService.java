package kd.swc.hpdi.business.basedata;

import java.util.List;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The service of a subscription API setting's enable (hpdi_subapiset), run before the setting is enabled: the
 * settings the user agreed to replace (the option's deleteEnabledDataIds, a JSON list of ids) are disabled.
 */
public class SubApiSetEnableService implements BiConsumer<List<DynamicObject>, OperationResult> {
    private final OperateOption option;

    public SubApiSetEnableService(OperateOption option) {
        this.option = option;
    }

    @Override
    public void accept(List<DynamicObject> settings, OperationResult result) {
        String ids = option.getVariableValue("deleteEnabledDataIds", null);
        if (ids == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_subapiset");
        DynamicObject[] replaced = helper.loadDynamicObjectArray(JSON.parseArray(ids).toArray());
        for (DynamicObject other : replaced) {
            other.set("enable", "0");
        }
        helper.save(replaced);
    }
}
