/*
 * Runs the income adjustment draft form through FormView and checks what it shows and stores.
 * seed() empties the data store and builds two taxpayer orgs, each with a project and an approved
 * scheme, plus one org that is not a taxpayer. It then sets the request org to orgA, which every
 * newly opened draft uses for its header defaults. Each test opens the form, adds rows, sets
 * values, opens pickers and runs operations, then checks model values, combo items, enablement and
 * stored records. The rules test imports the static helpers and seed(), so their behaviour must
 * stay in step with both files.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The income adjustment draft run from its form. */
class IncomeAdjustDraftFormTest {
    /**
     * Form key used to open drafts, to save through OperationServiceHelper, and as the
     * billmetanumber that links desk records to this form.
     */
    static final String FORM = "tcept_inco_adj_draft";
    /**
     * Version code that scheme() gives the single entry row of scheme FA01, built as number plus
     * "-0001".
     */
    static final String V1 = "FA01-0001";
    /**
     * Store ids that seed() reassigns on every run; they are static so the rules test can read
     * them after calling seed().
     */
    static long orgA, orgB, orgN, p1, p2, s1, s2, cv1;

    @BeforeEach
    void setUp() {
        // Reseeding before each test keeps ids and saved drafts from one test out of the next,
        // which matters because the duplicate-key check looks at every stored draft.
        seed();
    }

    /** Two taxpayer orgs, each with one project (classification "0" and "2") and one approved scheme; a non-taxpayer org. */
    static void seed() {
        // Must run first: every save below writes into the emptied store, so ids start fresh for
        // each test.
        DataStore.reset();
        orgA = save("bos_org", "number", "A", "name", "Org A", "istaxpayer", true).getLong("id");
        orgB = save("bos_org", "number", "B", "name", "Org B", "istaxpayer", true).getLong("id");
        // orgN is the only org with istaxpayer false; in11 expects the org picker to leave it out,
        // and the rules test switches the request org to it to get a draft with no defaults.
        orgN = save("bos_org", "number", "N", "name", "Org N", "istaxpayer", false).getLong("id");
        // The only project group; in11 reads it back with queryOne and no filter, which depends on
        // no other group existing.
        long group = save("bastax_projectgroup", "number", "001").getLong("id");
        p1 = project("P1", orgA, "0", group);
        p2 = project("P2", orgB, "2", group);
        cv1 = save("tdm_version", "number", "CV1").getLong("id");
        // s1 has clear period "02", resharing "income" and cost version cv1. s2 has "03", "not"
        // and no cost version (0L). in9 checks clear period 2 for s1 and 3 for s2, and that
        // whethertax is hidden for s2.
        s1 = scheme("FA01", orgA, p1, "02", "income", cv1);
        s2 = scheme("FA02", orgB, p2, "03", "not", 0L);
        // With the request org set to orgA, a freshly opened draft defaults to orgA, p1, s1 and
        // V1.
        RequestContext.get().setOrgId(orgA);
    }

    /**
     * Projects are stored approved and enabled ("C", "1"); swqsytfl is the value the draft header
     * copies when the project is selected.
     */
    static long project(String number, long org, String swqsytfl, long group) {
        return save("bastax_taxproject", "number", number, "name", number, "taxorg", org, "status", "C", "enable", "1",
                "group", group, "swqsytfl", swqsytfl).getLong("id");
    }

