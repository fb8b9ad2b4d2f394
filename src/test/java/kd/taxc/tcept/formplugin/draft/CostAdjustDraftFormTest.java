/*
 * Drives the cost adjustment draft form over data from CostAdjustDraftSeed and checks its entries
 * and totals. The draft is expected to pull deemed-sale rows from the income draft and report
 * figures from the cost report, then roll both up by item level into entryentity2 together with a
 * total row. Manual rows, project changes, re-fetch, reset, save and delete all recompute that
 * table. Figures are compared as formatted strings from totals and header, so a single assert
 * covers a whole row.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.tcept.formplugin.draft.CostAdjustDraftSeed.plain;
import static kd.taxc.tcept.formplugin.draft.CostAdjustDraftSeed.stxs;
import static kd.taxc.tcept.formplugin.draft.CostAdjustDraftSeed.totals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The cost adjustment draft used from its form. */
class CostAdjustDraftFormTest {
    /**
     * FETCHED gives each row as name, before-adjustment figures, adjustments and after-adjustment
     * figures, tax-inclusive then tax-exclusive, indented with one tab per level. For 出让金, 100 +
     * 50 from periods 1 and 2 gives 150, plus 20 from the income draft gives 170. For 土地出让金, 150 +
     * 30 gives 180. For 合计, 180 + 300 + 10 gives 490.
     */
    static final List<String> FETCHED = Arrays.asList("土地成本 180 165 20 18 200 183", "\t土地出让金 180 165 20 18 200 183",
            "\t\t出让金 150 135 20 18 170 153", "\t\t契税 30 30 0 0 30 30", "房地产开发成本 300 270 10 9 310 279",
            "\t建安工程费 300 270 10 9 310 279", "税金 10 10 0 0 10 10", "合计 490 445 30 27 520 472");
    private CostAdjustDraftSeed s;

    @BeforeEach
    void setUp() {
        s = CostAdjustDraftSeed.seed();
        // The third income row has no cost item; it yields no stxs row, and the 合计 adjustment
        // stays 20 + 10 = 30 without its 5.
        s.incomeDraft(new Object[][]{{"010101", "01", 20, 18}, {"0201", "02", 10, 9}, {null, "01", 5, 5}});
    }

    /** Defaults, deemed-sale rows from the income draft, totals rolled up by level and a total row. */
    @Test
    void newDraftFetchesAdjustmentsAndRollsUpTotals() {
        FormView view = FormView.open("tcept_cost_adj_draft");
        // Scheme, version and sameclearofcost come from the seeded scheme and desk record without
        // user input.
        assertEquals(s.scheme, ((DynamicObject) view.getModel().getValue("scheme")).getLong("id"));
        assertEquals(CostAdjustDraftSeed.VERSION, view.getModel().getValue("version"));
        assertEquals("1", view.getModel().getValue("sameclearofcost"));
        // clearperiod reads back as the integer 2 while the scheme stores "02".
        assertEquals(2, view.getModel().getValue("clearperiod"));
        assertEquals(Arrays.asList("stxs/01/010101/20/18", "stxs/02/0201/10/9"), stxs(view));
        assertEquals(FETCHED, totals(view));
        // Header figures are the 合计 row's tax-inclusive before, adjustment and after values.
        assertEquals("490 30 520", header(view));
    }

    /** A manual adjustment row recomputes the totals; deleting it restores them. */
    @Test
    void manualAdjustmentRowsRecomputeTotals() {
        FormView view = FormView.open("tcept_cost_adj_draft");
        // A manual row of 40/36 on 契税 gives 30 + 40 = 70 and 30 + 36 = 66. It raises the parent's
        // adjustment to 20 + 40 = 60 and the total's to 30 + 40 = 70, so the total after
        // adjustment becomes 490 + 70 = 560.
        s.addManual(view, "zj", "010102", 40, 36);
        assertEquals("\t土地出让金 180 165 60 54 240 219", totals(view).get(1));
        assertEquals("\t\t契税 30 30 40 36 70 66", totals(view).get(3));
        assertEquals("合计 490 445 70 63 560 508", totals(view).get(7));
        assertEquals("490 70 560", header(view));
        ((EntryGrid) view.getControl("entryentity1")).selectRows(0);
        // Row 0 of entryentity1 is the only manual row, so deleting it brings back exactly the
        // fetched totals.
        view.invokeOperation("deleteentry1");
        assertEquals(FETCHED, totals(view));
        assertEquals("490 30 520", header(view));
    }

    /** A project change empties the entries, recalculates, and checks the scheme's clear period against the project. */
    @Test
    void headerChangeClearsEntriesAndChecksClearPeriod() {
        // Project 2 has cost periods "3", while its only scheme has clear period "02", so the
        // periods do not match.
        long project2 = CostAdjustDraftSeed.save("bastax_taxproject", "number", "P02", "name", "Project 2", "taxorg", s.org,
                "status", "C", "enable", "1", "swqsytfl", "1", "cbfq", "3");
        DynamicObject scheme2 = CostAdjustDraftSeed.obj("tcept_scheme", "number", "FA02", "org", s.org, "project", project2,
                "clearperiod", "02", "sameclearofcost", "1", "enable", "1", "status", "C");
        scheme2.getDynamicObjectCollection("entryentity").addNew().set("versioncode", "FA02-0001");
        CostAdjustDraftSeed.save(scheme2);
        FormView view = FormView.open("tcept_cost_adj_draft");
        s.addManual(view, "zj", "010102", 40, 36);
        // Changing the project switches the scheme to FA02, and the mismatch check clears
        // sameclearofcost.
        view.setValue("houseproject", project2);
        assertEquals("FA02", ((DynamicObject) view.getModel().getValue("scheme")).getString("number"));
        assertTrue(view.getNotifications().contains("error: 本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。"));
        assertNull(view.getModel().getValue("sameclearofcost"));
        // The manual row is dropped and, with no report data for project 2, only a zero 合计 row is
        // left.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity1"));
        assertEquals(Arrays.asList("合计 0 0 0 0 0 0"), totals(view));
        view.setValue("houseproject", s.project);
        // Switching back re-fetches the original figures, but the manual row removed at the
        // project change does not return.
        assertEquals(FETCHED, totals(view));
    }

