/*
 * Backs the dialog that adds detail rows to a business-data bill, opened with custom params that
 * set its header fields and may carry the keys of preselected records. Keys from those params,
 * from the person or business-data picker (close callback "newentry"), or from the
 * "donothing_addentry" option all become maps keyed by getPrimaryKey() and go through
 * handleSelectedEmpData, which builds the entry rows. Field edits are checked in propertyChanged,
 * and a business-item change waits on a confirm box handled in confirmCallBack. On "ok",
 * beforeDoOperation checks the rows; afterDoOperation then converts them, runs "save_validate"
 * then "save", refreshes the parent view, clears the "newentryoperation" cache marker and closes.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 业务数据单据新增明细行
 */
public class BizDataBillAddEntryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    public final Log log = LogFactory.getLog(BizDataBillAddEntryPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        /**
         * 币别使用过滤条件进行过滤
         */
        BasedataEdit currency = this.getView().getControl("currency");
        // Registering here, before the view is shown, lets beforeF7Select set the currency
        // picker's filter. Currency is the only field this plugin registers for.
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies header values from the opener's custom params into the new model. Absent params
        // are set as null.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("id", params.get("id"));
        this.getModel().setValue("billno", params.get("billno"));
        String billType = MapUtils.getString(params, "billtype");

        this.getModel().setValue("billtype", billType);
        this.getModel().setValue("billstatus", params.get("billstatus"));

        this.getModel().setValue("bizitemgroup", params.get("bizItemGroupId"));
        this.getModel().setValue("calperiod", params.get("calperiodId"));
        this.getModel().setValue("org", params.get("org"));

        List<Long> mulBizItemIds = (List<Long>) params.get("mulBizItemIds");
        // The multi-select business-item field is filled only when the opener passed a non-empty
        // id list.
        if (CollectionUtils.isNotEmpty(mulBizItemIds)) {
            this.getModel().setValue("mulbizitem", mulBizItemIds.toArray());
        }

        List<Object> primaryKeyValues = (List<Object>) params.get("primaryKeyValues");
        List<Map<Object, Object>> primaryKeyMapList = (List<Map<Object, Object>>) params.get("depempMappingList");
        // With no mapping list, each plain key becomes a one-entry map under the bill type's key
        // name. For example, billtype "2" with primaryKeyValues [10, 11] gives [{bizDataId=10},
        // {bizDataId=11}].
        if (CollectionUtils.isEmpty(primaryKeyMapList)) {
            // A null list is replaced by a new one, while an empty list from the params is reused
            // and filled in place.
            primaryKeyMapList = null == primaryKeyMapList ? new ArrayList<>(10) : primaryKeyMapList;
            String primaryKey = getPrimaryKey();
            for (Object primaryKeyValue : primaryKeyValues) {
                Map<Object, Object> map = new HashMap<>(16);
                map.put(primaryKey, primaryKeyValue);
                primaryKeyMapList.add(map);
            }
        }
        // handleSelectedEmpData returns at once on an empty list, so the dialog then opens with no
        // rows.
        handleSelectedEmpData((String) params.get("billtype"), primaryKeyMapList);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        BizDataBillEntryHelper.showEntryCol(this.getView());
        /**
         * 设置录入明细(单据体)数据行字段业务显示
         * 新增时，对明细录入页面字段是否展示、必录项、操作控制
         */
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing CURNODE becomes the text "null", which is not empty but does not start with
        // "AuditTask", so it counts as a non-approval node.
        String curNode = String.valueOf(customParams.get("CURNODE"));
        boolean isApproveNode = StringUtils.isNotEmpty(curNode) && curNode.startsWith("AuditTask");

        BizDataBillEntryHelper.setEntryFieldDisplay(this.getView(), isApproveNode);

        BizDataBillEntryHelper.setEntityFieldVisible(this.getView());

        // This runs after the helper visibility calls, so "relationdata" ends up hidden whatever
        // those calls set.
        setEntityFieldInvisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the must-input rules apply to the rows already created in
        // afterCreateNewData.
        BizDataBillEntryHelper.setMustInputForUpdateExpiryDate(this.getView());

        BizDataBillEntryHelper.setMatchRuleFieldsMustInput(this.getView());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String billType = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        // 添加明细
        if (SWCStringUtils.equals("donothing_newentry", operateKey)) {
            switch (billType) {
                case "1":
                    showPersonF7();
                    break;
                case "2":
                    showBizDataF7();
                    break;
                default:
                    break;
            }
        } else if (SWCStringUtils.equals("ok", operateKey)) {
            // 转化业务数据之前先做校验
            List<String> errorInfos = checkBeforeEntryConvertData();
            // All row errors are joined into one notification, and cancelling keeps
            // afterDoOperation from saving anything.
            if (!CollectionUtils.isEmpty(errorInfos)) {
                this.getView().showErrorNotification(errorInfos.stream().collect(Collectors.joining(System.lineSeparator())));
                args.setCancel(true);
            }
        } else if (SWCStringUtils.equals("donothing_addentry", operateKey)) {
            handlerForDoNothingAddEntry(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        //点击确定按钮
        if ("ok".equals(key)) {
            DynamicObjectCollection entryEntities = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            List<DynamicObject> waitSaveEntrys = new ArrayList<>(10);
            // Each model row is turned into a storable entry for the bill whose id came in the
            // "bizdatabillid" param, and its details are filled from the row and the bill's
            // business-item group.
            for (DynamicObject entry : entryEntities) {
                DynamicObject dbEntry = BizDataBillEntryHelper.dealEntry((Long) this.getView().getFormShowParameter().getCustomParam("bizdatabillid"), entry, null);
                BizDataBillEntryHelper.dealDetail(entry, dbEntry, (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
                waitSaveEntrys.add(dbEntry);
            }
            // Only the "save_validate" call gets these variables; the "save" call below is made
            // without the option.
            OperateOption opOption = OperateOption.create();
            //变量 用于后端        //忽略 锁定期间、异动期间
            opOption.setVariableValue("notValidatePeriod", "1");
            //变量 用于后端
            opOption.setVariableValue("modal_add", "1");
            //调用"保存校验"
            BizDataBillEntryHelper.invokeOperation("save_validate", opOption, waitSaveEntrys.toArray(new DynamicObject[]{}));
            //调用"保存"
            BizDataBillEntryHelper.invokeOperation("save", waitSaveEntrys.toArray(new DynamicObject[]{}));
            //刷新关联数据
            List<Long> entryIds = waitSaveEntrys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // An empty dialog yields no ids, so the parent view is not refreshed.
            if (CollectionUtils.isNotEmpty(entryIds)) {
                BizDataHelper.refreshRelationDataPart(this.getView().getParentView().getModel().getDataEntity(), entryIds);
            }
            // Removing the marker set by handleSelectedEmpData before closing leaves no "ADD"
            // state in the page cache.
            this.getView().getPageCache().remove("newentryoperation");
            this.getView().close();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change in the set is read. Rows without an "empposorgrel" value are not
        // checked at all.
        DynamicObject rowData = args.getChangeSet()[0].getDataEntity();
        if (SWCObjectUtils.isEmpty(rowData.getDynamicObject("empposorgrel"))) {
            return;
        }
        // In the horizontal layout each business item is its own column, named by its key in the
        // group's map. Edits in those columns get the value check, skip Date values, and return
        // before the field switch below.
        if (BizDataBillEntryHelper.isHorizontalTable(this.getView())) {
            Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper.getHorizontalBizItemMap(
                    (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            if (bizItemMap.containsKey(fieldKey)) {
                ChangeData itemData = args.getChangeSet()[0];
                if (itemData.getNewValue() instanceof Date) {
                    return;
                }
                String newValue = (String) itemData.getNewValue();
                if (!SWCStringUtils.isEmpty(newValue)) {
                    BizDataBillEntryCheckingHelper.checkValue(this.getView(), itemData, newValue, fieldKey);
                }
                return;
            }
        }
        switch (fieldKey) {
            case "bizitem":
                ChangeData[] changeData = args.getChangeSet();
                int rowIndex = changeData[0].getRowIndex();
                DynamicObject newBizItemObj = (DynamicObject) changeData[0].getNewValue();
                DynamicObject oldBizItemObj = (DynamicObject) changeData[0].getOldValue();
                // A cleared business item gives a null data type, which is passed on to
                // setEntryCurrency.
                Long dataTypeId = SWCObjectUtils.isEmpty(newBizItemObj) ? null : newBizItemObj.getLong("datatype.id");
                // 判断选择的业务项目是否与原值一致
                if (!SWCObjectUtils.isEmpty(oldBizItemObj) &&
                        !SWCObjectUtils.equals(newBizItemObj, oldBizItemObj)) {
                    // The row index, data type id and old item id travel as JSON in the confirm
                    // box's custom value and reach confirmCallBack with the closed event.
                    Map customMap = new HashMap(4);
                    customMap.put("rowIndex", rowIndex);
                    customMap.put("datatypeid", dataTypeId);
                    if (!SWCObjectUtils.isEmpty(oldBizItemObj)) {
                        customMap.put("oldBizItemId", oldBizItemObj.getLong("id"));
                    }
                    String customValue = JSON.toJSONString(customMap);
                    // 确认后才清空该行已录入数据
                    changeBizItemConfirm(customValue);
                    // Leaving here skips the enable and currency steps below; the confirmation
                    // path in confirmCallBack handles the row instead.
                    break;
                }
                BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
                BizDataBillEntryHelper.setEntryCurrency(this.getView(), dataTypeId, rowIndex);
                break;
            case "effectivedate":
                ChangeData effectiveDateChangeData = args.getChangeSet()[0];
                Date effectiveDate = (Date) effectiveDateChangeData.getNewValue();
                // A cleared date is not checked.
                if (effectiveDate != null) {
                    BizDataBillEntryCheckingHelper.checkEffectiveDate(this.getView(), effectiveDateChangeData, effectiveDate);
                }
                break;
            case "expirydate":
                ChangeData expiryDateChangeData = args.getChangeSet()[0];
                Date expiryDate = (Date) expiryDateChangeData.getNewValue();
                if (expiryDate != null) {
                    BizDataBillEntryCheckingHelper.checkExpiryDate(this.getView(), expiryDateChangeData, expiryDate);
                }
                break;
            case "value":
                ChangeData valueData = args.getChangeSet()[0];
                String newValue = (String) valueData.getNewValue();
                // Empty text is not checked, so clearing a value raises no error.
                if (!SWCStringUtils.isEmpty(newValue)) {
                    BizDataBillEntryCheckingHelper.checkValue(this.getView(), valueData, newValue, fieldKey);
                }
                break;
            case "currency":
                // 币别精度校验
                ChangeData currencyChangeData = args.getChangeSet()[0];
                DynamicObject currencyValue = (DynamicObject) currencyChangeData.getNewValue();
                // The precision check runs only when a currency was chosen, not when one is
                // cleared.
                if (!SWCObjectUtils.isEmpty(currencyValue)) {
                    BizDataBillEntryCheckingHelper.checkCurrencyPrecision(this.getView(), currencyChangeData, currencyValue);
                }
                break;
            case "updateexpirydate":
                ChangeData updateExpiryDateChangeData = args.getChangeSet()[0];
                Date updateExpiryDate = (Date) updateExpiryDateChangeData.getNewValue();
                // The single edited row is checked against the item group with flag "1". The
                // result is keyed by the row's "bizdatacode", and only a non-empty
                // "key_result_error_msg" is shown.
                if (updateExpiryDate != null) {
                    DynamicObject dataEntity = updateExpiryDateChangeData.getDataEntity();
                    DynamicObject bizItemGroup = (DynamicObject) this.getModel().getValue("bizitemgroup");
                    Map<String, Map<String, Object>> responses = BizDataBillEntryCheckingHelper.checkUpdateExpiryDate(bizItemGroup, Lists.newArrayList(dataEntity),"1");
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    if (responses.isEmpty()) {
                        return;
                    }
                    String bizDataCode = dataEntity.getString("bizdatacode");
                    Map<String, Object> responseMap = responses.get(bizDataCode);
                    if (MapUtils.isEmpty(responseMap)){
                        return;
                    }
                    Object response = responseMap.get("key_result_error_msg");
                    if (!SWCObjectUtils.isEmpty(response)&&SWCStringUtils.isNotEmpty((String) response)){
                        this.getView().showErrorNotification((String) response);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        // Only the business-item change confirmation is handled. The whole event, with its result
        // and the JSON custom value, goes to the helper, and alignment and match-rule must-input
        // are then reapplied to the changed row.
        switch (key) {
            case "change_bizitem_confirm":
                BizDataBillEntryHelper.modifyEntryByChangeBizItem(this.getView(), messageBoxClosedEvent);
                BizDataBillEntryHelper.setFieldsTextAlign(this.getView());
                BizDataBillEntryHelper.setMatchRuleFieldsMustInput(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Stays null for any field other than currency, so the list filter is then set to null.
        QFilter qFilter = null;
        switch (fieldKey) {
            case "currency":
                qFilter = BizDataBillEntryHelper.getCurrencyFilter(this.getView(), beforeF7SelectEvent);
                break;
            default:
                break;
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String acctionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Both pickers use "newentry". A closed picker without a selection returns null and adds
        // nothing.
        switch (acctionId) {
            case "newentry":
                if (null != returnData) {
                    Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                    if (Objects.nonNull(primaryKeyValues)) {
                        // Builds the same key maps as afterCreateNewData, so both paths feed
                        // handleSelectedEmpData the same shape.
                        List<Map<Object, Object>> primaryKeyMapList = new ArrayList<>(primaryKeyValues.length);
                        String primaryKey = getPrimaryKey();
                        for (Object primaryKeyValue : primaryKeyValues) {
                            Map<Object, Object> map = new HashMap<>(16);
                            map.put(primaryKey, primaryKeyValue);
                            primaryKeyMapList.add(map);
                        }
                        handleSelectedEmpData((String) this.getView().getFormShowParameter().getCustomParam("billtype"), primaryKeyMapList);
                        // 设置字段不允许快速新增
                        BizDataBillEntryHelper.setFieldsNotQuickAddNew(this.getView());
                        BizDataBillEntryHelper.setFieldsTextAlign(this.getView());

                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleSelectedEmpData(String billType, List<Map<Object, Object>> primaryKeyMapList) {
        // 对明细录入页面字段是否展示、必录项、操作控制
        if (null == primaryKeyMapList || primaryKeyMapList.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the batch row creation and the cache marker. updateView
        // and the field-state helpers run after endInit, on the finished rows.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // 区分业务数据单据的操作类型
        switch (billType) {
            // Type "1" passes the key maps to the helper as they are; type "2" first loads the
            // referenced business-data records.
            case "1":
                BizDataBillEntryHelper.setAddTypeEntry(this.getView(), primaryKeyMapList, setter);
                break;
            case "2":
                String primaryKey = getPrimaryKey();
                // MapUtils.getLong turns each stored key into a Long, and a map without the key
                // gives null.
                List<Object> primaryKeyValues = primaryKeyMapList.stream()
                        .map(item -> MapUtils.getLong(item, primaryKey)).collect(Collectors.toList());
                DynamicObject[] bizDatasets = BizDataBillEntryHelper.getBizDataById(primaryKeyValues.toArray());
                // The loaded records are wrapped into a collection because setUpdateTypeEntry
                // takes one, together with the bill's business-item group id.
                DynamicObjectCollection entryEntity = Arrays.stream(bizDatasets).collect(Collectors.toCollection(DynamicObjectCollection::new));
                BizDataBillEntryHelper.setUpdateTypeEntry(this.getView(), entryEntity, setter, null, this.getModel().getDataEntity().getLong("bizitemgroup.id"));
                break;
            default:
                break;
        }
        // This also runs for bill types the switch did not handle, with a setter that nothing has
        // filled.
        model.batchCreateNewEntryRow("entryentity", setter);
        // The "ADD" marker stays in the page cache until the "ok" handling in afterDoOperation
        // removes it.
        this.getView().getPageCache().put("newentryoperation", "ADD");
        model.endInit();
        this.getView().updateView("entryentity");
        //设置明细字段可用性
        BizDataBillEntryHelper.setEntryFieldEnable(this.getView());

        //设置更新失效日期相关字段必录
        BizDataBillEntryHelper.setMustInputForUpdateExpiryDate(this.getView());

        BizDataBillEntryHelper.setMatchRuleFieldsMustInput(this.getView());

    }

    private void changeBizItemConfirm(String customValue) {
        String message = ResManager.loadKDString("重新选择业务项目将清空该行已录入数据，是否继续？", "BizDataBillEdit_19", "swc-hpdi-formplugin");
        // The callback id "change_bizitem_confirm" sends the OK/Cancel result to confirmCallBack
        // along with customValue.
        this.getView().showConfirm(null, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("change_bizitem_confirm", this), new HashMap(0), customValue);
    }


    private void showPersonF7() {
        // The close callback with action id "newentry" sends the picked person keys to
        // closedCallBack.
        ListShowParameter listShowParameter = BizDataBillEntryHelper.constructPersonF7();
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        this.getView().showForm(listShowParameter);
    }

    private void showBizDataF7() {
        // Unlike the person picker, this list is built from the current view. Its close callback
        // also uses "newentry".
        ListShowParameter listShowParameter = BizDataBillEntryHelper.constructBizDataF7(this.getView());
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        this.getView().showForm(listShowParameter);
    }

    private void setEntityFieldInvisible() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"relationdata"});
    }

    private List<String> checkBeforeEntryConvertData() {
        // Returns an empty list when there are no rows or none are invalid, and beforeDoOperation
        // then lets "ok" proceed.
        List<String> errorInfos = new ArrayList<>(10);
        DynamicObject bizDataBill = (DynamicObject) this.getModel().getDataEntity();
        DynamicObjectCollection entryEntities = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return errorInfos;
        }
        boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(this.getView());
        // 当前单据存在的业务项目
        Set<String> currentBizItemKeys = new HashSet<>(16);
        // 横排展示
        if (isHorizontal) {
            // In the horizontal layout, the items currently on the bill come from the bill page's
            // cache as a Base64-serialized list. Their numbers are lowercased into key form.
            IPageCache pageCache = BizDataBillEntryHelper.getBizDataBillPageCache(this.getView());
            String bizItemsStr = pageCache.get("bizItems");
            List<DynamicObject> bizItems = new ArrayList<>(10);
            if (SWCStringUtils.isNotEmpty(bizItemsStr)) {
                bizItems.addAll((Collection<? extends DynamicObject>) SerializationUtils.deSerializeFromBase64(bizItemsStr));
                currentBizItemKeys = bizItems.stream().map(bizItem ->
                        bizItem.getString("bizitem.number").toLowerCase()).collect(Collectors.toSet());
            }
        }
        // 对象单据中所有横排展示的业务项目
        Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper.getHorizontalBizItemMap(
                (DynamicObject) bizDataBill.getDynamicObject("bizitemgroup"));
        Set<String> effectiveBizItemKeys = bizItemMap.keySet();

        for (int i = 0; i < entryEntities.size(); i++) {
            DynamicObject entryEntity = (DynamicObject) entryEntities.get(i);
            // Row numbers in messages start at 1.
            String msg = BizDataBillEntryHelper.checkBizItemInvalid(
                    entryEntity, i + 1, isHorizontal, effectiveBizItemKeys, currentBizItemKeys);
            if (SWCStringUtils.isNotEmpty(msg)) {
                // A horizontal check stops at the first invalid row, while a vertical check
                // collects every invalid row. With rows 2 and 4 invalid, a vertical table reports
                // both and a horizontal table reports only row 2.
                if (isHorizontal) {
                    // 横排的失效行若提示过错误信息,不再校验其他行,直接返回
                    errorInfos.add(msg);
                    return errorInfos;
                }
                errorInfos.add(msg);
            }
        }

        return errorInfos;
    }

    /**
     * 添加明细操作：根据操作参数中的depempMappingList添加明细行
     * @param args
     */
    private void handlerForDoNothingAddEntry(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // The rows to add come as JSON in the operation option, not in the form params. A missing
        // or empty string, or an empty parsed list, adds nothing.
        String depempMappingListStr = option.getVariableValue("depempMappingList", null);
        if (SWCStringUtils.isEmpty(depempMappingListStr)) {
            return;
        }
        List<Map<Object, Object>> depempMappingList = SerializationUtils.fromJsonStringToList(depempMappingListStr, Map.class);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(depempMappingList)){
            return;
        }
        // The parsed maps go through the same row-building path as picker selections, and
        // quick-add and alignment are then applied as in closedCallBack.
        handleSelectedEmpData((String) this.getView().getFormShowParameter().getCustomParam("billtype"), depempMappingList);
        // 设置字段不允许快速新增
        BizDataBillEntryHelper.setFieldsNotQuickAddNew(this.getView());
        BizDataBillEntryHelper.setFieldsTextAlign(this.getView());
    }

    private String getPrimaryKey() {
        String billType = MapUtils.getString(this.getView().getFormShowParameter().getCustomParams(), "billtype");
        // Bill type "2" uses "bizDataId"; any other type, including a missing one, uses
        // "depempId".
        String primaryKey = "depempId";
        if ("2".equals(billType)) {
            primaryKey = "bizDataId";
        }
        return primaryKey;
    }


}
