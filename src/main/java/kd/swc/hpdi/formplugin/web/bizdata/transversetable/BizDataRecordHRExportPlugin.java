/*
 * Export plugin that adds extra header columns to the exported sheet; beforeCreateHeaderColumn is
 * the only hook with a body. It inserts four groups of columns, each placed after an anchor field:
 * payrollgrp.name, bizdatastatus, bizdatacode and applyno. One map, headerMap, is reused for all
 * four groups: entries are put, addFieldCaptions inserts them and then clears the map, and the
 * next group is put afterwards.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class BizDataRecordHRExportPlugin implements HRExportPlugin {

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {

    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {

    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {

    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {

    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {

    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        //人员基本信息后面放这些字段
        Map<String, String> headerMap = new LinkedHashMap<>(50);

        //人员核心信息（新）
        headerMap.put("empposorgrel.job.name", ResManager.loadKDString("职位", "BizDataHorizonListExportService_5", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.isprimary", ResManager.loadKDString("是否主任职", "BizDataHorizonListExportService_6", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.postype.name", ResManager.loadKDString("任职类型", "BizDataHorizonListExportService_7", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.posstatus.name", ResManager.loadKDString("任职状态", "BizDataHorizonListExportService_8", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.startdate", ResManager.loadKDString("任职开始日期", "BizDataHorizonListExportService_9", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.sysenddate", ResManager.loadKDString("任期结束日期", "BizDataHorizonListExportService_10", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.company.name", ResManager.loadKDString("所属公司", "BizDataHorizonListExportService_11", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.position.name", ResManager.loadKDString("岗位名称", "BizDataHorizonListExportService_12", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.variationtype.name", ResManager.loadKDString("变动类型", "BizDataHorizonListExportService_13", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.startprobation", ResManager.loadKDString("考察开始日期", "BizDataHorizonListExportService_14", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.endprobation", ResManager.loadKDString("考察结束日期", "BizDataHorizonListExportService_15", "swc-hpdi-business", new Object[0]));

        headerMap.put("empposorgrel.workplace.name", ResManager.loadKDString("常驻工作地", "BizDataHorizonListExportService_16", "swc-hpdi-business", new Object[0]));

        headerMap.put("salaryfile.number", ResManager.loadKDString("薪资档案", "BizDataHorizonListExportService_17", "swc-hpdi-business", new Object[0]));
        //找到薪酬核算组织这个字段的index，放在其后面
        int index = findFieldIndex(fieldCaptions, "payrollgrp.name");
        //设置到导出模板中的人员后面
        addFieldCaptions(args, headerMap, index);
        //找到业务数据状态的index
        headerMap.put("errormsg", ResManager.loadKDString("异常原因", "BizDataHorizonListExportService_20", "swc-hpdi-business", new Object[0]));

        index = findFieldIndex(fieldCaptions, "bizdatastatus");
        addFieldCaptions(args, headerMap, index);

        //业务数据模板（新）
        headerMap.put("bizitemgroup.name", ResManager.loadKDString("业务数据模板", "BizDataHorizonListExportService_33", "swc-hpdi-business", new Object[0]));

        // The template column goes right after bizdatacode.
        index = findFieldIndex(fieldCaptions, "bizdatacode");
        addFieldCaptions(args, headerMap, index);
        //系统信息（新）
        headerMap.put("createtime", ResManager.loadKDString("创建时间", "BizDataHorizonListExportService_38", "swc-hpdi-business", new Object[0]));

        headerMap.put("modifytime", ResManager.loadKDString("修改时间", "BizDataHorizonListExportService_39", "swc-hpdi-business", new Object[0]));

        // The two system time columns go right after applyno, or at the end when applyno is not
        // found.
        index = findFieldIndex(fieldCaptions, "applyno");
        addFieldCaptions(args, headerMap, index);
    }

    /**
     * Inserts the map's entries one after another, starting just after index. An entry is skipped
     * when the list already contains an equal KeyValue, and a skipped entry does not advance
     * index. Clearing the map at the end lets the caller start the next group empty.
     */
    private void addFieldCaptions(BeforeCreateHeaderColumnEventArgs args, Map<String, String> headerMap, int index) {
        for (Map.Entry<String, String> map : headerMap.entrySet()) {
            KeyValue createtimeKV = new KeyValue(map.getKey(), map.getValue());
            if (!args.getFieldCaptions().contains(createtimeKV)) {
                // The pre-increment places each new column after the one before it: from index 3
                // the entries go to 4, 5, 6 and so on.
                args.getFieldCaptions().add(++index, createtimeKV);
            }
        }
        headerMap.clear();
    }

    private int findFieldIndex(List<KeyValue> fieldCaptions, String fieldKey) {
        // 未找到时返回最后一列，使新列追加在末尾
        int index = fieldCaptions.size() - 1;
        for (int i = 0; i < fieldCaptions.size(); i++) {
            // The first caption whose key matches wins; later duplicates are ignored.
            if (fieldKey.equals(fieldCaptions.get(i).key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {

    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {

    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {

    }
}
