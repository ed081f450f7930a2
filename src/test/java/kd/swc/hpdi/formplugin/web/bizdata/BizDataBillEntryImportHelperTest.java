/*
 * Exercises the import helper two ways: convertToModelValue on hand-built rows with a fixed
 * property map, and dataImport on batches against bill 1502 from the import/export fixtures.
 * Errors land in the ProgressHandler's log cache keyed by row number; the batch tests then read
 * the failed and dealt counts from the config and the stored entries from the store. The
 * constructor describes two columns, a date at index 0 and a decimal at index 1, each with its
 * caption.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.imports.ImportEntRowEntity;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/** The checks of an import batch: date and number cells, required columns and item values. */
class BizDataBillEntryImportHelperTest {
    /**
     * JUnit creates a new instance for each test method, so this handler's log cache starts empty
     * in every test.
     */
    private final ProgressHandler handler = new ProgressHandler(0, null);
    private final Map<String, Map<String, Object>> props = new HashMap<>();
    private final Map<String, Integer> colIndex = new HashMap<>();
    private final Map<Integer, String> captions = new HashMap<>();

    BizDataBillEntryImportHelperTest() {
        props.put("effectivedate", Collections.singletonMap("type", "DateProp"));
        Map<String, Object> decimal = new HashMap<>();
        decimal.put("type", "DecimalProp");
        decimal.put("dataScope", "[-9999,9999]");
        decimal.put("precision", 13);
        decimal.put("scale", 2);
        props.put("a01", decimal);
        colIndex.put("effectivedate", 0);
        colIndex.put("a01", 1);
        captions.put(0, "*生效日期");
        captions.put(1, "绩效奖金");
    }

    /**
     * Builds one row per pair of cells, date first and amount second, numbering rows from 0; eight
     * cells give rows 0 to 3.
     */
    private List<ImportEntRowEntity> rows(String... cells) {
        List<ImportEntRowEntity> rows = new ArrayList<>();
        // An odd number of cells would make cells[i + 1] run past the array.
        for (int i = 0; i < cells.length; i += 2) {
            Map<Integer, String> data = new HashMap<>();
            data.put(0, cells[i]);
            data.put(1, cells[i + 1]);
            ImportEntRowEntity row = new ImportEntRowEntity(i / 2, data);
            // The captions let messages name the column; the messages show the caption without its
            // required-mark asterisk.
            row.setColNameMap(captions);
            rows.add(row);
        }
        return rows;
    }

    private static String day(Object date) {
        // Formats only the day, so the check ignores the time part of the converted value.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void datesTakeDashOrSlashAndYearMonthAndRefuseOtherFormsAndYearsAfter2999() {
        // Four rows: a dotted date, a slashed date, a year past 2999, and a year with month only.
        List<ImportEntRowEntity> rows = rows("2023.12.31", "", "2023/12/31", "", "3000-01-01", "", "2024-05", "");
        BizDataBillEntryImportHelper.convertToModelValue(rows, colIndex, new HashMap<>(), props, handler);
        assertEquals(Collections.singletonList("生效日期“2023.12.31”格式错误，正确格式：2023/12/31 或者 2023-12-31。"),
                handler.getLogCache().get(0));
        // A refused cell leaves no value in the row's data map.
        assertNull(rows.get(0).getDataMap().get("effectivedate"));
        assertEquals("2023-12-31", day(rows.get(1).getDataMap().get("effectivedate")));
        assertEquals(Collections.singletonList("生效日期“3000-01-01”格式错误，正确格式：2023/12/31 或者 2023-12-31。"),
                handler.getLogCache().get(2));
        // A year and month alone becomes the first day of that month.
        assertEquals("2024-05-01", day(rows.get(3).getDataMap().get("effectivedate")));
        // Only rows 0 and 2 are logged; the slashed and year-month forms pass.
        assertEquals(2, handler.getLogCache().size());
    }

