/*
 * Hosts the tab control "all", whose three tabs embed list forms in their own containers: all
 * business data, non-cycle items and cycle items, the last two filtered on bizitem.cycle.
 * registerListener attaches the tab listener, and beforeBindData either selects the tab named by
 * the "tab" parameter or loads the all-data list directly. tabSelected loads the list for the
 * chosen tab, and each load passes the opener's condition and bizdatastatus values on to the
 * embedded list.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataBillListPlugin extends AbstractListPlugin implements TabSelectListener {
    
    @Override
    public void registerListener(EventObject eventObject) {
        // Registered here so that tabSelected is called when the user switches tabs.
        super.registerListener(eventObject);
        Tab tab = (Tab)this.getView().getControl("all");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        
        super.beforeBindData(eventObject);
        Tab tab = (Tab)this.getControl("all");
        String tabKey = (String)this.getView().getFormShowParameter().getCustomParam("tab");
        // With a tab key the tab is only selected and activated, and no list is loaded in this
        // branch; without one the all-data list loads directly.
        if(SWCStringUtils.isNotEmpty(tabKey)) {
            tab.selectTab(tabKey);
            tab.activeTab(tabKey);
        }else {
            loadAllBizDataList();
        }
        
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Tab keys other than the three listed load nothing.
        switch (tabKey) {
        case "allpage":
            loadAllBizDataList();
            break;
        case "notcirclepage":
            loadNoCircleBizDataList();
            break;
        case "circlepage":
            loadCircleBizDataList();
            break;
        default:
            break;
        }
    }

    /**
     * 业务项目目录界面-周期性业务数据
     */
    private void loadCircleBizDataList() {
        QFilter qFilter = new QFilter("bizitem.cycle","=",true);
        this.loadBizDataListByFilter(qFilter,"circlepage","hpdi_circlebizdata");
    }

    /**
     * 业务项目目录界面-非周期性业务数据
     */
    private void loadNoCircleBizDataList() {
        
        QFilter qFilter = new QFilter("bizitem.cycle","=",false);
        this.loadBizDataListByFilter(qFilter,"notcirclepage","hpdi_notcirclebizdata");
    }

    /**
     * 业务项目目录界面-业务数据
     */
    private void loadAllBizDataList() {
        this.loadBizDataListByFilter(null,"allpage","hpdi_allbizdata");
    }


    /**
     * 加载对应表单
     */
    private void loadBizDataListByFilter(QFilter qFilter, String targetKey, String pageId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageId);
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        if(qFilter != null) {
            listFilterParameter.getQFilters().add(qFilter);
        }
    	// For the hstc entry every custom parameter of this form is copied, so the embedded list
    	// receives values such as appid.
    	if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("appid"))) {
    		listShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
    	}
        //业务项目下钻，设置业务项目目录过滤条件
        listShowParameter.setListFilterParameter(listFilterParameter);
        //提报维度下钻，过滤主控件
        Map<String,Object> customParam = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("condition");
        String bizDataStatus = (String)this.getView().getFormShowParameter().getCustomParam("bizdatastatus");
        // bizdatastatus is added to the passed condition map, so e.g. a condition with billstatus
        // plus a bizdatastatus value reaches the list with both keys. Filter scheme "0" is set
        // only in this branch.
        if(customParam != null) {
            if (SWCStringUtils.isNotEmpty(bizDataStatus)){
                customParam.put("bizdatastatus", bizDataStatus);
            }
            listShowParameter.setCustomParam("condition", customParam);
            listShowParameter.setFilterSchemeId("0");
        }else if(SWCStringUtils.isNotEmpty(bizDataStatus)) {
            // Without a condition, a new map holds only bizdatastatus and no filter scheme id is
            // set.
            customParam = new HashMap(16);
            customParam.put("bizdatastatus", bizDataStatus);
            listShowParameter.setCustomParam("condition", customParam);
        }
        this.getView().showForm(listShowParameter);
        // 默认刷新界面
        IFormView listView = getView().getView(listShowParameter.getPageId());
        if (null != listView) {
            getView().sendFormAction(listView);
        }
    }
}
