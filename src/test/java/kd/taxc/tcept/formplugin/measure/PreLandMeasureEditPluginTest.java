/*
 * Drives the pre-levy land VAT measurement bill form over MeasureSeed data. A new bill builds its
 * grid from the income papers and the project's pre-levy settings, and edits rebalance the stages
 * and recompute tax. Save writes header totals, while reset and recalc reload the sources. Grid
 * rows pair a stage with a tax state and end each stage with a "count" row. Per-period columns
 * carry a numeric suffix, refusals are read from the last notification, and each test clears the
 * store and reseeds it.
 */
package kd.taxc.tcept.formplugin.measure;

import static kd.taxc.tcept.business.measure.MeasureSeed.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcept.business.measure.MeasureSeed;
import kd.taxc.tcept.business.measure.PreLandMeasureService;

class PreLandMeasureEditPluginTest {
    private MeasureSeed seed;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        seed = MeasureSeed.seed();
    }

    /** One column of the grid, row by row, e.g. "119900,0,54500,174400,0,0". */
    private static String col(FormView view, String field) {
        // BigDecimals are printed without trailing zeros, so 119900.00 reads 119900, while other
        // values use their string form.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get(field) instanceof BigDecimal ? r.getBigDecimal(field).stripTrailingZeros().toPlainString() : r.getString(field))
                .collect(Collectors.joining(","));
    }

    private static Map<String, String> footer(FormView view) {
        // The footer values are formatted text keyed by field, with digit grouping and two
        // decimals.
        return ((EntryGrid) view.getControl("entryentity")).getFloatButtomData();
    }

    private static String last(FormView view) {
        // Throws an index error if no notification was raised.
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    private static FormView reopen(long id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcept_pre_land_measure");
        p.setPkId(id);
        // Opens the stored bill by id in EDIT status, as a user reopening it would.
        p.setStatus(OperationStatus.EDIT);
        return FormView.open(p);
    }

    @Test
    void newMeasurementBuildsGridFromIncomePapersAndPreLevySettings() {
        FormView view = FormView.open("tcept_pre_land_measure");

        // Stage 1 has three tax states plus its count row, while stage 2 has only normal housing
        // and count.
        assertEquals("1,1,1,1,2,2", col(view, "stage"));
        assertEquals("normal_house,un_house,un_normal_house,count,normal_house,count", col(view, "taxstate"));
        // period 1 normal house: book 109000 + adjustment 10900; period 2: book 218000
        assertEquals("119900,0,54500,174400,0,0", col(view, "sale_tax_income_1"));
        assertEquals("218000,0,0,218000,0,0", col(view, "sale_tax_income_2"));
        // The count rows hold rate 0 in the model, and the packaged data shows it as blank.
        assertEquals("0.02,0.05,0.04,0,0.03,0", col(view, "pre_rate_1"));
        // (119900 - 119900 / 1.09 * 3%) * 2% = 2332
        assertEquals("2332,0,2120,4452,0,0", col(view, "pre_landtax_amount_1"));
        // For period 2, 218000 / 1.09 = 200000 and 3% of that is 6000, so (218000 - 6000) × 2% =
        // 4240.
        assertEquals("4240,0,0,4240,0,0", col(view, "pre_landtax_amount_2"));
        // The footer shows 119900 + 54500 = 174400 in grouped form with two decimals.
        assertEquals("174,400.00", footer(view).get("sale_tax_income_1"));
        assertEquals("4,240.00", footer(view).get("pre_landtax_amount_2"));
        // Footer entries exist only for periods up to maxclearperiod 2.
        assertFalse(footer(view).containsKey("sale_tax_income_3"));
        assertEquals(2, view.getModel().getValue("maxclearperiod"));
        assertEquals(MeasureSeed.VERSION, view.getModel().getValue("version"));
        // The stage column and the period-2 group are shown because a second period exists.
        assertTrue(view.isVisible("entry_group_2") && view.isVisible("stage"));
        assertFalse(view.isVisible("entry_group_3"));
        assertEquals("", view.packageData("entryentity").get(3).get("pre_rate_1"));
    }

    @Test
    void changingOrgCascadesToProjectSchemeVersionAndRebuildsGrid() {
        long group = QueryServiceHelper.queryOne("bastax_projectgroup", "id", null).getLong("id");
        long org2 = MeasureSeed.save(MeasureSeed.obj("bos_org", "number", "ORG02", "name", "Org 2", "istaxpayer", true, "enable", "1"));
        long p2 = MeasureSeed.project(org2, group, "P02", "0", "0", "2020-01-01", "0.02", "3", "2020-01-01", "0.04");
        long s2 = MeasureSeed.scheme(org2, p2, "FB01", "01");
        FormView view = FormView.open("tcept_pre_land_measure");

        // Setting only the org refills project, scheme, version, classification and period count
        // from the new org's records and rebuilds the grid.
        view.setValue("org", org2);

        assertEquals(p2, ((DynamicObject) view.getModel().getValue("project")).getLong("id"));
        assertEquals(s2, ((DynamicObject) view.getModel().getValue("scheme")).getLong("id"));
        assertEquals("FB01-0001", view.getModel().getValue("version"));
        assertEquals("0", view.getModel().getValue("swqsytfl"));
        // With a single clearing period, the stage column and the period-2 group are hidden.
        assertEquals(1, view.getModel().getValue("maxclearperiod"));
        // classification "0" of the new project leaves out non-normal housing
        assertEquals("normal_house,count", col(view, "taxstate"));
        assertFalse(view.isVisible("entry_group_2") || view.isVisible("stage"));
    }

    @Test
    void laterStageIncomeRebalancesStageOneAndRecomputesTaxAndSubtotals() {
        FormView view = FormView.open("tcept_pre_land_measure");
        // Only the stage-2 normal housing row accepts period-1 income. The stage-1 rows and the
        // count rows are read-only.
        assertTrue(view.isEnable("sale_tax_income_1", 4));
        assertFalse(view.isEnable("sale_tax_income_1", 0) || view.isEnable("sale_tax_income_1", 5));

        view.setValue("sale_tax_income_1", dec("21800"), 4);

        // The 21800 moved into stage 2 is taken from stage-1 normal housing (119900 - 21800 =
        // 98100), so the period total stays 174400.
        assertEquals("98100,0,54500,152600,21800,21800", col(view, "sale_tax_income_1"));
        // stage 2 at 3%: (21800 - 20000 * 3%) * 3% = 636; stage 1: (98100 - 90000 * 3%) * 2% = 1908
        assertEquals("1908,0,2120,4028,636,636", col(view, "pre_landtax_amount_1"));
        assertEquals("174,400.00", footer(view).get("sale_tax_income_1"));
        // The footer is 4028 + 636 = 4664.
        assertEquals("4,664.00", footer(view).get("pre_landtax_amount_1"));
    }

    @Test
    void saveWritesHeaderTotalsRefetchAndResetReload() {
        FormView view = FormView.open("tcept_pre_land_measure");
        view.setValue("sale_tax_income_1", dec("21800"), 4);

        assertTrue(view.invokeOperation("save").isSuccess());
        long id = view.getModel().getDataEntity().getLong("id");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "tcept_pre_land_measure");
        // sumprelandamount 8904 = 4664 + 4240 across both periods. sumptzz 6784 = 1908 + 636 +
        // 4240 from normal housing, sumfptzz 2120 from non-normal housing, and sumqtlxfdc is 0.
        assertEquals("8904.00/6784.00/2120.00/0.00", saved.getBigDecimal("sumprelandamount") + "/" + saved.getBigDecimal("sumptzz")
                + "/" + saved.getBigDecimal("sumfptzz") + "/" + saved.getBigDecimal("sumqtlxfdc"));

        FormView again = reopen(id);
        assertEquals("98100,0,54500,152600,21800,21800", col(again, "sale_tax_income_1"));
        // Reset drops the saved edit and rebuilds the grid from the sources, so 119900 returns.
        again.invokeOperation("reset");
        assertEquals("success: 重置底稿成功。", last(again));
        assertEquals("119900,0,54500,174400,0,0", col(again, "sale_tax_income_1"));
        again.setValue("sale_tax_income_1", dec("21800"), 4);
        // Recalc also discards the unsaved 21800 edit and reloads the sources.
        again.invokeOperation("recalc");
        assertEquals("success: 重新取数成功。", last(again));
        assertEquals("119900,0,54500,174400,0,0", col(again, "sale_tax_income_1"));
    }

    @Test
    void refusalsOfEmptySaveRefetchWithoutBaseInfoAndRefetchOfSubmittedBill() {
        FormView view = FormView.open("tcept_pre_land_measure");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.invokeOperation("submit").isSuccess());
        // A submitted bill refuses recalc and returns null.
        assertNull(view.invokeOperation("recalc"));
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", last(view));

        // An empty store yields no grid rows, so save and recalc are both refused with tips.
        DataStore.reset();
        FormView empty = FormView.open("tcept_pre_land_measure");
        assertEquals(0, empty.getModel().getEntryRowCount("entryentity"));
        assertNull(empty.invokeOperation("save"));
        assertEquals("tip: 预缴土增值税测算明细不能为空。", last(empty));
        assertNull(empty.invokeOperation("recalc"));
        assertEquals("tip: 请填写基本信息。", last(empty));
    }

    @Test
    void refetchOfSavedBillKeepsItsPeriodCount() {
        FormView view = FormView.open("tcept_pre_land_measure");
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(seed.scheme, "tcept_scheme");
        // After the bill is saved, the scheme and the income book both gain a third period.
        scheme.set("clearperiod", "03");
        MeasureSeed.save(scheme);
        DynamicObject book = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tcept_income_book", "id",
                new QFilter("org", "=", seed.org).toArray()).getLong("id"), "tcept_income_book");
        MeasureSeed.row(book, "entryentity", "clearperiod", "03", "taxstate", "normal_house", "goodsvalue", dec("109000"));
        MeasureSeed.save(book);

        FormView again = reopen(view.getModel().getDataEntity().getLong("id"));
        again.invokeOperation("recalc");
        assertTrue(again.invokeOperation("save").isSuccess());

        // The saved bill keeps its two periods and period 3 stays zero. The total becomes 4452 +
        // 4240 = 8692, the unedited amounts.
        assertEquals(2, again.getModel().getValue("maxclearperiod"));
        assertEquals("0,0,0,0,0,0", col(again, "sale_tax_income_3"));
        assertEquals(dec("8692.00"), again.getModel().getValue("sumprelandamount"));
    }

    @Test
    void aRateWithAFutureEndDateStillAppliesOnNewAndRecalculatedBills() {
        DynamicObject rate = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tpo_tcvat_prerate", "id", null).getLong("id"), "tpo_tcvat_prerate");
        // A rate whose end date lies far in the future must still be picked up.
        rate.set("enddate", java.sql.Date.valueOf("2999-12-31"));
        MeasureSeed.save(rate);

        FormView view = FormView.open("tcept_pre_land_measure");
        assertEquals("2332,0,2120,4452,0,0", col(view, "pre_landtax_amount_1"));
        assertTrue(view.invokeOperation("save").isSuccess());
        long id = view.getModel().getDataEntity().getLong("id");
        // The service recalc stores 2332 in the first grid row, the same value the form computed.
        assertTrue(new PreLandMeasureService().reCalc(id).isSuccess());
        assertEquals(dec("2332.00"), BusinessDataServiceHelper.loadSingle(id, "tcept_pre_land_measure")
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("pre_landtax_amount_1"));
    }

    @Test
    void unknownPreLevyMethodLeavesLandTaxAtZero() {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(seed.project, "bastax_taxproject");
        // With yzjsqdff set to "3", income is still built but land tax is 0 in every row.
        project.set("yzjsqdff", "3");
        MeasureSeed.save(project);

        FormView view = FormView.open("tcept_pre_land_measure");

        assertEquals("119900,0,54500,174400,0,0", col(view, "sale_tax_income_1"));
        assertEquals("0,0,0,0,0,0", col(view, "pre_landtax_amount_1"));
    }
}
