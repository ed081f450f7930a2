/*
 * Backs the task center list and fills its next execute time column. The list's data provider runs
 * once per page: it collects each row's schedule config id and maps configs to schedule ids. It
 * then asks the job dispatcher for their next run times and stores them in the shared
 * executeTimeMap. packageData then reads that map for each nextexecutetime cell, so it relies on
 * getData having run for the page first. The plugin also restricts the collaboration app filter
 * lookup and chains follow-up actions after some operations.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.sql.Date;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.job.JobDispatcherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务中心
 */
public class TaskCenterList extends AbstractListPlugin {
    /**
     * Keyed by schedule config id; entries are only added or overwritten, never removed, so it
     * grows across pages.
     */
    private Map<Long, ZonedDateTime> executeTimeMap = new HashMap<>(16);

    private static final String EXECUTE_TASK = "executetask";

    private static final String VALIDATE_NEW = "validatenew";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("collaapp.fbasedataid.name".equals(fieldName)) {
            // These three filters apply only to the collaboration app name lookup in the filter
            // container.
            args.getQfilters().add(new QFilter("bizcloud.number", "in", new String[] {"SWC", "SIT"}));
            args.getQfilters().add(new QFilter("visible", "=", "1"));
            args.getQfilters().add(new QFilter("deploystatus", "=", "2"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate op;
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case EXECUTE_TASK:
                getView().invokeOperation("refresh");
                break;
            case VALIDATE_NEW:
                // The new form opens only after a successful validatenew.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    getView().invokeOperation("new");
                }
                break;
            case "donothing_disable":
            case "donothing_enable":
                op = (FormOperate)afterDoOperationEventArgs.getSource();
                ((IEntityOperate)op).setCancelRefresh(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Captured once here for the anonymous provider, which needs the bill form to query rows
        // by id.
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection rows = super.getData(startRow, pageSize);
                Set<Long> schCfgIds = new HashSet<>(10);
                if (!CollectionUtils.isEmpty(rows)) {
                    // Only the first row's entity type is checked; all rows on the page are
                    // treated the same way.
                    boolean containsKey =
                        ((DynamicObject)rows.get(0)).getDataEntityType().getProperties().containsKey("taskrule");
                    if (containsKey) {
                        for (DynamicObject row : rows) {
                            schCfgIds.add(row.getLong("taskrule.schconfig.id"));
                        }
                    } else {
                        // 列表未带出任务规则字段时，按任务中心id查询调度配置
                        Set<Long> taskCenterids =
                            rows.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                        if (!SWCStringUtils.isEmpty(billFormId)) {
                            SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(billFormId);
                            DynamicObject[] query = taskCenterOrm.query("taskrule.schconfig.id",
                                new QFilter[] {new QFilter("id", "in", taskCenterids)});
                            if (query != null && query.length > 0) {
                                schCfgIds.addAll(Arrays.stream(query)
                                    .map(item -> item.getLong("taskrule.schconfig.id")).collect(Collectors.toList()));
                            }
                        }
                    }
                }
                // Maps schedule id to config id. If two configs share one schedule id, the later
                // one wins and the other gets no time.
                Map<String, Long> schIdMap = new HashMap<>(schCfgIds.size());
                DynamicObjectCollection schCfgDyColl =
                    new SWCDataServiceHelper("hsbs_schplancfg").queryOriginalCollection("id,schedule",
                        new QFilter("id", "in", schCfgIds).toArray());
                if (schCfgDyColl != null && !schCfgDyColl.isEmpty()) {
                    schCfgDyColl.forEach(dy -> schIdMap.put(dy.getString("schedule"), dy.getLong("id")));
                }
                // With no schedule ids an empty array is sent; a null result simply leaves the
                // cache as it was.
                Map<String, ZonedDateTime> executeTimeMapIn =
                    JobDispatcherService.getInstance().getExecuteTime(schIdMap.keySet().toArray(new String[0]));
                if (executeTimeMapIn != null) {
                    for (Map.Entry<String, ZonedDateTime> entry : executeTimeMapIn.entrySet()) {
                        Long schCfgId = schIdMap.get(entry.getKey());
                        // Times for schedule ids not requested on this page are skipped.
                        if (schCfgId == null) {
                            continue;
                        }
                        TaskCenterList.this.executeTimeMap.put(schCfgId, entry.getValue());
                    }
                }
                return rows;
            }
        });

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        ColumnDesc columnDesc = (ColumnDesc)evt.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case "nextexecutetime":
                this.setNextExecuteTime(evt);
                break;
            default:
                break;
        }
    }

    private void setNextExecuteTime(PackageDataEvent event) {
        // Same gate as the edit form: only status "B" with enable "1" shows a time.
        if (!"B".equals(event.getRowData().getString("taskexecutestatus"))
            || !"1".equals(event.getRowData().getString("enable"))) {
            return;
        }
        ZonedDateTime time =
            this.executeTimeMap.getOrDefault(event.getRowData().getLong("taskrule.schconfig.id"), null);
        if (time != null) {
            ZonedDateTime systemTime = time.withZoneSameInstant(ZoneId.of(TimeZone.getDefault().getID()));
            // Date here is java.sql.Date, but from() is the static method it inherits from
            // java.util.Date.
            event.setFormatValue(Date.from(systemTime.toInstant()));
        }
    }

}
