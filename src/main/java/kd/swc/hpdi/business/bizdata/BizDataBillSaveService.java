/*
 * For each bill in the operation, first deletes the stored entries the option lists, then reloads
 * the entries whose ids the page cached as changed, overlays each with its cached grid row, and
 * saves them in one batch. The option and the per-bill app cache are the only inputs besides the
 * bills. Deletion runs before the write-back for every bill.
 */
package kd.swc.hpdi.business.bizdata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The service of the business-data bill's save, submit (also the person-node dosubmit) and submit-and-effect: the
 * bill's stored entries (hpdi_bizdatabillent) the user deleted (option deleteentryids, comma separated) are deleted,
 * and each grid row the page cached as changed (app cache hpdi_bizdatabill_entry_changed_&lt;billPk&gt;) is written
 * back to its stored entry.
 */
public class BizDataBillSaveService implements BiConsumer<List<DynamicObject>, OperationResult> {
    /**
     * Carries the operation variables; only deleteentryids is read.
     */
    private final OperateOption option;

    public BizDataBillSaveService(OperateOption option) {
        this.option = option;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(List<DynamicObject> bills, OperationResult result) {
        // Read once and applied to every bill, but the filter also matches the bill's own id, so
        // an id of another bill's entry is not deleted here.
        String deleteIds = option.getVariableValue("deleteentryids", null);
        for (DynamicObject bill : bills) {
            if (deleteIds != null && !deleteIds.isEmpty()) {
                // Each comma-separated piece must parse as a long, e.g. "101,102" gives [101,
                // 102]; an empty piece such as in "101,,102" makes Long.valueOf throw.
                List<Long> ids = Arrays.stream(deleteIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
                HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.deleteByFilter(new QFilter[] {
                    new QFilter("bizdatabillid", "=", bill.getPkValue()), new QFilter("id", "in", ids)});
            }
            // The region name carries the bill's pk, e.g. bill 5001 reads region
            // hpdi_bizdatabill_entry_changed_5001.
            ISWCAppCache appCache = SWCAppCache.get(
                String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bill.getPkValue()));
            Set<Long> changedIds = appCache.get("changed_entry_id_collection", HashSet.class);
            // Nothing cached as changed: only the write-back is skipped, because this bill's
            // deletions already ran.
            if (changedIds == null) {
                continue;
            }
            DynamicObject[] entries =
                HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(changedIds.toArray());
            for (DynamicObject entry : entries) {
                // Each changed entry's grid row sits in the same region under the entry's pk as
                // text, Base64-serialized.
                DynamicObject row = SerializationUtils.deSerializeFromBase64(
                    appCache.get(String.valueOf(entry.getPkValue()), String.class));
                // The entry takes the bill id and the cached row first, then its details are
                // handled against the bill's item group.
                BizDataBillEntryHelper.dealEntry(bill.getLong("id"), row, entry);
                BizDataBillEntryHelper.dealDetail(row, entry, bill.getDynamicObject("bizitemgroup"));
            }
            // One save for all changed entries of the bill.
            HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(entries);
        }
    }
}
