package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Attachments;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The data of the import/export tests (bizdata-import.json: bill 1501 with two rows, bill 1502 empty) and their steps. */
final class ImportExportTestData {
    private ImportExportTestData() {
    }

    static void load() {
        Host.reset();
        Store.get().loadResource(ImportExportTestData.class, "bizdata-import.json");
    }

    static FormView openBill(long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hpdi_bizdatabill");
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return Host.get().open(p);
    }

    /** The bill's import start form. */
    static FormView openImportStart(long pk) {
        openBill(pk).invokeOperation("donothing_import");
        return Host.get().top();
    }

    /** Waits for the background work and the progress bars. */
    static void await() {
        Attachments.awaitAll(60000L);
    }

    static List<List<String>> lastDownload() {
        return Attachments.rows(Attachments.file(Attachments.getLastDownload()), 0);
    }

    static Object text(FormView view, String label) {
        return view.getControlState(label, "text");
    }

    static boolean shown(String text) {
        return Host.get().takeJournal().stream().anyMatch(l -> l.contains(text));
    }
}
