package kd.sdk.swc.hpdi.business.mservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData;

/** saveBizData: an existing record (by id) is updated in place; an empty call saves nothing. */
class BizDataServiceHelperTest {
    @BeforeEach
    void setUp() {
        BizDataTestData.load();
    }

    @Test
    void existingRecordKeepsItsCodeAndStatusAndTakesTheNewValues() {
        Map<String, Object> row = new HashMap<>();
        row.put("id", 702L);
        row.put("empposorgrelid", 402L);
        row.put("bizitemid", 502L);
        row.put("value", "320");
        row.put("effectivedate", "2026-12-02");
        Map<String, Object> param = new HashMap<>();
        param.put("data", Collections.singletonList(row));
        param.put("applyno", "APPLY009");
        Map<String, Object> result = BizDataServiceHelper.saveBizData(param);

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(702L, ((List<Map<String, Object>>) result.get("data")).get(0).get("id"));
        DynamicObject saved = Store.get().loadSingle("hpdi_bizdata", 702L);
        assertEquals("320", saved.getString("value"));
        assertEquals("BD702", saved.getString("bizdatacode"));
        assertEquals("4", saved.getString("bizdatastatus"));
        assertEquals("APPLY009", saved.getString("applyno"));
        assertEquals(601L, saved.getLong("bizitemgroup.id"));
        assertEquals("2026-12-02", kd.bos.standin.Host.text(saved.getDate("effectivedate")));
    }

    @Test
    void nothingToSaveIsAFailure() {
        Map<String, Object> result = BizDataServiceHelper.saveBizData(new HashMap<>());
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("没有需要保存的业务数据。", result.get("message"));
    }
}
