/*
 * Runs the template-choice dialog for business data submission. When the dialog opens, it sets the
 * payroll management org to one the user has permission on and may apply a group passed in by the
 * caller. The org limits which groups the group lookup offers, and the chosen group decides
 * whether the submission-scope and business-item fields are shown. On ok it checks the selection,
 * builds the result from the model's data entity, and then either opens the business data bill in
 * a new tab or returns the map to the parent view. All handlers share state only through the model
 * and the caller's custom params billtype and appid.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.formplugin.web.HPDIResMgrFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 业务数据提报-业务数据模板选择页面
 */
public class BizDataBillChoiceTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys for the submission-scope value, the flex panel that holds the scope and item fields,
     * and the multi-select business item field; the item field is shown only when the scope is
     * "2".
     */
    private final static String KEY_SUBMISSION_SCOPE = "submissionscope";
    private final static String KEY_SUBMISSION_FLEX = "submissionflex";
    private final static String KEY_BIZITEMS = "bizitems";

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // 增加是否启用薪酬福利权限平台的参数判断
        SWCSecurityServiceHelper.checkSwcSecurityFlag(evt);
        super.preOpenForm(evt);
    }

    /**
     * Both the group field and the item field send their lookups to this plugin's beforeF7Select,
     * where the org and group filters are added; without this registration the lookups would list
     * unfiltered data.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //业务数据模板添加过滤事件
        BasedataEdit bizItemGroupEdit = this.getControl("bizitemgroup");
        bizItemGroupEdit.addBeforeF7SelectListener(this);

        //业务项目选择框
        MulBasedataEdit bizItemsEdit = getControl(KEY_BIZITEMS);
        bizItemsEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        //设置业务项目，相关字段不可见
        this.getView().setVisible(Boolean.FALSE, KEY_SUBMISSION_FLEX, KEY_BIZITEMS);

        //设置算发薪管理组织默认值为权限组织
        Long orgId = SWCPermissionServiceHelper.getCurUserHasPermOrg("29", "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
        QFilter qFilter = new QFilter("id", "=", orgId);
        QFilter[] qFilters = {qFilter};
        // The single id filter loads at most the one org row, which is then written straight into
        // the data entity as the default.
        DynamicObject org = serviceHelper.loadDynamicObject(qFilters);
        this.getModel().getDataEntity().set("org", org);

        //非入口参数传的“业务数据群组id”，为空不设置默认值
        Long groupId = (Long) this.getView().getFormShowParameter().getCustomParam("bizitemgroup");
        // The group id comes only from the caller's custom param; when it is present, the loaded
        // group object is read back from the data entity so that setSubmissionScope can see its
        // model type.
        if(!SWCObjectUtils.isEmpty(groupId)){
            this.getModel().setValue("bizitemgroup", groupId);
            //是否显示报送范围
            setSubmissionScope(this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first entry of the change set is read, so each handled field is treated as a
        // single-value header field.
        ChangeData changeData = args.getChangeSet()[0];
        String billType = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        // A billtype of "1" is treated as add mode, the same value that beforeDoOperation and
        // afterDoOperation check.
        boolean isAddType = "1".equals(billType);
        switch (fieldKey) {
            case "org":
                //考虑到可能是修改字段值的操作，所以不能在bforeF7Select事件判断，只能在这，判断算发薪管理组织没有被清空，清空了要把原值返回
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                // Clearing the org is undone. For example, if the old value is org A and the new
                // value is null, org A is put back, the tip is shown, and the method returns
                // before the group is touched.
                if(!SWCObjectUtils.isEmpty(oldValue) && SWCObjectUtils.isEmpty(newValue)){
                    this.getModel().getDataEntity().set("org", oldValue);
                    this.getView().updateView("org");
                    getView().showTipNotification(ResManager.loadKDString("“算发薪管理组织”不允许清空。", "BizDataBillChoiceTplPlugin_2",
                            "swc-hpdi-formplugin", new Object[0]));
                    return;
                }
                // This branch is reached only when the org really changed from one value to
                // another. The group is cleared because the group lookup is filtered by the org;
                // on the first pick, when the old value is empty, the group is kept.
                if(!SWCObjectUtils.isEmpty(oldValue)){
                    //如果修改了算发薪管理组织，那么业务数据模板是要清空的
                    this.getModel().getDataEntity().set("bizitemgroup", null);
                    this.getView().updateView("bizitemgroup");
                }
                break;
            case "bizitemgroup":
                //更新类、删除类的单据，不支持业务项目报送，需要直接返回
                if(!isAddType){
                    return;
                }
                //业务数据模板
                DynamicObject bizItemGroupNew = (DynamicObject) changeData.getNewValue();
                //修改报送范围
                setSubmissionScope(bizItemGroupNew);
                break;
            // 选择报送范围时切换业务项目字段可见性
            case KEY_SUBMISSION_SCOPE:
                String submissionScope = (String) changeData.getNewValue();
                MulBasedataEdit bizItemsEdit = getControl(KEY_BIZITEMS);

                // A scope of "2" shows the item field and makes it mandatory; any other value
                // hides it and drops the mandatory flag, so a hidden empty field cannot block ok.
                if ("2".equals(submissionScope)) {
                    this.getView().setVisible(Boolean.TRUE, KEY_BIZITEMS);
                    bizItemsEdit.setMustInput(true);
                } else {
                    this.getView().setVisible(Boolean.FALSE, KEY_BIZITEMS);
                    bizItemsEdit.setMustInput(false);
                }
                break;


            default:
                break;
        }
    }

    /**
     * Only a non-null group whose model type is "2" shows the scope panel. There, a scope already
     * at "2" also shows the item field, while any other scope is reset to "1". A null group or any
     * other model type hides both the panel and the item field. In every case the selected items
     * are then cleared.
     */
    private void setSubmissionScope(DynamicObject bizItemGroupNew){
        if(bizItemGroupNew != null && "2".equals(bizItemGroupNew.getString("modeltype"))){
            this.getView().setVisible(Boolean.TRUE, KEY_SUBMISSION_FLEX);

            //是否选择业务项目
            String submissionScope = this.getModel().getDataEntity().getString(KEY_SUBMISSION_SCOPE);
            if ("2".equals(submissionScope)) {
                this.getView().setVisible(Boolean.TRUE, KEY_BIZITEMS);
            } else {
                this.getModel().setValue(KEY_SUBMISSION_SCOPE, "1");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_SUBMISSION_FLEX, KEY_BIZITEMS);
        }
        //切换业务数据模板后要清空业务项目
        this.getModel().getDataEntity().set("bizitems", null);
        this.getView().updateView("bizitems");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the ok operation is checked, and each failed rule sets cancel.
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if ("ok".equals(key)) { // 确定
            // 检查业务数据模板是否为空
            long bizItemGroupId = this.getModel().getDataEntity().getLong("bizitemgroup.id");
            // A getLong of zero means no group is chosen. The operation is cancelled, but the
            // later checks still run, and the billtype "2" check skips itself on a zero id.
            if (0 == bizItemGroupId) {
                this.getView().showTipNotification(HPDIResMgrFormPlugin.getMsgOfSelectBizItemGroupFirst());
                args.setCancel(true);
            }

            Object billType = getView().getFormShowParameter().getCustomParams().get("billtype");
            // 新增模式
            if (null != billType && SWCStringUtils.equals((String) billType, "1")) {
                String modelType = this.getModel().getDataEntity().getString("bizitemgroup.modeltype");
                // 报送范围
                String submissionScope = this.getModel().getDataEntity().getString("submissionscope");
                MulBasedataDynamicObjectCollection bizItemColl
                        = (MulBasedataDynamicObjectCollection)this.getModel().getDataEntity().get("bizitems");

                // Add mode with model type "2" and scope "2" needs at least one business item.
                // This check is repeated here on top of the field's mandatory flag set in
                // propertyChanged.
                if(SWCStringUtils.equals(modelType, "2") && SWCStringUtils.equals(submissionScope,"2") &&
                        CollectionUtils.isEmpty(bizItemColl)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“指定业务项目”。",
                            "BizDataBillChoiceTplPlugin_5", "swc-hpdi-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

            // For billtype "2", BizDataHelper.isContainLoopItem must find a loop item in the
            // chosen group, otherwise ok is cancelled with the loop-item message.
            if(billType != null && SWCStringUtils.equals((String) billType, "2") && 0 != bizItemGroupId){
                boolean isContainLoopItem = BizDataHelper.isContainLoopItem(bizItemGroupId);
                if(!isContainLoopItem){
                    this.getView().showTipNotification(ResManager.loadKDString("更新失效日期仅支持循环项业务数据提报。业务数据模板中无有效的循环业务项目，请重新选择模板。",
                            "BizDataBillEdit_2", "swc-hpdi-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("ok".equals(key)) {
            // These values are read after the checks in beforeDoOperation have passed. An empty
            // group or org reads as 0 through getLong.
            Long bizItemGroupId = this.getModel().getDataEntity().getLong("bizitemgroup.id");
            String billType = (String) getView().getFormShowParameter().getCustomParam("billtype");
            Long orgId = this.getModel().getDataEntity().getLong("org.id");

            // The result map always carries bizItemGroupId, billtype and orgId, and carries
            // mulBizItemIds only in add mode with model type "2".
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("bizItemGroupId", bizItemGroupId);
            returnData.put("billtype", billType);
            returnData.put("orgId", orgId);
            BillShowParameter show = new BillShowParameter();

            //指定业务项目 的id
            String modelType = this.getModel().getDataEntity().getString("bizitemgroup.modeltype");
            if(SWCStringUtils.equals(billType, "1") && SWCStringUtils.equals(modelType, "2")){
                List<Long> bizItemIds = getBizItemIds();
                // If no usable item is found, an error is shown and the method returns before
                // closing, so the dialog stays open and nothing is returned or opened.
                if(CollectionUtils.isEmpty(bizItemIds)){
                    this.getView().showErrorNotification(ResManager.loadKDString("业务数据模板无可用的业务项目（数据状态=已审核，使用状态=可用）。",
                            "BizDataBillChoiceTplPlugin_6", "swc-hpdi-formplugin", new Object[0]));
                    return;
                }
                returnData.put("mulBizItemIds", bizItemIds);
                // The item ids are put both in the returned map and on the bill show parameter, so
                // both follow-up paths receive them.
                show.setCustomParam("mulBizItemIds", bizItemIds);
            }

            // When appid is "hstc", the bill form is opened from the parent view as a new main tab
            // with billtype, group id, org id and any item ids. Otherwise the map goes back to the
            // parent. The dialog is closed in both cases.
            if("hstc".equals(this.getView().getFormShowParameter().getCustomParam("appid"))){
                show.setFormId("hpdi_bizdatabill");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                show.setCustomParam("billtype", returnData.get("billtype"));
                show.setCustomParam("bizItemGroupId", bizItemGroupId);
                show.setCustomParam("orgId", orgId);
                this.getView().getParentView().showForm(show);
            } else{
                this.getView().returnDataToParent(returnData);
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case "bizitemgroup":
                // The group lookup needs an org first; without one it is cancelled with a tip and
                // no filter is added.
                DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
                if(SWCObjectUtils.isEmpty(org)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“算发薪管理组织”。",
                            "BizDataBillChoiceTplPlugin_3", "swc-hpdi-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                Long orgId = org.getLong("id");
                // Groups are limited to enabled, audited rows that the org's base-data permission
                // filter allows.
                QFilter filter = this.getFilterByOrg("hsbs_bizitemgroup", orgId);
                evt.addCustomQFilter(filter);
                break;
            case KEY_BIZITEMS:
                DynamicObject bizItemGroup = this.getModel().getDataEntity().getDynamicObject("bizitemgroup");
                if(SWCObjectUtils.isEmpty(bizItemGroup)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“业务数据模板”。",
                            "BizDataBillChoiceTplPlugin_4", "swc-hpdi-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }

                // The item lookup offers only the items listed in the chosen group's entryentity
                // rows, read through each row's bizitem.id.
                DynamicObjectCollection entryEntities = bizItemGroup.getDynamicObjectCollection("entryentity");
                if(CollectionUtils.isEmpty(entryEntities)){
                    // The always-false filter "1 != 1" makes an empty group show an empty list
                    // instead of every business item.
                    evt.addCustomQFilter(new QFilter("1", "!=", 1));
                    break;
                }
                List<Long> bizItemIds = entryEntities.stream().map(entity -> entity.getLong("bizitem.id")).collect(Collectors.toList());
                QFilter bizItemFilter = new QFilter("id", "in", bizItemIds);
                // 只查询已审核且可用的项目
                bizItemFilter.and("status", "=", "C");
                bizItemFilter.and("enable", "=", "1");
                evt.addCustomQFilter(bizItemFilter);
                // The custom param filterLeftTree set to "1" is passed to the lookup form.
                evt.getFormShowParameter().setCustomParam("filterLeftTree", "1");

                break;
            default:
                break;
        }
    }

    /**
     *  将组织数据权限作为过滤条件
     * @param entityID 要过滤的基础资料单据类型
     * @param orgId 权限组织Id
     * @return QFilter
     */
    private QFilter getFilterByOrg(String entityID, Long orgId){
        // The fixed conditions enable = "1" and status = "C" are combined by AND with the
        // permission-service filter for the given entity and org.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");

        filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID, orgId));
        return filter;
    }

    /**
     *  获取业务项目id
     * @return 业务项目id列表
     */
    private List<Long> getBizItemIds(){
        // Item ids come from one of two sources. With scope "2", they are the items the user
        // picked. With any other scope, they are taken from the group map that BizDataHelper
        // builds.
        List<Long> bizItemIds = new ArrayList<>(10);
        // 报送范围
        String submissionScope = this.getModel().getDataEntity().getString(KEY_SUBMISSION_SCOPE);
        if(SWCStringUtils.equals(submissionScope,"2")) {
            MulBasedataDynamicObjectCollection bizItemColl
                    = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("bizitems");
            // Each row of the multi-select collection points to its business item through
            // fbasedataid, so the item id is read through that path.
            bizItemIds = bizItemColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        }else{
            Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(this.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            // The helper map holds a result list, and each element of that list holds a bizitem
            // list of item maps. An empty or missing result list gives an empty id list.
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
            if (CollectionUtils.isEmpty(resultList)) {
                return bizItemIds;
            }
            List<Map<String, Object>> itemList;
            for (Map<String, Object> bizItemMap : resultList) {
                itemList = (List<Map<String, Object>>) bizItemMap.get("bizitem");
                for (Map<String, Object> item : itemList) {
                    // 只取已审核且可用的业务项目
                    if ("1".equals(MapUtils.getString(item, "enable")) && "C".equals(MapUtils.getString(item, "status"))) {
                        Long bizItemId = MapUtils.getLong(item, "bizitemid");
                        if (null != bizItemId && 0 != bizItemId) {
                            bizItemIds.add(bizItemId);
                        }
                    }
                }
            }
        }
        return bizItemIds;
    }
}
