package kd.swc.hpdi.formplugin.web.basedata;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** A new session with the base-data jobs' data, and the forms the tests open. */
public final class BasedataTestData {
    private BasedataTestData() {
    }

    public static void load() {
        Host.reset();
        Store.get().loadResource(BasedataTestData.class, "basedata.json");
    }

    /** A saved record (pk) or a new one (pk null). */
    public static FormView open(String formId, Long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Host.get().open(p);
    }

    /** A dynamic form with the caller's custom params. */
    public static FormView openDynamic(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getCustomParams().putAll(params);
        return Host.get().open(p);
    }

    public static ListView openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        return (ListView) Host.get().open(p);
    }

    /** Whether the forms showed a journal line containing the text since the last call. */
    public static boolean shown(String text) {
        return Host.get().takeJournal().stream().anyMatch(l -> l.contains(text));
    }
}
