/*
 * Tests the task-center form and list. A task's next run time is computed from its schedule when
 * it opens, without making the form dirty. Row operation links depend on each row's verify mode,
 * and choosing a task rule replaces the entry rows. The list shows next run times only for enabled
 * tasks with a live schedule.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class TaskCenterEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    @Test
    void nextRunCopyRuleAndAMissingVerifyBill() {
        FormView task = BasedataTestData.open("hpdi_taskcenter", 1201L);
        Date next = (Date) task.getModel().getValue("nextexecutetime");
        // The hour is checked in UTC, so the daily schedule is expected to fire at 08:00 UTC.
        ZonedDateTime utc = next.toInstant().atZone(ZoneOffset.UTC);
        // the daily 08:00 schedule: the first 08:00 after now
        assertEquals(8, utc.getHour());
        // The next run must be in the future and at most one day away, for example tomorrow 08:00
        // when run at 09:00 today.
        assertTrue(next.after(new Date()) && next.getTime() - System.currentTimeMillis() <= 24L * 3600 * 1000);
        // Computing nextexecutetime on load must not dirty the model.
        assertFalse(task.getModel().getDataChanged());
        // the verify bill link only on the manual row
        assertNull(task.getControlState("operationcolumnap#0", "hidden"));
        assertNotNull(task.getControlState("operationcolumnap#1", "hidden"));

        // The fixture has no verify bill for this task, so the operation shows a not-found tip.
        task.invokeOperation("donothing_showverifybill");
        assertTrue(BasedataTestData.shown("tip: 无法读取您所需的核定单数据。请确认该数据是否已被删除。"));

        // the rule's two rows replace both old rows
        task.getModel().setValue("taskrule", 1003L);
        assertEquals(2, task.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.TRUE, task.getModel().getValue("stopexecafterfail", 0));
        assertEquals(1401L, task.getModel().getEntryRowEntity("entryentity", 1).getLong("payrollactg.id"));
    }

    @Test
    void aNewOrgOffersTheRulesOfTheReceiveCentersSubscription() {
        FormView task = BasedataTestData.open("hpdi_taskcenter", 1201L);
        // Org is cleared before 100 is set so that the change is handled as a new organisation.
        task.getModel().setValue("org", null);
        task.getModel().setValue("org", 100L);
        ((BasedataEdit) task.getControl("taskrule")).f7(-1);
        ListView rules = (ListView) Host.get().top();
        // The rule picker then offers two rules, taken from the receive center's subscription.
        assertEquals(2, rules.getPageData().size());
    }

    @Test
    void theListShowsTheNextRunOfEnabledWaitingTasksWithALiveSchedule() {
        ListView list = BasedataTestData.openList("hpdi_taskcenter");
        // Only row 0, an enabled waiting task with a live schedule, gets a Date.
        assertTrue(list.getCellValue(0, "nextexecutetime") instanceof Date);
        // disabled task; task whose schedule has ended
        assertNull(list.getCellValue(1, "nextexecutetime"));
        assertNull(list.getCellValue(2, "nextexecutetime"));
        // the app filter offers the shown apps of the payroll clouds
        list.filterF7("collaapp.fbasedataid.name");
        assertEquals(1, ((ListView) Host.get().top()).getPageData().size());
    }
}
