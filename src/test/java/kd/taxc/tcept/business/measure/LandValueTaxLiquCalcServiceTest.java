/*
 * Tests the land value tax liquidation table (tcept_liquida_calc) built by
 * LandValueTaxLiquCalcService.recalc from the papers that MeasureSeed and setUp store: income
 * book, income adjustment, other-adjustment draft, cost split and pre-levy measure. Each test
 * starts from a reset DataStore, so stored ids and rows never leak between tests. Rows are read
 * back by rowno and compared column by column as plain-string decimals. The tests also cover copy,
 * which carries manual adjustment records to the new bill, the djdjmethod "2" layout, and refusal
 * for submitted or missing bills.
 */
package kd.taxc.tcept.business.measure;

import static kd.taxc.tcept.business.measure.MeasureSeed.dec;
import static kd.taxc.tcept.business.measure.MeasureSeed.obj;
import static kd.taxc.tcept.business.measure.MeasureSeed.paper;
import static kd.taxc.tcept.business.measure.MeasureSeed.row;
import static kd.taxc.tcept.business.measure.MeasureSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;

class LandValueTaxLiquCalcServiceTest {
    /**
     * Rebuilt in setUp for every test; holds the org, project and scheme ids that recalc and copy
     * are called with.
     */
    private MeasureSeed s;
    /**
     * Id of the empty liquidation bill that every test recalculates, copies or submits.
     */
    private long bill;

    @BeforeEach
    void setUp() {
        // Clears all stored records, so seed() and the saves below always start from empty tables.
        DataStore.reset();
        s = MeasureSeed.seed();
        DynamicObject qita = paper("tcept_qita_draft_bill", "project", s);
        // Method "1" puts the entryentity2 amount into row 3 instead of row 7, as the first test
        // expects.
        qita.set("djdjmethod", "1");
        row(qita, "entryentity2", "period", "01", "entity2_ptzz_amount", dec("5000"));
        // These five amounts reappear as ptzz1 in rows 5, 8, 10, 11 and 13.
        row(qita, "entryentity4", "jjkcclearperiod", "01", "jjkctaxstate", "normal_house", "tdcb", dec("30000"),
                "fdcdevcb", dec("20000"), "cwfy", dec("1000"), "qtfdcdevfy", dec("2000"), "qtkcxm", dec("3000"));
        save(qita);
        // Cost item "04" is saved first so that its id can be referenced from the split entry
        // below.
        long sj = save(obj("tdm_costitem", "number", "04", "name", "SJ", "level", 1));
        DynamicObject split = paper("tcept_cost_split_draft", "houseproject", s);
        // The split's 500 in period 01 plus the manual adjustment of 100 on row 12 gives the
        // expected 600 in row 12.
        row(split, "entryentity3", "costitem3", sj, "period3", "01", "ptzztaxamount", dec("500"));
        save(split);
        DynamicObject pre = paper("tcept_pre_land_measure", "project", s);
        // Only stage 1 entries are written; the ptzz1, fptzz1 and ptzz2 values of row 19 (2332,
        // 2120, 4240) match pre_landtax_amount_1 of normal_house, pre_landtax_amount_1 of
        // un_normal_house and pre_landtax_amount_2 of normal_house.
        row(pre, "entryentity", "stage", 1, "taxstate", "normal_house", "pre_landtax_amount_1", dec("2332"), "pre_landtax_amount_2", dec("4240"));
        row(pre, "entryentity", "stage", 1, "taxstate", "un_normal_house", "pre_landtax_amount_1", dec("2120"));
        row(pre, "entryentity", "stage", 1, "taxstate", "count", "pre_landtax_amount_1", dec("4452"));
        save(pre);
        bill = save(paper("tcept_liquida_calc", "houseproject", s));
        // A manual adjustment stored against this bill for row 12, column ptzz1.
        // copyKeepsTheManualAdjustmentRecords checks that copy duplicates it.
        save(obj("tcept_adj_record", "biztable", LandValueTaxLiquCalcService.ADJUST_DETAIL_TABLE, "bizid", bill,
                "subbizid", 12L, "bizfield", "ptzz1", "adjustvalue", "100", "updatetime", new java.util.Date()));
    }

    private Map<String, Object> recalc() {
        return new LandValueTaxLiquCalcService().recalc(bill, s.org, s.project, s.scheme, MeasureSeed.VERSION);
    }

    /** The stored rows by row number. */
    private Map<Integer, DynamicObject> rows(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tcept_liquida_calc").getDynamicObjectCollection("entryentity")
                .stream().collect(Collectors.toMap(r -> r.getInt("rowno"), r -> r));
    }

