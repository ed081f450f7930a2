/*
 * Feeds caption lists to the record list's HR export plugin and checks where its extra column
 * groups land. Each group follows its anchor column when the anchor is present, and columns
 * already in the list are not added again. Without anchors, the groups are appended.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;

/** The extra export columns of the record list, each group after its anchor column. */
class BizDataRecordHRExportPluginTest {

    /**
     * Builds the header as KeyValue pairs whose caption is the key itself, except errormsg, which
     * gets its display caption; only the result keys are compared.
     */
    private static List<String> keys(String... captionKeys) {
        List<KeyValue> captions = new ArrayList<>();
        for (String k : captionKeys) {
            captions.add(new KeyValue(k, "errormsg".equals(k) ? "异常原因" : k));
        }
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(captions);
        new BizDataRecordHRExportPlugin().beforeCreateHeaderColumn(args);
        return args.getFieldCaptions().stream().map(kv -> kv.key).collect(Collectors.toList());
    }

    @Test
    void groupsGoAfterTheirAnchorsAndPresentColumnsAreSkipped() {
        List<String> keys = keys("a", "b", "c", "payrollgrp.name", "bizdatastatus", "errormsg", "bizdatacode", "applyno");
        assertEquals("empposorgrel.job.name", keys.get(4));
        assertEquals("salaryfile.number", keys.get(16));
        assertEquals("bizdatastatus", keys.get(17));
        assertEquals("errormsg", keys.get(18));
        // errormsg was already in the input, so the plugin must not add a second one.
        assertEquals(1, keys.stream().filter("errormsg"::equals).count());
        assertEquals("bizitemgroup.name", keys.get(keys.indexOf("bizdatacode") + 1));
        assertEquals("createtime", keys.get(keys.indexOf("applyno") + 1));
        assertEquals("modifytime", keys.get(keys.size() - 1));
    }

    @Test
    void missingAnchorsAppendTheGroups() {
        List<String> keys = keys("a");
        // With only "a", 17 columns are appended after it, from empposorgrel.job.name to
        // modifytime.
        assertEquals(18, keys.size());
        assertEquals("empposorgrel.job.name", keys.get(1));
        assertEquals("modifytime", keys.get(17));
    }
}
