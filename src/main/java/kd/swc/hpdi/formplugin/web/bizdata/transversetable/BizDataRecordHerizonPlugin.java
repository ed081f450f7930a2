/*
 * Form plugin that hosts a list of hpdi_bizdatarecord inside the bizitemlistpannel container and
 * drives it from the bizitemgroup basedata field. registerListener hooks the field's F7 so that
 * only enabled cross-table templates the user may see can be picked. beforeBindData loads the list
 * once with no change arguments, taking its initial group and conditions from custom parameters.
 * Each change of bizitemgroup reloads the list. The chosen group id is put into the
 * bizdatagroupcacheid app cache under the sub page id plus "_cachegroupid".
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class BizDataRecordHerizonPlugin extends SWCDataBaseList implements BeforeF7SelectListener {

    public final Log log = LogFactory.getLog(BizDataRecordHerizonPlugin.class);
    // 业务数据模板
    private static final String BIZITEMGROUP = "bizitemgroup";


    @Override
    public void registerListener(EventObject evt) {
        // The cast requires the bizitemgroup control to be a BasedataEdit; without this listener,
        // beforeF7Select is never called for it.
        BasedataEdit startDateItem = (BasedataEdit) this.getView().getControl(BIZITEMGROUP);
        startDateItem.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //加载业务数据列表
        loadBizDataRecordList(null);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // F7 lookups on any other field keep their default filters.
        if (SWCStringUtils.equals(name, BIZITEMGROUP)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>(10);
            //业务数据模板
            //新增交叉表类型过滤条件
            QFilter filter = new QFilter("modeltype", QCP.equals, "2");
            //查询启用状态的业务数据模板
            filter.and("status", QCP.equals, "C");
            // Super users skip the data rule and see every template that passes the model type and
            // status checks.
            if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
                QFilter authorizedDataRuleQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(),
                        "0NXW1VOPH+QV",
                        "hpdi_bizdatarecord", BIZITEMGROUP,
                        "47150e89000000ac");
                log.info("BizDataRecordHerizonPlugin authorizedDataRuleQFilter is: {}", authorizedDataRuleQFilter);

                filter.and(authorizedDataRuleQFilter);
            }
            qFilters.add(filter);
            // The second filter comes from BizDataHelper's organisation permission; both filters
            // in the list are applied to the F7 list.
            qFilters.add(BizDataHelper.getOrgFilterBizOrgPerm());
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String optKey = args.getProperty().getName();
        // Only bizitemgroup triggers a reload; other property changes do nothing here.
        switch (optKey) {
            case BIZITEMGROUP:
                loadBizDataRecordList(args);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh list parameter on each call and shows it in the container. It passes the
     * group either through the cache (after a change) or through the model and cache (on first
     * load). The cache key is the sub page id plus _cachegroupid, e.g. a page id "abc" gives
     * "abc_cachegroupid".
     */
    private void loadBizDataRecordList(PropertyChangedArgs args) {
        //业务数据明细列表
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("hpdi_bizdatarecord");
        lsp.getOpenStyle().setTargetKey("bizitemlistpannel");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCaption(ResManager.loadKDString("业务数据（横表）", "BizDataRecordHerizonPlugin_0",
                "swc-hpdi-formplugin", new Object[0]));
        String subPageId = lsp.getPageId();

        //透传自定义参数
        if ("hstc".equals(getView().getFormShowParameter().getCustomParam("appid"))) {
            lsp.setCustomParams(getView().getFormShowParameter().getCustomParams());
        }
        if (args != null) {
            ChangeData[] changeDatas = args.getChangeSet();
            // Only the first entry of the change set is read.
            ChangeData data = changeDatas[0];
            // When the field is cleared, the new value is null, so nothing is cached and the list
            // reloads without a stored group.
            if (null != data.getNewValue()) {
                DynamicObject bizItemGroupObj = (DynamicObject) data.getNewValue();
                long bizItemGroupId = bizItemGroupObj.getLong("id");
                //缓存中保存一下
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                appCache.put(subPageId + "_cachegroupid", bizItemGroupId);
            }
            // 给bizitemgroup赋值（从其他页面过来的请求，重新加载页面时，即此处）
        } else {
            Object bizItemGroup = this.getView().getFormShowParameter().getCustomParam(BIZITEMGROUP);
            // A string id such as "123" becomes 123L; a non-numeric string throws
            // NumberFormatException here.
            if (bizItemGroup instanceof String) {
                bizItemGroup = Long.parseLong(bizItemGroup.toString());
            }
            // A missing id or an id of 0 leaves the field empty and writes nothing to the cache.
            if (bizItemGroup != null && ((Long) bizItemGroup) != 0) {
                this.getModel().setValue(BIZITEMGROUP, bizItemGroup);
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                appCache.put(subPageId + "_cachegroupid", bizItemGroup);
            }
            Object customParam = this.getView().getFormShowParameter().getCustomParam("condition");
            //跟踪条件
            String bizDataStatus = (String) this.getView().getFormShowParameter()
                    .getCustomParam("bizdatastatus");
            // An incoming condition map is changed in place to add bizdatastatus and is sent
            // together with filter scheme "0". Without a map, a new condition is sent only when a
            // status is present.
            if (customParam instanceof Map) {
                if (SWCStringUtils.isNotEmpty(bizDataStatus)) {
                    ((Map) customParam).put("bizdatastatus", bizDataStatus);
                }
                lsp.setCustomParam("condition", customParam);
                lsp.setFilterSchemeId("0");
            } else {
                if (SWCStringUtils.isNotEmpty(bizDataStatus)) {
                    Map<String, Object> condition = new HashMap<>(16);
                    condition.put("bizdatastatus", bizDataStatus);
                    lsp.setCustomParam("condition", condition);
                }
            }
        }
        // After showing the list, its view is looked up by the sub page id, and the form action is
        // sent only if that view is found.
        this.getView().showForm(lsp);
        //添加页面刷新
        IFormView listView = getView().getView(subPageId);
        if (null != listView) {
            getView().sendFormAction(listView);
        }
    }

}
