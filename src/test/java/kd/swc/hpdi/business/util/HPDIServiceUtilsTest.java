package kd.swc.hpdi.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

class HPDIServiceUtilsTest {
    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        try (InputStream in = getClass().getResourceAsStream("paynodes.json")) {
            Store.get().loadJson(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> params(Object group, String period, long org) {
        Map<String, Object> p = new HashMap<>();
        p.put("bizitemgroupid", group);
        p.put("periodnumber", period);
        p.put("org", org);
        p.put("orgId", org);
        return p;
    }

    @Test
    void theOrgsOwnPayNodeComesBeforeTheOneForEveryOrg() {
        Map<String, Object> own = HPDIServiceUtils.queryPayNodeTime(params(10L, "2024-02", 200L));
        assertEquals(Values.toDate("2024-02-15 18:00:00"), own.get("endtime"));
        assertEquals(Values.toDate("2024-02-01 00:00:00"), own.get("starttime"));
        Map<String, Object> shared = HPDIServiceUtils.queryPayNodeTime(params(10L, "2024-01", 300L));
        assertEquals(Values.toDate("2024-01-20 18:00:00"), shared.get("endtime"));
        Map<String, Object> none = HPDIServiceUtils.queryPayNodeTime(params(10L, "2024-03", 200L));
        assertNull(none.get("endtime"));
        assertNull(HPDIServiceUtils.queryPayNodeTime(params(null, "2024-01", 200L)).get("endtime"));
    }

    @Test
    void batchAnswersOnlyBillsWithAPayNodeKeyedByTheBillIdAsText() {
        Map<String, Object> a = params(10L, "2024-01", 100L);
        a.put("id", 501L);
        Map<String, Object> b = params(11L, "2024-01", 100L);
        b.put("id", 502L);
        Map<String, Object> result = HPDIServiceUtils.queryPayNodeTimes(Arrays.asList(a, b));
        assertEquals(true, result.get("success"));
        JSONArray data = (JSONArray) result.get("data");
        assertEquals(1, data.size());
        assertEquals("501", data.getJSONObject(0).get("id"));
        assertEquals(Values.toDate("2024-01-20 18:00:00"), data.getJSONObject(0).get("endtime"));
    }

    @Test
    void newBizDataCodesAreDistinct() {
        List<String> codes = HPDIServiceUtils.getBizDataCodes("Manual", 3);
        codes.addAll(HPDIServiceUtils.getBizDataCodes("Manual", 2));
        assertEquals(5, new HashSet<>(codes).size());
        assertTrue(codes.get(0).startsWith("MD"));
    }
}
