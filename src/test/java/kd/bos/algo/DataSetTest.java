package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.input.CollectionInput;

class DataSetTest {
    private static DataSet dataSet(String[] fields, Object[]... rows) {
        DataType[] types = new DataType[fields.length];
        Arrays.fill(types, DataType.LongType);
        Collection<Object[]> collection = new ArrayList<>(Arrays.asList(rows));
        return Algo.create("test").createDataSet(new Input[]{new CollectionInput(RowMetaFactory.createRowMeta(fields, types), collection)});
    }

    private static List<String> read(DataSet ds, String... fields) {
        List<String> lines = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                sb.append(sb.length() == 0 ? "" : ",").append(row.get(f));
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    @Test
    void groupByTwiceCountsDistinctPeoplePerBillAndGroupsComeOutInKeyOrder() {
        // bill, person: bill 2 has person 7 twice.
        DataSet entries = dataSet(new String[]{"bizdatabillid", "empposorgrel"},
                new Object[]{2L, 7L}, new Object[]{1L, 5L}, new Object[]{2L, 7L}, new Object[]{2L, 8L});
        DataSet copy = entries.copy();
        DataSet people = entries.groupBy(new String[]{"empposorgrel", "bizdatabillid"}).finish()
                .groupBy(new String[]{"bizdatabillid"}).count("empcount").finish();
        assertEquals(Arrays.asList("1,1", "2,2"), read(people, "bizdatabillid", "empcount"));
        // The copy was taken before the read and still holds every row.
        DataSet sums = copy.groupBy(new String[]{"bizdatabillid"}).count("entcount").sum("empposorgrel", "total").finish();
        assertEquals(Arrays.asList("1,1,5", "2,3,22"), read(sums, "bizdatabillid", "entcount", "total"));
    }

    @Test
    void leftJoinKeepsUnmatchedLeftRowsWithNullsAndReadsLateFilledInputs() {
        DataSet bills = dataSet(new String[]{"id", "bizitemgroup"}, new Object[]{1L, 10L}, new Object[]{2L, 20L});
        Collection<Object[]> late = new ArrayList<>();
        DataSet counts = Algo.create("test").createDataSet(new Input[]{new CollectionInput(
                RowMetaFactory.createRowMeta(new String[]{"bizdatabillid", "empcount"}, new DataType[]{DataType.LongType, DataType.IntegerType}), late)});
        // Rows added after the DataSet was made are read, since nothing read it yet.
        late.add(new Object[]{2L, 3});
        DataSet joined = bills.join(counts, JoinType.LEFT).on("id", "bizdatabillid")
                .select(new String[]{"bizitemgroup", "empcount"}).finish();
        List<Row> rows = new ArrayList<>();
        joined.forEach(rows::add);
        assertEquals(2, rows.size());
        assertNull(rows.get(0).get("empcount"));
        assertEquals(3, rows.get(1).getInteger("empcount"));
        assertEquals(20L, rows.get(1).getLong("bizitemgroup"));
        assertFalse(joined.hasNext());
    }

    @Test
    void innerJoinDropsUnmatchedRowsAndTakesRightColumnsByTheirNames() {
        DataSet left = dataSet(new String[]{"bizitemgroup", "persontime"}, new Object[]{10L, 4L}, new Object[]{30L, 1L});
        DataSet names = dataSet(new String[]{"id", "bizitemgroupname"}, new Object[]{10L, 100L}, new Object[]{20L, 200L});
        DataSet result = left.join(names).on("bizitemgroup", "id")
                .select(new String[]{"bizitemgroup", "persontime"}, new String[]{"bizitemgroupname"}).finish();
        assertEquals(Arrays.asList("10,4,100"), read(result, "bizitemgroup", "persontime", "bizitemgroupname"));
    }
}
