package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class SWCDataServiceHelperTest {
    private final SWCDataServiceHelper groups = new SWCDataServiceHelper("hsbs_bizitemgroup");

    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        try (InputStream in = getClass().getResourceAsStream("bizitemgroups.json")) {
            Store.get().loadJson(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    private static List<String> column(DynamicObjectCollection rows, String name) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getString(name));
        }
        return values;
    }

    @Test
    void plainRowsCarryTheSelectedNamesAndAliasesReadThroughReferences() {
        DynamicObjectCollection rows = groups.queryOriginalCollection("id, org.name, org.id as orgid, name",
                new QFilter[]{new QFilter("modeltype", "=", "1")}, "id desc");
        assertEquals(Arrays.asList("3", "1"), column(rows, "id"));
        assertEquals(Arrays.asList("总部", "总部"), column(rows, "org.name"));
        assertEquals(100L, rows.get(0).getLong("orgid"));
        assertEquals("模板三", rows.get(0).getString("name"));
        // A plain row has only the selected properties, as on the real host.
        assertThrows(IllegalArgumentException.class, () -> rows.get(0).get("modeltype"));
    }

    @Test
    void selectingAnEntryFieldGivesOneRowPerEntryRowAndFiltersEachRow() {
        DynamicObjectCollection rows = groups.queryOriginalCollection("id, entryentity.bizitem.number as item",
                new QFilter[]{new QFilter("entryentity.bizitem.number", "in", Arrays.asList("I1", "I3"))}, "id, entryentity.seq");
        // The I2 rows of groups 1 and 2 are left out row by row.
        assertEquals(Arrays.asList("1", "2"), column(rows, "id"));
        assertEquals(Arrays.asList("I1", "I3"), column(rows, "item"));

        // Entries are left-joined: group 3, without rows, still gives one row with an empty item.
        DynamicObjectCollection all = groups.queryOriginalCollection("id, entryentity.bizitem as item", null, "id desc, entryentity.seq desc");
        assertEquals(Arrays.asList("3", "2", "2", "1", "1"), column(all, "id"));
        assertNull(all.get(0).get("item"));
        assertEquals(13L, all.get(1).getLong("item"));

        // Without an entry field selected, the whole group passes when one of its rows matches.
        DynamicObjectCollection headers = groups.queryOriginalCollection("id",
                new QFilter[]{new QFilter("entryentity.bizitem.id", "=", 12L)});
        assertEquals(Arrays.asList("1", "2"), column(headers, "id"));
    }

    @Test
    void queryOneTakesTheFirstMatchOrNothing() {
        assertEquals("G2", groups.queryOriginalOne("number", new QFilter[]{new QFilter("org.number", "=", "O2")}).getString("number"));
        assertNull(groups.queryOriginalOne("number", new QFilter[]{new QFilter("org.number", "=", "O9")}));
        assertEquals("G3", groups.queryOne("number", new QFilter[]{new QFilter("name", "like", "%三")}).getString("number"));
    }

    @Test
    void wholeObjectsReadEntriesAndReferences() {
        DynamicObject group = groups.queryOne(2L);
        assertEquals("I3", group.getDynamicObjectCollection("entryentity").get(1).getString("bizitem.number"));
        DynamicObject[] byOrg = groups.query("id", new QFilter[]{new QFilter("org", "=", 100L)}, "id desc");
        assertEquals(3L, byOrg[0].getPkValue());
        assertEquals(2, byOrg.length);
    }

    @Test
    void countCountsValuesAndDistinctCountsEachValueOnce() {
        QFilter[] all = new QFilter[]{new QFilter("id", "in", Arrays.asList(1L, 2L, 3L))};
        assertEquals(4, groups.count("hsbs_bizitemgroup", "entryentity.bizitem", all, null));
        assertEquals(3, groups.count("hsbs_bizitemgroup", "entryentity.bizitem", all, WithDistinctable.get()));
        assertEquals(2, groups.count("hsbs_bizitemgroup", "org", all, WithDistinctable.get()));
    }

    @Test
    void savedAndDeletedRowsShowInLaterQueries() {
        DynamicObject group = groups.generateEmptyDynamicObject();
        group.set("number", "G4");
        group.set("org", 200L);
        DynamicObject row = groups.generateEmptyEntryDynamicObject(group, "entryentity");
        // The new row is not added by the helper; the caller adds it.
        assertTrue(group.getDynamicObjectCollection("entryentity").isEmpty());
        row.set("bizitem", 11L);
        group.getDynamicObjectCollection("entryentity").add(row);
        Object id = groups.saveOne(group);

        assertTrue(groups.isExists(id));
        assertEquals("I1", groups.queryOriginalOne("entryentity.bizitem.number", id).getString("entryentity.bizitem.number"));

        assertEquals(2, groups.deleteByFilter(new QFilter[]{new QFilter("org", "=", 200L)}));
        assertFalse(groups.isExists(id));
        assertEquals(Arrays.asList("1", "3"), column(groups.queryOriginalCollection("id", null, "id"), "id"));
    }
}
