/*
 * Sends the current business data form to the business data save service when the
 * "donothing_saveapi" operation runs, and shows the response. doSaveApi copies the entity's fields
 * into a single data map. It moves the batch header fields (batch number, item group, period,
 * apply number) to the top level of the request and leaves the listed system and status fields
 * out. If the description contains "show", the request JSON is displayed instead of being sent.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sdk.swc.hpdi.business.mservice.helper.BizDataServiceHelper;

/**
 * 业务数据保存接口调用插件
 */
public class BizDataEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key is read from the FormOperate source; every other key passes through
        // unchanged.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "donothing_saveapi":
                doSaveApi();
                break;
            default:
                break;
        }
    }

    /**
     * 组装当前单据数据并调用保存接口；描述含“show”时仅展示入参
     */
    private void doSaveApi() {
        Map<String, Object> paramOne = new HashMap<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);
        Map<String, Object> param = new HashMap<>(16);
        params.add(param);
        DynamicObject dy = this.getModel().getDataEntity();
        String formId = this.getView().getFormShowParameter().getFormId();
        Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType(formId).getFields();
        // Fields in this set are not copied into the data map. The first four are added at the top
        // level below; the rest are left out of the request.
        Set<String> propSet = new HashSet<>(1);
        propSet.add("batchnum");
        propSet.add("bizitemgroup");
        propSet.add("calperiod");
        propSet.add("applyno");
        propSet.add("billtype");
        propSet.add("overdue");
        propSet.add("submission");
        propSet.add("initstatus");
        propSet.add("initbatch");
        propSet.add("initdatasource");
        propSet.add("errormsg");
        propSet.add("bizdatastatus");
        propSet.add("transsalaryerror");
        propSet.add("createtime");
        propSet.add("creatorid");
        propSet.add("modifierid");
        propSet.add("modifytime");
        propSet.add("bizdatarecordid");
        propSet.add("relationrecord");
        propSet.add("calsalarydate");
        propSet.add("submitdate");
        for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
            IDataEntityProperty propval = prop.getValue();
            if (propSet.contains(prop.getKey())) {
                continue;
            }
            // Base data fields are sent as their id under the field key plus "id"; for example,
            // field "currency" becomes entry "currencyid" holding the value of "currency.id".
            if (propval instanceof BasedataProp) {
                param.put(prop.getKey() + "id", dy.get(prop.getKey() + ".id"));
                continue;
            }
            param.put(prop.getKey(), dy.get(prop.getKey()));
        }
        // The request holds "data", a list with exactly one map for this record, next to batchnum,
        // bizitemgroupid, calperiodid and applyno.
        paramOne.put("data", params);
        paramOne.put("batchnum", dy.get("batchnum"));
        paramOne.put("bizitemgroupid", dy.get("bizitemgroup.id"));
        paramOne.put("calperiodid", dy.get("calperiod.id"));
        paramOne.put("applyno", dy.get("applyno"));
        // String.valueOf turns a null description into "null", which does not contain "show", so
        // such records are sent to the save service.
        if (String.valueOf(dy.getString("description")).contains("show")) {
            this.getView().showMessage(SerializationUtils.toJsonString(paramOne));
        } else {
            Map<String, Object> result = BizDataServiceHelper.saveBizData(paramOne);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        }
    }
}
