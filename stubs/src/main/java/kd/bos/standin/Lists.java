// Stand-in host: the list host's part of the session: opening a ListShowParameter builds a ListView of the listed
// entity (its plug-ins: the entity form's "listPlugins", or a list form's own plug-ins), and the runner's list steps:
// open FORMID list [key=value...] | select ROW... | link FIELD ROW | f7 FIELD [ROW] | filter FIELD VALUE....
package kd.bos.standin;

import java.util.Arrays;

import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Lists {
    private static boolean installed;

    private Lists() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        Host.addViewFactory((meta, parameter) -> parameter instanceof ListShowParameter
                ? listView(meta, (ListShowParameter) parameter) : null);
        Runner.addStep("open-list", Lists::open);
        Runner.addStep("select", (r, w) -> list(r).select(Arrays.stream(w, 1, w.length).mapToInt(Integer::parseInt).toArray()));
        Runner.addStep("link", (r, w) -> list(r).hyperLinkClick(w[1], Integer.parseInt(w[2])));
        Runner.addStep("f7", Lists::f7);
        Runner.addStep("filter", (r, w) -> {
            list(r).setFilterValues(w[1], Arrays.asList((Object[]) Arrays.copyOfRange(w, 2, w.length)));
        });
    }

    /** A list form (kind "list", or the plain bos_list / bos_listf7) shows the rows of the parameter's entity. */
    private static ListView listView(Meta form, ListShowParameter parameter) {
        boolean plain = !"list".equals(form.getKind());
        Meta entity = Meta.form(parameter.getBillFormId());
        ListView view = new ListView(plain ? entity : form, parameter);
        Host.addPlugins(view, plain ? entity.getListPlugins() : form.getPlugins());
        if (!plain) {
            Host.addPlugins(view, form.getListPlugins());
        }
        return view;
    }

    private static void open(Runner r, String[] w) {
        ListShowParameter p = new ListShowParameter();
        Meta form = Meta.form(w[1]);
        if ("list".equals(form.getKind())) {
            p.setFormId(w[1]);
            p.setBillFormId(form.getEntity());
        } else {
            p.setBillFormId(w[1]);
        }
        p.getCustomParams().putAll(Runner.params(w, 3));
        Host.get().open(p);
    }

    private static ListView list(Runner r) {
        FormView v = r.top();
        if (!(v instanceof ListView)) {
            throw new IllegalArgumentException("The top form " + v.getMeta().getNumber() + " is not a list");
        }
        return (ListView) v;
    }

    /** f7 FIELD [ROW]: the F7 of a form's base-data field, or of a list's filter column. */
    private static void f7(Runner r, String[] w) {
        FormView v = r.top();
        if (v instanceof ListView) {
            ((ListView) v).filterF7(w[1]);
            return;
        }
        Object c = v.getControl(w[1]);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(w[1] + " is not a base-data field");
        }
        ((BasedataEdit) c).f7(w.length > 2 ? Integer.parseInt(w[2]) : -1);
    }
}
