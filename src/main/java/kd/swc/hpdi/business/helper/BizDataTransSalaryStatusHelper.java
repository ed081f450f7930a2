/*
 * Refreshes the transfer-to-salary status that bill entries carry for their business data. It
 * loads every stored entry of the given bills and groups them by bizdatacode. One query then reads
 * the current bizdatastatus of those codes, which is copied onto each entry sharing the code. All
 * loaded entries are then saved in one update.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The transfer-to-salary status of business data as the bills show it.
 */
public class BizDataTransSalaryStatusHelper {

    private BizDataTransSalaryStatusHelper() {
    }

    /** Copies the current status of each stored business data onto the bills' entries that carry its code. */
    public static void refreshBizDataBillTransStatus(List<Long> bizDataBillIds) {
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(
            new QFilter[] {new QFilter("bizdatabillid", "in", bizDataBillIds)});
        Map<String, List<DynamicObject>> entriesByCode = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            // Several entries can carry the same code, so each code maps to a list and one query
            // serves them all.
            entriesByCode.computeIfAbsent(entry.getString("bizdatacode"), code -> new ArrayList<>(2)).add(entry);
        }
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode,bizdatastatus",
            new QFilter[] {new QFilter("bizdatacode", "in", entriesByCode.keySet())});
        for (DynamicObject bizData : bizDatas) {
            for (DynamicObject entry : entriesByCode.get(bizData.getString("bizdatacode"))) {
                entry.set("bizdatastatus", bizData.getString("bizdatastatus"));
            }
        }
        // Entries whose code has no stored business data keep their old status but are still saved
        // with the rest.
        SaveServiceHelper.update(entries);
    }
}
