package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The data of the bill tests (bizdatabill.json: template 21 horizontal A01/B02, template 22 vertical with the loop item
 * C03; bills 1301 temp-saved, 1302 approving, 1303 loop bill with relations, 1304 empty) and their steps.
 */
public final class BizDataBillTestData {
    private BizDataBillTestData() {
    }

    public static void load() {
        Host.reset();
        Store.get().loadResource(BizDataBillTestData.class, "bizdatabill.json");
    }

    public static FormView openBill(long pk, String... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hpdi_bizdatabill");
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return Host.get().open(p);
    }

    /** Picks rows of the person F7 the top form shows, and closes it. */
    public static void pick(int... rows) {
        ListView f7 = (ListView) Host.get().top();
        f7.select(rows);
        f7.close();
    }

    public static void selectRows(FormView bill, int... rows) {
        ((AbstractGrid) bill.getControl("entryentity")).selectRows(rows);
    }

    /** A column of the rows the bill's grid shows. */
    public static List<String> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> Host.text(r.get(field)))
                .collect(Collectors.toList());
    }

    public static List<DynamicObject> storedEntries(long billId) {
        return Store.get().load("hpdi_bizdatabillent", new QFilter[] {new QFilter("bizdatabillid", "=", billId)});
    }

    public static boolean shown(String text) {
        return Host.get().takeJournal().stream().anyMatch(l -> l.contains(text));
    }

    public static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
