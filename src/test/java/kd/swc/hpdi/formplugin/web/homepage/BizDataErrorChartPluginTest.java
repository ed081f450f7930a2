/*
 * Reads the error pie series for one month and for a range without errors, and opens the detail
 * list from the chart.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** The error pie: non-empty slices with share and count (file matching failures together); none without errors. */
class BizDataErrorChartPluginTest {
    @Test
    void slicesShowShareAndCount() {
        HomePageTestData.openHome("2026-11-01", "2026-11-30");
        FormView card = HomePageTestData.card("hpdi_bizdataerrchartcard");
        // Each slice label holds its share of the 6 errors and its count: 1 of 6 rounds to 17%,
        // and 2 of 6 to 33%.
        assertEquals("[手工提报异常: [超过输入次数    |   17%  1次=1(#5e83fd), 不在时间窗口内   |   17%  1次=1(#FFC53D),"
                + " 数据审批不通过   |   17%  1次=1(#73D13D), 匹配薪资档案失败  |   17%  1次=1(#45DAD1), 其他        |   33%  2次=2(#40A9FF)]]",
                card.getControlState("piechartap", "series").toString());
        card.invokeOperation("showdetail");
        assertEquals(3, ((ListView) Host.get().top()).getPageData().size());
    }

    @Test
    void noErrorsNoChart() {
        HomePageTestData.openHome("2026-12-01", "2026-12-02");
        // A range with no errors leaves the series unset rather than empty.
        assertNull(HomePageTestData.card("hpdi_bizdataerrchartcard").getControlState("piechartap", "series"));
    }
}
