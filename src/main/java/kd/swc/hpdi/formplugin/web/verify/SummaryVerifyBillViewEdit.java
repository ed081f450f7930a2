/*
 * Edit plugin for the summary verify bill view. After binding, it shows either the
 * org/multaskcenter pair or the morg/mulcollatask pair, and a click on closetips hides the
 * flextips panel. Before any operation it copies the notSaveBillFromIds custom parameter onto the
 * operation option. For save, submit and submiteffect, it also reads the sub-card pages listed in
 * the page cache and serializes their field values into the billFieldValues option variable. After
 * a successful operation from its list, it clears the cached rule engine result and refreshes.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class SummaryVerifyBillViewEdit extends SWCCoreBaseBillEdit {

    /**
     * One key serves both as the form's custom parameter name and as the variable name on the
     * operation option.
     */
    public static final String NOT_SAVE_BILL_FROM_IDS = "notSaveBillFromIds";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Vector closeTips = this.getControl("closetips");
        // The form plugin itself is the click listener, and click below handles only the closetips
        // key.
        closeTips.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 设置多人协作字段的可见性
        setOrgVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("closetips".equalsIgnoreCase(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flextips"});
        }
    }

    private void setOrgVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 无任务编排类时按当前协作配置判定
        String taskArrangeClass = dataEntity.getString("taskarrangeclass");
        // Example: "hpdi_taskrule" gives true, which shows org and multaskcenter and hides morg
        // and mulcollatask. Any other non-empty value gives false and the reverse. An empty value
        // is replaced by the current collaboration setting on the next line.
        boolean collaCtrFunctional ="hpdi_taskrule".equalsIgnoreCase(taskArrangeClass);
        if(SWCStringUtils.isEmpty(taskArrangeClass)){
            collaCtrFunctional = HPDICloudCollaHelper.getInstance().getCollaCtrFunctional();
        }
        this.getView().setVisible(collaCtrFunctional , new String[]{"org", "multaskcenter"});
        this.getView().setVisible(!collaCtrFunctional , new String[]{"morg", "mulcollatask"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Lower-casing with Locale.ROOT lets the case labels match however the key is cased,
        // independent of the default locale.
        String operateKey = source.getOperateKey().toLowerCase(Locale.ROOT);
        // This runs for every operation, not only the saving ones. If the form was opened without
        // the parameter, the cast passes null through.
        source.getOption()
                .setVariableValue(NOT_SAVE_BILL_FROM_IDS, (String)getView().getFormShowParameter().getCustomParam(NOT_SAVE_BILL_FROM_IDS));
        switch (operateKey) {
            case "save":
            case "submit":
            case "submiteffect":
                generateRelatedBillDataList(source);
                break;

            default:
                break;
        }
    }

    /**
     * Builds billId → triggerCollaId → card data map. The card data holds cardType, objectNumber,
     * appNumber, exeParams and objectValues. The outer key is always this bill's id, so the outer
     * map holds at most one entry.
     */
    private void generateRelatedBillDataList(FormOperate source) {
        // 收集序列化的缓存数据
        Map<String, List<Map<String, String>>> subCardPageId =
                new SWCPageCache(this.getView()).get("CACHE_SUB_CARD_PAGE_ID", Map.class);
        // With no cached cards the method returns before setting billFieldValues, so the option
        // carries no such variable.
        if (CollectionUtils.isEmpty(subCardPageId)) {
            return;
        }
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues = new HashMap<>(16);
        long billId = this.getModel()
                .getDataEntity()
                .getLong("id");
        // Cache keys are app numbers, and each value is a list of card descriptors.
        subCardPageId.forEach((appNumber, cacheMapList) -> {
            if (CollectionUtils.isEmpty(cacheMapList)) {
                return;
            }
            for (Map<String, String> cacheMap : cacheMapList) {
                String bizObjectId = cacheMap.get("bizObjectId");
                // Descriptors without a bizObjectId are skipped.
                if (SWCStringUtils.isEmpty(bizObjectId)) {
                    continue;
                }
                // 卡片类型,
                String cardType = cacheMap.get("cardType");
                // 触发核定单,
                String triggerCollaIdStr = cacheMap.get("triggerCollaId");
                // 卡片标识
                String pageId = cacheMap.get("pageId");
                // Each card is a child view found by its page id. Cards whose model has no loaded
                // data or no data entity contribute nothing.
                IFormView view = this.getView()
                        .getView(pageId);
                IDataModel model = view.getModel();
                if (!model.isDataLoaded()) {
                    continue;
                }
                DynamicObject dataEntity = model.getDataEntity();
                if (dataEntity == null) {
                    continue;
                }

                Map<Long, Map<String, Object>> triggerMap =
                        billFieldValues.computeIfAbsent(billId, key -> new HashMap<>(16));
                // Cards sharing a triggerCollaId share one data map. A later card overwrites the
                // earlier card's values and replaces both lists.
                Long triggerCollaId = Long.valueOf(triggerCollaIdStr);
                Map<String, Object> triggerMapData = triggerMap.computeIfAbsent(triggerCollaId,
                        key -> new HashMap<>(16));

                triggerMapData.put("cardType", cardType);
                triggerMapData.put("objectNumber", bizObjectId);
                triggerMapData.put("appNumber", appNumber);

                // The lists are put into the map while empty and filled through these references
                // in the loop below.
                List<Map<String, Object>> exeParams = new ArrayList<>(10);
                triggerMapData.put("exeParams", exeParams);
                List<Map<String, Object>> objectValueList = new ArrayList<>(10);
                triggerMapData.put("objectValues", objectValueList);

                IDataEntityType dataEntityType = dataEntity.getDataEntityType();
                MainEntityType objectType = EntityMetadataCache.getDataEntityType(bizObjectId);
                DataEntityPropertyCollection properties = objectType.getProperties();
                // Fields are read from the card's own entity type, then checked by name against
                // the properties of the entity identified by bizObjectId.
                Map<String, IDataEntityProperty> allFields = ((MainEntityType) dataEntityType).getAllFields();
                allFields.forEach((propName, property) -> {
                    Map<String, Object> objectValue = new HashMap<>(16);
                    objectValue.put("fieldNumber", property.getName());
                    objectValue.put("fieldValue", property.getValue(dataEntity));
                    // Example: the card has fields a and b, and the bizObjectId entity defines
                    // only a. Then a goes to objectValues and b goes to exeParams.
                    if (properties.containsKey(property.getName())) {
                        objectValueList.add(objectValue);
                    } else {
                        exeParams.add(objectValue);
                    }
                });

            }
        });
        // The nested map is passed to the operation as a single Base64 string variable.
        source.getOption().setVariableValue("billFieldValues", SerializationUtils.serializeToBase64(billFieldValues));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // These keys are matched case-sensitively, unlike the lower-cased switch in
        // beforeDoOperation.
        switch (operateKey) {
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "save":
            case "submiteffect":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    // The cached rule engine result is removed before the refresh, so the
                    // refreshed view does not find the earlier result.
                    getView().getPageCache().remove("CACHE_RULE_ENGINE_RESULT");
                    getView().invokeOperation("refresh");
                }
                break;

            default:
                break;
        }
    }


}