    /**
     * Builds the scheme with one entryentity row whose version code is number + "-0001". For
     * example, "FA01" gives "FA01-0001", which equals V1, and "FA02" gives the version in9 expects
     * after switching to orgB.
     */
    static long scheme(String number, long org, long project, String clearperiod, String reshare, long costver) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        set(scheme, "number", number, "name", number, "org", org, "project", project, "clearperiod", clearperiod,
                "reshareofunclear", reshare, "status", "C", "enable", "1");
        set(scheme.getDynamicObjectCollection("entryentity").addNew(), "versioncode", number + "-0001", "versionname", "V1",
                "costver", costver);
        // save returns an array; element 0 is the stored scheme carrying its new id.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{scheme})[0]).getLong("id");
    }

    /**
     * Creates an object of the given entity key, fills it from key/value pairs and returns the
     * saved copy, so callers can read the assigned id.
     */
    static DynamicObject save(String key, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(key);
        set(o, kv);
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }

    /**
     * kv alternates key and value. ("number", "A", "name", "Org A") sets two fields. An odd length
     * throws at kv[i + 1], and a non-String key throws ClassCastException.
     */
    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Returns 0L for an empty reference, so tests compare ids with assertEquals on longs instead
     * of handling null.
     */
    static long id(IDataModel model, String field) {
        DynamicObject o = (DynamicObject) model.getValue(field);
        return o == null ? 0L : o.getLong("id");
    }

    /**
     * Keeps only visible items, so assertions see the options the form leaves after hiding some,
     * not the full combo definition.
     */
    static List<String> items(FormView view, String combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(combo)).getComboItems()) {
            if (item.isItemVisible()) {
                values.add(item.getValue());
            }
        }
        return values;
    }

    /**
     * Collects picker rows into a set, so comparisons ignore row order and duplicates.
     */
    static Set<Long> ids(ListShowParameter picker) {
        return picker.getListRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    static Set<Long> setOf(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** A new draft with one deemed-sale row (cost total 100, tax-exclusive 90, a cost item). */
    static FormView newDraftWithDeemedSale(long costItem) {
        // Opens on the orgA defaults, so any two drafts built here share the header key org,
        // project, scheme and version; the rules test relies on that to trigger the duplicate
        // check.
        FormView view = FormView.open(FORM);
        // Adds row 0 of the deemed-sale entry and fills total, tax-exclusive amount and cost item,
        // so the row passes the deemed-sale check on save.
        view.invokeOperation("newentry1");
        view.setValue("stxscosttotal", new BigDecimal("100"), 0);
        view.setValue("stxscostnotax", new BigDecimal("90"), 0);
        view.setValue("costitemtype", costItem, 0);
        return view;
    }

    /**
     * Top-level items pass parent 0L and a longnumber equal to their number; children use a dotted
     * path such as "01.0101".
     */
    static long costItem(String number, int level, long parent, String longnumber) {
        return save("tdm_costitem", "number", number, "name", number, "level", level, "parent", parent, "longnumber", longnumber).getLong("id");
    }

    @Test
    void in9NewDraftTakesDefaultsAndHeaderChangesCascade() {
        FormView view = FormView.open(FORM);
        IDataModel m = view.getModel();
        // With no input, the header comes entirely from the request org orgA through its project
        // p1 and scheme s1.
        assertEquals(Arrays.asList(orgA, p1, s1), Arrays.asList(id(m, "org"), id(m, "houseproject"), id(m, "scheme")));
        assertEquals(V1, m.getValue("version"));
        assertEquals("0", m.getValue("swqsytfl"));
        // Scheme s1 stores clear period "02"; the draft holds it as the number 2.
        assertEquals(2, m.getValue("clearperiod"));
        assertEquals(Arrays.asList(V1), items(view, "version"));
        // Clear terms are cut to the scheme's clear period: period 2 leaves items 01 and 02
        // visible.
        assertEquals(Arrays.asList("01", "02"), items(view, "clearterm1"));
        // The visible tax types for a project with classification "0" are 01, 03 and 04; 02 is
        // hidden.
        assertEquals(Arrays.asList("01", "03", "04"), items(view, "taxtype"));

        // The row is added before the org switch so the count of 0 below shows that changing org
        // empties entryentity.
        view.invokeOperation("newentry");
        // Changing org cascades: project, scheme, version, classification and clear period are all
        // refilled from orgB's data.
        view.setValue("org", orgB);
        assertEquals(Arrays.asList(orgB, p2, s2), Arrays.asList(id(m, "org"), id(m, "houseproject"), id(m, "scheme")));
        assertEquals("FA02-0001", m.getValue("version"));
        assertEquals("2", m.getValue("swqsytfl"));
        assertEquals(3, m.getValue("clearperiod"));
        assertEquals(0, m.getEntryRowCount("entryentity"));
        // With clear period 3 from s2, clear terms widen to 01 to 03, and classification "2" shows
        // tax types 01, 02 and 04.
        assertEquals(Arrays.asList("01", "02", "03"), items(view, "clearterm"));
        assertEquals(Arrays.asList("01", "02", "04"), items(view, "taxtype2"));
        // s2's resharing value "not" hides the whethertax column.
        assertFalse(view.isVisible("whethertax"));
        // Clearing org empties project and classification and sets clear period to 0, not null.
        view.setValue("org", null);
        assertNull(m.getValue("houseproject"));
        assertNull(m.getValue("swqsytfl"));
        assertEquals(0, m.getValue("clearperiod"));
    }

    @Test
    void in10TaxTypeForcesWhethertaxAndBatchCopiedRowsFollow() {
        FormView view = FormView.open(FORM);
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        // Tax type 01 forces whethertax to "yes" and locks it; type 04 gives "no" and leaves it
        // editable.
        view.setValue("taxtype", "01", 0);
        view.setValue("taxtype", "04", 1);
        IDataModel m = view.getModel();
        assertEquals(Arrays.asList("yes", "no"), Arrays.asList(m.getValue("whethertax", 0), m.getValue("whethertax", 1)));
        assertEquals(Arrays.asList(false, true), Arrays.asList(view.isEnable("whethertax", 0), view.isEnable("whethertax", 1)));

        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
        // Batch copy appends copies of rows 0 and 1 as rows 2 and 3; each copy keeps its source's
        // whethertax value and lock state.
        view.invokeOperation("batchcopyentry");
        assertEquals(4, m.getEntryRowCount("entryentity"));
        assertEquals("yes", m.getValue("whethertax", 2));
        assertEquals(Arrays.asList(false, true), Arrays.asList(view.isEnable("whethertax", 2), view.isEnable("whethertax", 3)));
    }

    @Test
    void in11PickersAreLimitedToBookSaleStatesReportLeavesAndTheHeader() {
        // Three sale states exist, but the book rows use only S1 (twice) and S2. The selltype
        // picker is therefore expected to hold {sold, held}, without duplicates and without S3.
        long sold = save("tdm_salestate", "number", "S1").getLong("id");
        long held = save("tdm_salestate", "number", "S2").getLong("id");
        save("tdm_salestate", "number", "S3");
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("tcept_income_book");
        set(book, "org", orgA, "project", p1, "scheme", s1, "version", V1);
        for (long state : new long[]{sold, held, sold}) {
            book.getDynamicObjectCollection("entryentity").addNew().set("salestate", state);
        }
        SaveServiceHelper.save(new DynamicObject[]{book});
        // Builds a cost tree: "01" with children "0101" and "0102", plus a separate root "02".
        long a = costItem("01", 1, 0L, "01");
        long a1 = costItem("0101", 2, a, "01.0101");
        long a2 = costItem("0102", 2, a, "01.0102");
        costItem("02", 1, 0L, "02");
        // The cost report for orgA, p1 and cv1 lists a, a1 and a2. The picker shows only a1 and
        // a2: a is left out as it has children, and "02" is left out as the report does not list
        // it.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("tdm_costrpt");
        set(report, "createorg", orgA, "taxproject", p1, "version", cv1, "enable", "1", "status", "C");
        for (long item : new long[]{a, a1, a2}) {
            report.getDynamicObjectCollection("entryentity").addNew().set("costitem", item);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        // P3 belongs to orgB, so the project picker on an orgA draft still lists only p1.
        project("P3", orgB, "1", QueryServiceHelper.queryOne("bastax_projectgroup", "id", null).getLong("id"));

        FormView view = FormView.open(FORM);
        view.invokeOperation("newentry");
        view.invokeOperation("newentry1");
        assertEquals(setOf(sold, held), ids(view.openF7("selltype", 0)));
        ListShowParameter costPicker = view.openF7("costitemtype", 0);
        assertEquals(setOf(a1, a2), ids(costPicker));
        // The cost item picker carries custom_filter "1" as a custom parameter.
        assertEquals("1", costPicker.getCustomParam("custom_filter"));
        assertEquals(setOf(p1), ids(view.openF7("houseproject")));
        assertEquals(setOf(s1), ids(view.openF7("scheme")));
        // Only taxpayer orgs are listed, so orgN is excluded.
        assertEquals(setOf(orgA, orgB), ids(view.openF7("org")));
        // A selection in the selltype1 picker lands as a reference on row 0 of entryentity1, read
        // back through "selltype1.id".
        view.selectF7("selltype1", held, 0);
        assertEquals(held, view.getModel().getEntryRowEntity("entryentity1", 0).getLong("selltype1.id"));
    }

    @Test
    void in12SaveUpdatesTheDeskRecordAndDeleteResetsIt() {
        // Desk record with the same key as the draft about to be saved, with createstatus "wbz"
        // and no billid yet.
        save("tcept_desk_bill_record", "org", orgA, "project", p1, "scheme", s1, "version", V1, "controlseq", 1,
                "billmetanumber", FORM, "createstatus", "wbz");
        FormView view = newDraftWithDeemedSale(costItem("01", 1, 0L, "01"));
        // Saving writes the draft's id into the desk record and sets createstatus "ybz" and
        // billstate "A".
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.getMessage());
        long draftId = view.getModel().getDataEntity().getLong("id");
        QFilter[] byBill = new QFilter("billmetanumber", "=", FORM).toArray();
        DynamicObject record = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus,billstate", byBill);
        assertEquals(draftId, record.getLong("billid"));
        assertEquals("ybz", record.getString("createstatus"));
        assertEquals("A", record.getString("billstate"));

        // Deleting sets billid back to 0 and createstatus back to "wbz", and removes the draft
        // itself.
        assertTrue(view.invokeOperation("delete").isSuccess());
        record = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus", byBill);
        assertEquals(0L, record.getLong("billid"));
        assertEquals("wbz", record.getString("createstatus"));
        assertFalse(QueryServiceHelper.exists(FORM, new QFilter("id", "=", draftId).toArray()));
    }

    @Test
    void in13CopyClearsSchemeAndResetsClearTerms() {
        FormView view = FormView.open(FORM);
        // Suffixes "", "1" and "2" address the three entries entryentity, entryentity1 and
        // entryentity2, each with its own clearterm and taxtype fields.
        for (String suffix : new String[]{"", "1", "2"}) {
            view.invokeOperation("newentry" + suffix);
            // Clear term "02" is set everywhere so the copy's reset to "01" is visible.
            view.setValue("clearterm" + suffix, "02", 0);
            view.setValue("taxtype" + suffix, "01", 0);
        }
        assertTrue(view.invokeOperation("save").isSuccess());

        // The copy drops the scheme, keeps the org, and resets clear term and tax type in every
        // entry to "01".
        FormView copy = view.copyBill();
        IDataModel m = copy.getModel();
        assertNull(m.getValue("scheme"));
        assertEquals(orgA, id(m, "org"));
        for (String suffix : new String[]{"", "1", "2"}) {
            assertEquals(1, m.getEntryRowCount("entryentity" + suffix));
            DynamicObject row = m.getEntryRowEntity("entryentity" + suffix, 0);
            assertEquals("01", row.getString("clearterm" + suffix));
            assertEquals("01", row.getString("taxtype" + suffix));
        }
        // An id of 0 marks the copy as unsaved, and its rows get new ids instead of reusing those
        // of the saved draft.
        assertEquals(0L, m.getDataEntity().getLong("id"));
        assertNotEquals(view.getModel().getEntryRowEntity("entryentity", 0).getLong("id"), m.getEntryRowEntity("entryentity", 0).getLong("id"));
    }
}
