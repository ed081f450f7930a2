package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData;

/** The rules of business data: countdown, input limits, relations and their conflicts. */
class BizDataHelperTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
    }

    @Test
    void theCountdownIsTheTimeLeftOrADashWhenNoneIsLeft() {
        Date now = new Date(0L);
        Date end = new Date(((24 + 2) * 60 + 3) * 60000L + 59000L);
        assertEquals("1天2小时3分", BizDataHelper.getCountDownByTime(end, now));
        assertEquals("-", BizDataHelper.getCountDownByTime(now, end));
        assertEquals("-", BizDataHelper.getCountDownByTime(null, now));
    }

    @Test
    void anItemLeavesThePickerWhenItsInputLimitIsReached() {
        DynamicObjectCollection items = Store.get().loadSingle("hsbs_bizitemgroup", 21L).getDynamicObjectCollection("entryentity");
        Map<Long, Integer> max = new HashMap<>();
        max.put(11L, 2);
        max.put(12L, 0);
        Map<Long, List<DynamicObject>> data = new HashMap<>();
        data.put(11L, Collections.singletonList(Store.get().loadSingle("hpdi_bizdata", 1341L)));
        data.put(12L, Arrays.asList(Store.get().loadSingle("hpdi_bizdata", 1341L), Store.get().loadSingle("hpdi_bizdata", 1342L)));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        assertEquals(Collections.emptyList(), BizDataHelper.getNeedRemoveItemIdList(items, max, data,
                BizDataHelper.getCurrentDataEntityItemMap(rows), 91L));
        max.put(11L, 1);
        // 12 has no limit however much data it has
        assertEquals(Collections.singletonList(11L), BizDataHelper.getNeedRemoveItemIdList(items, max, data,
                BizDataHelper.getCurrentDataEntityItemMap(rows), 91L));
    }

    @Test
    void aRelationConflictsOnlyWithDataStillInForceOnTheEffectiveDate() {
        Store.get().delete("hpdi_bizdatarelation", Arrays.asList(1351L, 1352L));
        BizDataHelper.refreshRelationData(Store.get().loadSingle("hpdi_bizdatabill", 1303L));
        assertEquals(Arrays.asList("C", "A"), BizDataBillTestData.storedEntries(1303L).stream()
                .map(e -> e.getString("relationdata")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("MD1331>BD0001:true", "MD1332>BD0002:false"), Store.get()
                .load("hpdi_bizdatarelation", new QFilter[] {new QFilter("billno", "=", "BD-2405-103")}).stream()
                .map(r -> r.getString("bizdatacode") + ">" + r.getString("relationbizdatacode") + ":" + r.getBoolean("isconfilct"))
                .collect(Collectors.toList()));
    }

    @Test
    void onlyATemplateWithACycleItemHasLoopItems() {
        assertEquals(Arrays.asList(false, true),
                Arrays.asList(BizDataHelper.isContainLoopItem(21L), BizDataHelper.isContainLoopItem(22L)));
    }
}
