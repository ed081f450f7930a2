package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** A new session with the collaboration-rule data, and the forms the tests open. */
public final class CollaRuleTestData {
    private CollaRuleTestData() {
    }

    public static void load() {
        Host.reset();
        Store.get().loadResource(CollaRuleTestData.class, "/cloudcolla.json");
    }

    public static FormView open(String formId, Long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return Host.get().open(p);
    }

    /** A new salary collaboration rule with the two-activity template and the scene. */
    public static FormView newSalaryRule() {
        FormView rule = open("hpdi_collarulesal", null);
        rule.getModel().setValue("name", "入职协作规则");
        rule.getModel().setValue("createorg", 100L);
        rule.getModel().setValue("msgsubscriber", 5101L);
        rule.getModel().setValue("payrollactgtpl", 3001L);
        rule.getModel().setValue("scene", 4001L);
        Host.get().runPending();
        return rule;
    }

    public static boolean shown(String text) {
        return Host.get().takeJournal().stream().anyMatch(l -> l.contains(text));
    }
}