    /** Re-fetch keeps the manual rows and takes the new income draft figures; reset drops the manual rows. */
    @Test
    void refetchAndReset() {
        FormView view = FormView.open("tcept_cost_adj_draft");
        s.addManual(view, "zj", "010102", 40, 36);
        assertTrue(view.invokeOperation("save").isSuccess());
        // The seeded income draft is the only one, so a query without a filter finds it. Its 出让金
        // row changes from 20 to 25.
        DynamicObject income = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tcept_inco_adj_draft", "id",
                new QFilter[0]).get("id"), "tcept_inco_adj_draft");
        income.getDynamicObjectCollection("entryentity1").get(0).set("stxscosttotal", new BigDecimal("25"));
        CostAdjustDraftSeed.save(income);
        view.invokeOperation("recalc");
        assertTrue(view.getNotifications().contains("success: 重新取数成功。"));
        // Recalc picks up 25: 150 + 25 = 175, while the tax-exclusive 18 is unchanged. The total
        // adjustment becomes 30 + 40 + 5 = 75, so the total after adjustment is 565.
        assertEquals("\t\t出让金 150 135 25 18 175 153", totals(view).get(2));
        assertEquals("合计 490 445 75 63 565 508", totals(view).get(7));
        view.invokeOperation("reset");
        assertTrue(view.getNotifications().contains("success: 重置底稿成功。"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity1"));
        // Reset drops the manual 40/36 but keeps the new fetched figure: the adjustment is 25 + 10
        // = 35 and the total after adjustment is 525, while the tax-exclusive columns give 27 and
        // 472.
        assertEquals("合计 490 445 35 27 525 472", totals(view).get(7));
    }

    /** Save a draft and the desk record follows; delete resets it. */
    @Test
    void saveAndDeleteUpdateTheDeskRecord() {
        FormView view = FormView.open("tcept_cost_adj_draft");
        s.addManual(view, "cfl", "010101", 100, 90);
        // The two reclassification rows cancel (100 − 100 and 90 − 90), so the after-tax amount
        // stays at the fetched 520 and the save is not refused.
        s.addManual(view, "cfl", "010102", -100, -90);
        assertTrue(view.invokeOperation("save").isSuccess());
        long id = view.getModel().getDataEntity().getLong("id");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "tcept_cost_adj_draft");
        assertEquals(2, saved.getDynamicObjectCollection("entryentity1").size());
        assertEquals("520", plain(saved.getBigDecimal("aftertaxamount")));
        // The seeded desk record, created with wbz, is expected to point at the saved draft with
        // ybz and status A.
        assertEquals(id + "/ybz/A", deskRecord());
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcept_cost_adj_draft");
        p.setPkId(id);
        // Deleting the draft resets the record to billid 0 and wbz, with no status.
        assertTrue(FormView.open(p).invokeOperation("delete").isSuccess());
        assertEquals("0/wbz/null", deskRecord());
    }

    /** The cost item picker lists the leaf items of the audited, enabled report; its tree keeps their upper-level numbers in the org. */
    @Test
    void costItemPickerListsLeafItems() {
        // 03 gets no report row, 0202 appears only in a report of status A, and 0203 appears only
        // in a disabled report; none of them is expected in the picker.
        s.item("03", "房地产开发费用", null);
        s.item("0202", "公共配套设施费", "02");
        s.item("0203", "基础设施费", "02");
        s.report("A", new Object[][]{{"0202", 1, 5, 5}});
        DynamicObject disabled = BusinessDataServiceHelper.loadSingle(s.report("C", new Object[][]{{"0203", 1, 5, 5}}), "tdm_costrpt");
        disabled.set("enable", "0");
        CostAdjustDraftSeed.save(disabled);
        FormView view = FormView.open("tcept_cost_adj_draft");
        view.invokeOperation("newentry1");
        ListShowParameter picker = view.openF7("costitem1", 0);
        // Only items of the seeded enabled status C report that have no child are listed; parent
        // items 01, 0101 and 02 are left out.
        assertEquals(new HashSet<>(Arrays.asList("010101", "010102", "0201", "04")), numbers(picker));
        assertEquals("1", picker.<String>getCustomParam("custom_filter"));
        // The tree filter matches 7 of the 10 items now in the store.
        assertEquals(7, QueryServiceHelper.query("tdm_costitem", "id", picker.getTreeFilterParameter().getQFilters().toArray(new QFilter[0])).size());
    }

    /**
     * A set is returned because the picker's row order is not checked.
     */
    static Set<String> numbers(ListShowParameter picker) {
        return picker.getListRows().stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }

    private String deskRecord() {
        // queryOne without a filter relies on the seed creating exactly one desk record.
        DynamicObject r = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus,billstate", new QFilter[0]);
        return r.getLong("billid") + "/" + r.getString("createstatus") + "/" + r.getString("billstate");
    }

    /**
     * The header's before, adjustment and after amounts, joined by spaces with trailing zeros
     * removed.
     */
    static String header(FormView view) {
        DynamicObject d = view.getModel().getDataEntity();
        return plain(d.getBigDecimal("befortaxamount")) + " " + plain(d.getBigDecimal("adjamount")) + " " + plain(d.getBigDecimal("aftertaxamount"));
    }

}