    /**
     * Joins the named decimal columns with commas after removing trailing zeros; a null cell fails
     * with a NullPointerException.
     */
    private static String cells(DynamicObject row, String... fields) {
        return Arrays.stream(fields).map(f -> row.getBigDecimal(f).stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
    }

    @Test
    void deskRefetchBuildsTheRowsFromThePapersAndWritesTotals() {
        assertEquals(Boolean.TRUE, recalc().get("success"));

        Map<Integer, DynamicObject> rows = rows(bill);
        // without an extension asking for both, djdjmethod "1" keeps row 3 and drops row 7
        assertEquals(IntStream.rangeClosed(1, 20).filter(i -> i != 7).boxed().collect(Collectors.toSet()), rows.keySet());
        String[] cols = {"ptzz1", "fptzz1", "qtlxfc1", "fqsyt1", "ptzz2", "hj"};
        // sales income without VAT: (109000 / 1.09 + 10000), 54500 / 1.09, unclassified 10900 / 1.09, 218000 / 1.09
        assertEquals("110000,50000,0,10000,200000,370000", cells(rows.get(2), cols));
        assertEquals("5000,0,0,0,0,5000", cells(rows.get(3), cols));
        // Row 1 is row 2 plus row 3, for example 110000+5000=115000 and 370000+5000=375000.
        assertEquals("115000,50000,0,10000,200000,375000", cells(rows.get(1), cols));
        assertEquals("30000,20000,3000,1000,2000,600,3000", cells(rows.get(5), "ptzz1") + "," + cells(rows.get(8), "ptzz1") + ","
                + cells(rows.get(9), "ptzz1") + "," + cells(rows.get(10), "ptzz1") + "," + cells(rows.get(11), "ptzz1") + ","
                + cells(rows.get(12), "ptzz1") + "," + cells(rows.get(13), "ptzz1"));
        // Row 4, the deduction total, is 56600, which equals 30000+20000+3000+1000+2000+600 from
        // rows 5, 8, 9, 10, 11 and 12.
        assertEquals("56600,0,0,0,0,56600", cells(rows.get(4), cols));
        // Row 14 is row 1 minus row 4, for example 115000-56600=58400, with 375000-56600=318400 in
        // hj.
        assertEquals("58400,50000,0,10000,200000,318400", cells(rows.get(14), cols));
        // Row 15 is 58400/56600, about 1.0318; rows 16 and 17 are the rate 0.5 and the deduction
        // factor 0.15 used in row 18.
        assertEquals("1.0318,0.5,0.15", cells(rows.get(15), "ptzz1") + "," + cells(rows.get(16), "ptzz1") + "," + cells(rows.get(17), "ptzz1"));
        // 58400*0.5 - 56600*0.15 = 29200 - 8490 = 20710.
        assertEquals("20710,0,0,0,0,20710", cells(rows.get(18), cols));
        assertEquals("2332,2120,0,0,4240,8692", cells(rows.get(19), cols));
        // Row 20 is row 18 minus row 19, for example 20710-2332=18378, and 0-2120 gives a negative
        // cell.
        assertEquals("18378,-2120,0,0,-4240,12018", cells(rows.get(20), cols));
        DynamicObject head = BusinessDataServiceHelper.loadSingle(bill, "tcept_liquida_calc");
        // The header totals repeat the hj values of rows 1, 4, 14, 18, 19 and 20.
        assertEquals("375000,56600,318400,20710,8692,12018", cells(head, "incometotal", "deducttotal", "addedvalue", "taxamount", "prepaidtax", "payabletax"));
    }

    @Test
    void copyKeepsTheManualAdjustmentRecords() {
        Map<String, Object> copy = new LandValueTaxLiquCalcService().copy(bill, s.org, s.project, s.scheme, MeasureSeed.VERSION, "FA01-0002");

        assertEquals(Boolean.TRUE, copy.get("success"));
        // The copy is found by its new version, and the test expects exactly one bill to carry it.
        DynamicObject newBill = QueryServiceHelper.queryOne("tcept_liquida_calc", "id,billstatus", new QFilter("version", "=", "FA01-0002").toArray());
        assertEquals("A", newBill.getString("billstatus"));
        // Both the original and the copy must still have exactly the one adjustment record, so
        // copying must not move it away from the source.
        for (long id : new long[]{bill, newBill.getLong("id")}) {
            DynamicObjectCollection records = ManualAdjustDetailService.queryDataByBiz(LandValueTaxLiquCalcService.ADJUST_DETAIL_TABLE, id);
            assertEquals("12ptzz1=100", records.stream().map(r -> r.getLong("subbizid") + r.getString("bizfield") + "=" + r.getString("adjustvalue"))
                    .collect(Collectors.joining(";")));
        }
    }

    @Test
    void landCostAdjustmentComesInNegativeAsRowSevenWhenDjdjmethodIsTwo() {
        // The stored draft is reloaded before being changed because setUp saved a separate
        // in-memory object.
        DynamicObject qita = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tcept_qita_draft_bill", "id", null).getLong("id"), "tcept_qita_draft_bill");
        qita.set("djdjmethod", "2");
        save(qita);

        recalc();

        Map<Integer, DynamicObject> rows = rows(bill);
        assertFalse(rows.containsKey(3));
        // Row 7 holds -5000. Row 5 drops from 30000 to 25000, row 1 to 110000 (row 2 alone) and
        // row 4 from 56600 to 51600.
        assertEquals("-5000,0,25000,110000,51600", cells(rows.get(7), "ptzz1", "ptzz2") + "," + cells(rows.get(5), "ptzz1") + ","
                + cells(rows.get(1), "ptzz1") + "," + cells(rows.get(4), "ptzz1"));
    }

    @Test
    void refetchIsRefusedForASubmittedOrMissingBill() {
        // Submitting first moves the bill out of status "A".
        assertEquals(Boolean.TRUE, new LandValueTaxLiquCalcService().submit(bill).get("success"));

        Map<String, Object> submitted = recalc();
        // bill + 1 is an id that setUp never saved, so recalc must report that no data exists.
        Map<String, Object> missing = new LandValueTaxLiquCalcService().recalc(bill + 1, s.org, s.project, s.scheme, MeasureSeed.VERSION);

        assertEquals(Boolean.FALSE + " 只能选“暂存”的单据。", submitted.get("success") + " " + submitted.get("message"));
        assertEquals(Boolean.FALSE + " 数据不存在，无需操作。", missing.get("success") + " " + missing.get("message"));
        // The refused recalc wrote no rows, so the bill keeps the empty entry it was saved with.
        assertEquals(0, rows(bill).size());
    }
}
