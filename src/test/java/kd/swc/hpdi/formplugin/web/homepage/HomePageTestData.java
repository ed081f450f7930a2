package kd.swc.hpdi.formplugin.web.homepage;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;
import kd.bos.standin.Store;

/**
 * The data of the home page tests (homepage.json, as examples/homepage.json: templates 考勤数据 (…05) and 绩效数据
 * (…09); in 2026-11 bills BDB001 (A), BDB002 (C, partly failed), BDB003 (C), BDB004 (E), records in statuses 1, 4, 3, 1,
 * error logs 3 + 2 of 考勤数据 and 1 of 绩效数据; in 2026-10 a bill and an error log) and their steps.
 */
final class HomePageTestData {
    static final long ATTENDANCE = 20000000005L;
    static final long PERFORMANCE = 20000000009L;

    private HomePageTestData() {
    }

    /** Opens the home page with the data and, when given, the range start and end. */
    static FormView openHome(String start, String end) {
        Host.reset();
        Lists.install();
        Store.get().loadResource(HomePageTestData.class, "homepage.json");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hpdi_bizdatahomepage");
        FormView home = Host.get().open(p);
        if (start != null) {
            home.getModel().setValue("datarange_startdate", start);
            home.getModel().setValue("datarange_enddate", end);
        }
        return home;
    }

    /** The open form of a number opened last. */
    static FormView card(String formId) {
        List<FormView> views = Host.get().views().stream().filter(v -> v.getMeta().getNumber().equals(formId)).collect(Collectors.toList());
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    static String texts(FormView card, String... keys) {
        StringBuilder s = new StringBuilder();
        for (String k : keys) {
            s.append(s.length() == 0 ? "" : " ").append(card.getControlState(k, "text"));
        }
        return s.toString();
    }

    static boolean shown(String text) {
        return Host.get().takeJournal().stream().anyMatch(l -> l.contains(text));
    }
}
