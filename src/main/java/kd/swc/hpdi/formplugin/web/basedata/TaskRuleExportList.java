/*
 * Fills display-only columns of task rule export rows after their data has been queried. It first
 * collects collaboration rule ids from all rows through TaskRuleHelper, grouped by type, and
 * queries those rules in one call. It then walks each row's entries. For every entry it formats
 * the rule design conditions into verrangestr. Where the entry's collaboration rule is found by
 * type and id, it also copies the product name, the joined payroll group names and the creating
 * organization name.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 任务规则导出列表插件
 */
public class TaskRuleExportList extends SWCDataBaseList implements HRExportPlugin {
    
    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);
        List<DynamicObject> dataList = args.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        
        // 协同规则ID
        Map<String, List<Long>> idMap = new HashMap<>(16);
        for (DynamicObject data : dataList) {
            TaskRuleHelper.getCollaRuleIdByType(idMap, data);
        }
        
        // Property paths fetched for each collaboration rule; the reads below use only these
        // paths.
        String props = "entryentity,entryentity.payrollact,entryentity.payrollact.name,payrollactgtpl.bizapp.name,createorg.name";
        Map<String, Map<Long, DynamicObject>> payRollActMap = TaskRuleHelper.queryCollaRuleInfo(idMap, props);
        
        for (DynamicObject dynamicObject : dataList) {
            // 核定人员范围
            DynamicObjectCollection dynamicObjectCollection =
                dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : dynamicObjectCollection) {
                String conditions = object.getString("ruledesign.conditions");
                
                // The range text is set before the lookups, so it is filled even for entries whose
                // collaboration rule is not found.
                object.set("verrangestr", TaskRuleHelper.formatRuleConditionInfo(conditions));
                
                String type = object.getString("collaruletype");
                long tempId = object.getLong("collarule.id");
                
                // Entries whose type or id has no queried rule leave bizappname, payrollact and
                // hrorgname unset.
                Map<Long, DynamicObject> payRollActGroupData = payRollActMap.get(type);
                if (payRollActGroupData == null) {
                    continue;
                }
                
                DynamicObject queryData = payRollActGroupData.get(tempId);
                if (queryData == null) {
                    continue;
                }
                // 所属产品
                object.set("bizappname", queryData.getString("payrollactgtpl.bizapp.name"));
                // 薪资核算组分录，取薪资核算组
                String payRollActNames = queryData.getDynamicObjectCollection("entryentity")
                    .stream()
                    .map(item -> item.getString("payrollact.name"))
                    .collect(Collectors.joining(";"));
                
                object.set("payrollact", payRollActNames);
                // 所属组织-》核算组织
                object.set("hrorgname", queryData.getString("createorg.name"));
            }
        }
    }
}