    /**
     * A batch of the bill 1502 import with an item column (c03 a decimal item, a01 an amount in a text column): key row,
     * caption row and the data rows (cells by column, -99 the row number).
     */
    private static BizDataBillEntryImpConfig importBatch(String item, String[]... cells) {
        // The fixtures are reloaded for each batch, so savedRows counts only this batch's entries.
        ImportExportTestData.load();
        Map<String, Object> param = new HashMap<>();
        param.put("bizDataBillId", 1502L);
        param.put("bizItemGroupId", 21L);
        param.put("modelType", "2");
        // The entry's properties are taken from the opened bill's model and passed serialized as
        // Base64.
        param.put("entryEntityPropMap", SerializationUtils.serializeToBase64(
                BizDataBillEntryImportHelper.getEntryEntityProp(ImportExportTestData.openBill(1502L).getModel())));
        BizDataBillEntryImpConfig conf = new BizDataBillEntryImpConfig(param);
        // Two head lines mirror the template: field keys first, then captions, with the item
        // column in the middle.
        conf.getDataHead().add(line("person_number", item, "effectivedate"));
        conf.getDataHead().add(line("*工号", "系数", "*生效日期"));
        List<Map<Integer, String>> rows = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            Map<Integer, String> row = line(cells[i]);
            // Key -99 carries the row number, which is what the log cache and the failed rows are
            // keyed by.
            row.put(-99, String.valueOf(i));
            rows.add(row);
        }
        BizDataBillEntryImportHelper.dataImport(conf, rows);
        return conf;
    }

    private static Map<Integer, String> line(String... cells) {
        Map<Integer, String> line = new HashMap<>();
        for (int i = 0; i < cells.length; i++) {
            // A null cell is left out of the map, so it reads as an unfilled cell rather than an
            // empty string.
            if (cells[i] != null) {
                line.put(i, cells[i]);
            }
        }
        return line;
    }

    /**
     * Counts the entries stored for bill 1502, the bill every batch imports into.
     */
    private static int savedRows() {
        return Store.get().load("hpdi_bizdatabillent", new QFilter[] {new QFilter("bizdatabillid", "=", 1502L)}).size();
    }

    @Test
    void aCellThatIsNoNumberFailsEveryRowOfItsBatch() {
        BizDataBillEntryImpConfig conf = importBatch("c03", new String[] {"E001", "abc", "2024-06-01"},
                new String[] {"E002", "900", "2024-06-01"});
        // One non-numeric cell fails the whole batch: both rows get its message, both count as
        // failed and dealt, and nothing is stored.
        assertEquals(Collections.singletonList("“abc”不是有效的数字。"), conf.getHandler().getLogCache().get(0));
        assertEquals(Collections.singletonList("“abc”不是有效的数字。"), conf.getHandler().getLogCache().get(1));
        assertEquals(Arrays.asList(2, 2), Arrays.asList(conf.getFailRows(), conf.getDealRows()));
        assertEquals(0, savedRows());
    }

    @Test
    void requiredColumnsAndOneItemValueAreCheckedPerRow() {
        BizDataBillEntryImpConfig conf = importBatch("c03", new String[] {"E001", "100", null},
                new String[] {"E002", null, "2024-06-01"}, new String[] {"E002", "900", "2024-06-01"});
        // Row 0 lacks the required date, and row 1 has no item value at all; only row 2 is stored.
        assertEquals(Collections.singletonList("请填写“生效日期”。"), conf.getHandler().getLogCache().get(0));
        assertEquals(Collections.singletonList("请至少填写一个业务项目的值。"), conf.getHandler().getLogCache().get(1));
        // Failures are counted per row, so 2 of 3 failed while the third is still saved.
        assertEquals(Arrays.asList(2, 3), Arrays.asList(conf.getFailRows(), conf.getDealRows()));
        assertEquals(1, savedRows());
    }

    @Test
    void aTextInAnAmountItemFailsItsRowBySaveValidate() {
        BizDataBillEntryImpConfig conf = importBatch("a01", new String[] {"E001", "一百元", "2024-06-01"},
                new String[] {"E002", "900", "2024-06-01"});
        // A01 sits in a text column, so the text passes conversion but fails at save; only its own
        // row fails, unlike the number case.
        assertEquals(Collections.singletonList("“绩效奖金”的值必须是数字。"), conf.getHandler().getLogCache().get(0));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(conf.getFailRows(), conf.getDealRows()));
        assertEquals(1, savedRows());
    }
}
