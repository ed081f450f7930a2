package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The business data of the list tests (bizdata-lists.json) and the steps they share. */
public final class BizDataTestData {
    private BizDataTestData() {
    }

    /** A new session with the test data loaded. */
    public static void load() {
        Host.reset();
        Store.get().loadResource(BizDataTestData.class, "bizdata-lists.json");
    }

    public static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) Host.get().open(p);
    }

    public static String status(String entity, long id) {
        return Store.get().loadSingle(entity, id).getString("bizdatastatus");
    }

    /** The journal lines since the last call. */
    public static List<String> journal() {
        return Host.get().takeJournal();
    }

    public static boolean shown(String text) {
        return journal().stream().anyMatch(l -> l.contains(text));
    }

    public static FormView top() {
        return Host.get().top();
    }
}
