/*
 * Counts what a business-data bill holds and writes the totals into its header. doCalculate loads
 * every stored entry with the bill's id, collects distinct person ids and item ids in sets, and
 * counts detail rows. It then writes the three counts in an init block and refreshes each field.
 */
package kd.swc.hpdi.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * The header summary of a business-data bill: how many persons, business items and business data it holds.
 */
public class BizDataBillCalSumHelper {

    private static final BizDataBillCalSumHelper INSTANCE = new BizDataBillCalSumHelper();

    private BizDataBillCalSumHelper() {
    }

    public static BizDataBillCalSumHelper getInstance() {
        return INSTANCE;
    }

    /** Counts the bill's stored entries: distinct persons, distinct items, and item values. */
    public void doCalculate(IFormView view) {
        IDataModel model = view.getModel();
        Object billId = model.getDataEntity().getPkValue();
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(
            new QFilter[] {new QFilter("bizdatabillid", "=", billId)});
        Set<Long> persons = new HashSet<>(16);
        Set<Long> items = new HashSet<>(16);
        // Counts every detail row, including repeats: one person with details for items A, A, B
        // gives 1 person, 2 items, 3 data.
        int count = 0;
        for (DynamicObject entry : entries) {
            persons.add(entry.getLong("empposorgrel.person.id"));
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                items.add(detail.getLong("bizitem.id"));
                count++;
            }
        }
        // Saving the dirty flag here and restoring it afterwards keeps the written counts from
        // marking the bill as modified.
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.setValue("personcount", persons.size());
        model.setValue("bizitemcount", items.size());
        model.setValue("bizdatacount", count);
        model.endInit();
        model.setDataChanged(changed);
        view.updateView("personcount");
        view.updateView("bizitemcount");
        view.updateView("bizdatacount");
    }
}
