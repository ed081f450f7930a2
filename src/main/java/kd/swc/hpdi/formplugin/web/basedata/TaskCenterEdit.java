/*
 * Backs the task center edit form: it prefills new records from the caller's custom parameters and
 * narrows each lookup by the value chosen in the one above it. The chain runs org, then message
 * receive center, then task rule, and choosing a rule copies the rule's rows into the entry grid.
 * Binding shows the next scheduled run time, looked up from the job dispatcher through the rule's
 * schedule config. It also hides the verify-bill row action except on manually verified rows, and
 * opens the summary verify bill on request. These steps run both when data is bound and in the
 * property-change handlers.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.job.JobDispatcherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务中心,编辑
 *
 */
public class TaskCenterEdit extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskCenterEdit.class);
    private static final String MSG_RECEIVE = "orgmsgrecvcenter";

    private static final String TASK_RULE = "taskrule";

    public static final String CACHE_REL_VERIFY_BILL_DATA = "CACHE_REL_VERIFY_BILL_DATA";

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        IFormView view = getView();
        OperationStatus status = view.getFormShowParameter().getStatus();
        // Only non-view statuses get the enable states and lookup filters; a view-only form skips
        // this block but still gets the next execute time below.
        if (status.compareTo(OperationStatus.VIEW) != 0) {
            IDataModel dataModel = getModel();
            // 若是禁用直接隐藏任务执行按钮
            if ("0".equals(getModel().getValue("enable"))) {
                getView().setVisible(Boolean.FALSE, new String[]{"bar_execute", "bar_disable"});
            }
            // The receive center lookup depends on the org: with no org it is disabled, otherwise
            // it lists only centers of that org.
            DynamicObject orgDyobj = (DynamicObject)dataModel.getValue("org");
            if (null != orgDyobj) {
                view.setEnable(Boolean.TRUE, new String[]{MSG_RECEIVE});
                // 设置org下列表的过滤
                setBasedataFilter(orgDyobj, MSG_RECEIVE);
            } else {
                view.setEnable(Boolean.FALSE, new String[]{MSG_RECEIVE});
            }
            DynamicObject orgMsgReceiveCenterDyobj = (DynamicObject)dataModel.getValue("orgmsgrecvcenter");
            if (null != orgMsgReceiveCenterDyobj) {
                view.setEnable(Boolean.TRUE, new String[]{TASK_RULE});
                // 设置orgMsgRcvCenter下列表的过滤
                setBasedataFilter(orgMsgReceiveCenterDyobj, TASK_RULE);
            } else {
                view.setEnable(Boolean.FALSE, new String[]{TASK_RULE});
            }
        }
        setNextExecuteTime();
        // The setValue in setNextExecuteTime would otherwise leave the freshly bound record marked
        // as changed.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject event) {

        // Keys missing from the custom parameters still set name and orgmsgrecvcenter, to null;
        // org is set only when orgid is a non-empty string.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (null != params) {
            getModel().setValue("name", params.get("name"));
            getModel().setValue("orgmsgrecvcenter", params.get("orgmsgrecvcenter"));

            String orgObj = (String)params.get("orgid");
            if (!SWCStringUtils.isEmpty(orgObj)) {
                getModel().setValue("org", orgObj);
            }
        }
    }

    /**
     * Fills nextexecutetime only when taskexecutestatus is "B" and enable is "1". It follows
     * taskrule.schconfig.id to the schedule config's schedule id, then asks the job dispatcher for
     * that schedule's time. Each missing link returns quietly and leaves the field unchanged: a
     * zero config id, no config row, an empty schedule or no time.
     */
    private void setNextExecuteTime() {
        if (!"B".equals(getModel().getValue("taskexecutestatus"))
            || !"1".equals(getModel().getValue("enable"))) {
            return;
        }
        long schCfgId = getModel().getDataEntity().getLong("taskrule.schconfig.id");
        if (schCfgId == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_schplancfg");
        DynamicObject schCfgDy = helper.queryOriginalOne("schedule", Long.valueOf(schCfgId));
        if (schCfgDy == null) {
            return;
        }
        String scheduleId = schCfgDy.getString("schedule");
        if (SWCStringUtils.isEmpty(scheduleId)) {
            return;
        }
        String[] idArr = {scheduleId};
        Map<String, ZonedDateTime> executeTimeMap = JobDispatcherService.getInstance().getExecuteTime(idArr);
        ZonedDateTime time = executeTimeMap.getOrDefault(scheduleId, null);
        if (null == time) {
            return;
        }
        // The dispatcher's instant is kept and only re-expressed in the JVM default zone before
        // being stored as a Date.
        ZonedDateTime systemTime = time.withZoneSameInstant(ZoneId.of(TimeZone.getDefault().getID()));
        getModel().setValue("nextexecutetime", Date.from(systemTime.toInstant()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String property = event.getProperty().getName();
        switch (property) {
            case "org":
                // Each handler reads only the first entry of the change set.
                orgPropertyChanged(event.getChangeSet()[0]);
                break;
            case MSG_RECEIVE:
                msgReceiveCenterPropertyChanged(event.getChangeSet()[0]);
                break;
            case TASK_RULE:
                // The rule version is recorded before the entry rows are rebuilt; both calls do
                // nothing when the rule is cleared.
                this.setTaskRuleV(event.getChangeSet()[0]);
                taskRulePropertyChanged(event.getChangeSet()[0]);
                break;
            default:
                break;
        }
    }

    /**
     * 记录所选任务规则的版本
     *
     * @param changeData
     */
    private void setTaskRuleV(ChangeData changeData) {
        if (null == changeData.getNewValue()) {
            return;
        }
        DynamicObject taskRuleObj = (DynamicObject)changeData.getNewValue();
        getModel().setValue("taskrulev", Long.valueOf(taskRuleObj.getLong("vid")));
    }

    /**
     * 任务规则变化
     * 
     * @param changeData
     */
    private void taskRulePropertyChanged(ChangeData changeData) {
        // Clearing the task rule leaves the existing entry rows as they are.
        if (null == changeData.getNewValue()) {
            return;
        }
        DynamicObject taskRuleObj = (DynamicObject)changeData.getNewValue();
        DynamicObjectCollection entryEntity = taskRuleObj.getDynamicObjectCollection("entryentity");
        getModel().beginInit();
        // Each rule row i is copied into a new grid row at index i, carrying payrollactg and
        // stopexecafterfail.
        for (int i = 0; i < entryEntity.size(); i++) {
            getModel().insertEntryRow("entryentity", i);
            getModel().setValue("payrollactg", ((DynamicObject)entryEntity.get(i)).get("payrollactg"), i);
            getModel().setValue("stopexecafterfail", ((DynamicObject)entryEntity.get(i)).get("stopexecafterfail"), i);
        }
        // Rule rows were inserted at indices 0..n-1, pushing existing rows down. This removes every
        // row from index n on. Example: with 3 rule rows, rows at index 3 and later are deleted.
        while (getModel().getEntryRowCount("entryentity") > entryEntity.size()) {
            getModel().deleteEntryRow("entryentity", entryEntity.size());
        }
        getView().updateView("entryentity");
        getModel().endInit();
    }

    /**
     * 消息接收中心变化
     *
     * @param changeData
     */
    private void msgReceiveCenterPropertyChanged(ChangeData changeData) {
        // Clearing the receive center disables the task rule field but does not clear its current
        // value.
        DynamicObject msgReceiveCenterDyobj = (DynamicObject)changeData.getNewValue();
        if (null != msgReceiveCenterDyobj) {
            getView().setEnable(Boolean.TRUE, new String[]{TASK_RULE});
            // 设置orgMsgRcvCenter下列表的过滤
            setBasedataFilter(msgReceiveCenterDyobj, TASK_RULE);
        } else {
            getView().setEnable(Boolean.FALSE, new String[]{TASK_RULE});
        }
    }

    /**
     * 接收消息组织变化
     *
     * @param changeData
     */
    private void orgPropertyChanged(ChangeData changeData) {
        // A new org enables both lookups and re-filters them. The task rule filter is rebuilt too,
        // because it reads the org from the model as well as the receive center.
        DynamicObject orgDyobj = (DynamicObject)changeData.getNewValue();
        if (null != orgDyobj) {
            // 设置orgMsgRcvCenter下列表的过滤
            getView().setEnable(Boolean.TRUE, new String[]{MSG_RECEIVE, TASK_RULE});
            setBasedataFilter(orgDyobj, MSG_RECEIVE);
            DynamicObject msgReceiveCenterDyobj = (DynamicObject)getModel().getValue(MSG_RECEIVE);
            if (null != msgReceiveCenterDyobj) {
                setBasedataFilter(msgReceiveCenterDyobj, TASK_RULE);
            }
        } else {
            getView().setEnable(Boolean.FALSE, new String[]{MSG_RECEIVE, TASK_RULE});
        }
    }

    /**
     * 设置数据基础控件过滤器
     *
     * @param dyobj
     * @param fieldKey
     */
    private void setBasedataFilter(DynamicObject dyobj, String fieldKey) {
        // The lookup's filter list is replaced with this single filter rather than added to.
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl(fieldKey);
        // 根据不同fieldKey设置不同的qfilter
        QFilter qFilter = getBaseDataQFilter(dyobj, fieldKey);
        basedataEdit.setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * 返回数据基础控件过滤器
     *
     * @param dyobj
     * @param fieldKey
     * @return
     */
    private QFilter getBaseDataQFilter(DynamicObject dyobj, String fieldKey) {
        QFilter qFilter = null;
        // Any fieldKey other than MSG_RECEIVE takes the task rule branch. There dyobj is the
        // receive center, and the org comes from the model.
        if (SWCStringUtils.equals(fieldKey, MSG_RECEIVE)) {
            // 消息接收中心过滤
            qFilter = new QFilter("org.id", "=", dyobj.get("id"));
        } else {
            // 任务规则表过滤
            DynamicObject orgDyobj = (DynamicObject)getModel().getValue("org");
            qFilter = new QFilter("createorg.id", "=", orgDyobj.get("id"));
            // 按消息订阅号过滤
            qFilter.and(new QFilter("msgsubscriber.msgsubno", "=", dyobj.getString("msgsubno")));
        }
        return qFilter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The changed flag is reset before refresh so reloading after the task runs is not held up
        // by the form being marked modified.
        if ("executetask".equals(afterDoOperationEventArgs.getOperateKey())) {
            getModel().setDataChanged(false);
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            // Only opens the verify bill; the operation itself is neither cancelled nor otherwise
            // changed.
            case "donothing_showverifybill":
                showVerifyBill();
                break;
            default:
                break;
        }
    }

    private void showVerifyBill() {
        // A zero or deleted sumverifybillid fails the existence check and only shows the tip.
        long relBillId = getModel().getDataEntity().getLong("sumverifybillid");
        SWCDataServiceHelper sumOrm = new SWCDataServiceHelper("hpdi_summaryvbill");
        if (!sumOrm.isExists(Long.valueOf(relBillId))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("无法读取您所需的核定单数据。请确认该数据是否已被删除。", "TaskCenterEdit_0", "swc-hpdi-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("hpdi_sumvbillview");
        formShowParameter.setPkId(relBillId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(formShowParameter);

    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // With no entry rows nothing is hidden, so the operation column stays visible.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        List<String> opeIds = new ArrayList<>();
        opeIds.add("donothing_showverifybill");
        // Stays TRUE only while no row qualifies. The first row with a rule class, a non-zero rule
        // id and manual verification turns it FALSE for good.
        Boolean isNeedHideColumn = Boolean.TRUE;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            long crId = entry.getLong("collarule.id");
            String crClass = entry.getString("collaruleclass");
            boolean isManualVerify = entry.getBoolean("ismanualverify");
            // 非手工核定的分录，隐藏查看核定单操作
            if (SWCStringUtils.isEmpty(crClass) || crId == 0 || !isManualVerify) {
                entryGrid.hideOperateItems("operationcolumnap", i, opeIds);
            } else {
                isNeedHideColumn = isNeedHideColumn & Boolean.FALSE;
            }
        }
        if (isNeedHideColumn) {
            getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }
    }

}
