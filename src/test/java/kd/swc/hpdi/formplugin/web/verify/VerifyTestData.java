package kd.swc.hpdi.formplugin.web.verify;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;
import kd.bos.standin.Store;

/**
 * The data of the verify tests (verify.json, as examples/verify.json: summary bills 1001 (华南, arrangement TR01, a
 * saved salary card), 1002 (other arrangement class), 1003 (华东, with a task); arrangement TR02 of 华东 runs rules
 * 702 (social insurance and tax cards) and 701 (salary card); user 1 is granted 华南 and 华东) and their steps.
 */
final class VerifyTestData {
    private VerifyTestData() {
    }

    static void load() {
        Host.reset();
        Lists.install();
        Store.get().loadResource(VerifyTestData.class, "verify.json");
    }

    /** Replaces or adds store rows, e.g. {"hpdi_collactrparam": [{"id": 1, "collactrfunctional": true}]}. */
    static void put(String json) {
        Store.get().loadJson(json.replace('\'', '"'));
    }

    static FormView open(String formId, Long pk, String... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return Host.get().open(p);
    }

    static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) Host.get().open(p);
    }

    /** The open forms of a number, in the order they were opened. */
    static List<FormView> views(String formId) {
        return Host.get().views().stream().filter(v -> v.getMeta().getNumber().equals(formId)).collect(Collectors.toList());
    }

    static boolean shown(String text) {
        return Host.get().takeJournal().stream().anyMatch(l -> l.contains(text));
    }

    static List<String> column(ListView list, String field) {
        return java.util.stream.IntStream.range(0, list.getPageData().size())
                .mapToObj(i -> Host.text(list.getCellValue(i, field))).collect(Collectors.toList());
    }
}
