/*
 * Opens the business data home page and checks its default range of the last 30 days and the
 * deadline carousel per template. It also checks the card reloads after range and template
 * changes, the refusal of future dates, and the template preset of the handle-now chooser.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** J34: the home page's range, template and deadline carousel. */
class BizDataHomePagePluginTest {
    @Test
    @SuppressWarnings("unchecked")
    void opensWithTheCarouselAndReloadsTheCardsForRangeAndTemplate() {
        FormView home = HomePageTestData.openHome(null, null);
        Date today = SWCDateTimeUtils.getTodayDateWithoutTime();
        // The default start is today minus 30 days, with the time cut off.
        assertEquals(SWCDateTimeUtils.addDay(today, -30L), home.getModel().getValue("datarange_startdate"));
        // 考勤数据: its earliest open pay node (the 2026-11 one has passed); 绩效数据: a node without a start
        List<Object> texts = (List<Object>) home.getControlState("messagecarouselcontainerap", "messages");
        assertEquals(2, texts.size());
        // A node with a start and an end shows the window plus the remaining days, hours and
        // minutes; one without a start shows only its deadline.
        assertTrue(texts.get(0).toString().matches("考勤数据   2099-01-01 00:00:00~2099-01-25 18:00:00   剩余\\d+天\\d+小时\\d+分"));
        assertTrue(texts.get(1).toString().startsWith("绩效数据   2099-02-20 12:00:00截止   剩余"));

        home.getModel().setValue("datarange_startdate", "2026-11-01");
        home.getModel().setValue("datarange_enddate", "2026-11-30");
        assertEquals("1 1", HomePageTestData.texts(HomePageTestData.card("hpdi_bizdatabillcard"), "temporarystoragecount", "approvalfailedcount"));
        // Switching to the performance template reloads the bill card: temporary storage drops to
        // 0 while approval failures stay at 1.
        home.getModel().setValue("bizitemgroup", HomePageTestData.PERFORMANCE);
        assertEquals("0 1", HomePageTestData.texts(HomePageTestData.card("hpdi_bizdatabillcard"), "temporarystoragecount", "approvalfailedcount"));
    }

    @Test
    void futureEndIsRefusedAndTheCardsStay() {
        FormView home = HomePageTestData.openHome("2026-11-01", "2026-11-30");
        // The page id is kept to show that the refused change does not reload the card.
        String card = HomePageTestData.card("hpdi_bizdatabillcard").getPageId();
        home.getModel().setValue("datarange_enddate", "2099-01-01");
        assertTrue(HomePageTestData.shown("结束时间需早于当前时间。"));
        assertEquals(card, HomePageTestData.card("hpdi_bizdatabillcard").getPageId());
        // A future start is refused with its own message.
        home.getModel().setValue("datarange_startdate", "2099-01-01");
        assertTrue(HomePageTestData.shown("开始时间需小于当前时间。"));
    }

    @Test
    void clearedDateRestoresTheLastThirtyDays() {
        FormView home = HomePageTestData.openHome("2026-11-01", "2026-11-30");
        // Clearing the start resets both ends, with the end set to today.
        home.getModel().setValue("datarange_startdate", null);
        Date today = SWCDateTimeUtils.getTodayDateWithoutTime();
        assertEquals(SWCDateTimeUtils.addDay(today, -30L), home.getModel().getValue("datarange_startdate"));
        assertEquals(today, home.getModel().getValue("datarange_enddate"));
    }

    @Test
    void handleNowPresetsTheTemplateOnScreen() {
        HomePageTestData.openHome(null, null).invokeOperation("immediatelyhandle");
        FormView chooser = Host.get().top();
        assertEquals("hpdi_bizdatabillchoicetpl", chooser.getMeta().getNumber());
        // The chooser opens with the attendance template already set.
        assertEquals(HomePageTestData.ATTENDANCE, chooser.getModel().getDataEntity().getLong("bizitemgroup.id"));
    }
}
