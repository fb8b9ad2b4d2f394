/*
 * Tests the income book form. It fills its header from defaults or desk parameters, builds rows
 * from the room ledger, and gives each row a tax state through the mapping rules. Saving checks
 * the rows, stores totals, and writes one adjustment record per tax-state change. Every test
 * reseeds through IncomeBookTestData, and savedBook() gives a saved four-room book whose rows pass
 * the save checks. Recalculation, re-mapping with gxswyt, and the per-room history link all work
 * on the same stored rules and records.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class IncomeBookEditPluginTest {
    private IncomeBookTestData d;

    @BeforeEach
    void setUp() {
        d = IncomeBookTestData.seed();
    }

    /** "room:taxstate:whethertax" per row. */
    static List<String> rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("roombasedata.name") + ":" + r.getString("taxstate") + ":" + r.getString("whethertax"))
                .collect(Collectors.toList());
    }

    /**
     * Lists every combo item, including hidden ones, unlike the form test's helper, which keeps
     * only visible items.
     */
    static List<String> items(FormView v, String combo) {
        return ((ComboEdit) v.getControl(combo)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Sets clear period "01" on all four rows and gives row 3, which has no mapped tax state,
     * un_house; without these, save is refused.
     */
    static FormView savedBook() {
        FormView v = IncomeBookTestData.openBook();
        for (int i = 0; i < 4; i++) {
            v.setValue("clearperiod", "01", i);
        }
        v.setValue("taxstate", "un_house", 3);
        assertTrue(v.invokeOperation("save").isSuccess());
        return v;
    }

    /**
     * Ordered by id, so records come back in the order they were written.
     */
    static DynamicObjectCollection records() {
        return QueryServiceHelper.query("tcept_adj_record", "bizid,bizrowtype,beforevalue,aftervalue,updateor", new QFilter[0], "id");
    }

    @Test
    void newBookTakesDefaultsAndLedgerRowsWithTaxStatesByRule() {
        FormView v = IncomeBookTestData.openBook();
        assertEquals(d.orgId, ((DynamicObject) v.getModel().getValue("org")).getLong("id"));
        assertEquals(d.projectId, ((DynamicObject) v.getModel().getValue("project")).getLong("id"));
        assertEquals(d.schemeId, ((DynamicObject) v.getModel().getValue("scheme")).getLong("id"));
        assertEquals("FA01-0001", v.getModel().getValue("version"));
        // Rooms 101 to 103 get their tax state from the mapping rules, whethertax follows it, and
        // room 104 matches no rule.
        assertEquals(Arrays.asList("101:normal_house:yes", "102:un_normal_house:yes", "103:un_calc_state:no", "104:null:null"), rows(v));
        assertEquals(Arrays.asList("01", "02"), items(v, "clearperiod"));
        // whethertax is locked where the state forces "yes" and editable where it is "no" or
        // empty.
        assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(v.isEnable("whethertax", 0),
                v.isEnable("whethertax", 1), v.isEnable("whethertax", 2), v.isEnable("whethertax", 3)));
        assertTrue(v.getNotifications().contains("confirm: 错误提示"));

        FormShowParameter fromDesk = new FormShowParameter();
        fromDesk.setFormId("tcept_income_book");
        Map<String, Object> params = new HashMap<>();
        params.put("fromDesk", Boolean.TRUE);
        params.put("org", String.valueOf(d.orgId));
        params.put("project", String.valueOf(d.projectId));
        params.put("scheme", String.valueOf(d.schemeId));
        params.put("version", "FA01-0001");
        fromDesk.setCustomParams(params);
        // Request org 0 leaves the desk parameters as the only source for the header.
        RequestContext.get().setOrgId(0L);
        FormView desk = FormView.open(fromDesk);
        assertEquals(d.orgId, ((DynamicObject) desk.getModel().getValue("org")).getLong("id"));
        assertEquals(4, rows(desk).size());
        assertFalse(desk.isEnable("project"));

        // a scheme saved later on the scheme form is the newest, so a new book defaults to it
        RequestContext.get().setOrgId(d.orgId);
        // Saving scheme FA02 on the scheme form for the same project makes it the default for the
        // next new book.
        FormView scheme = FormView.open("tcept_scheme");
        scheme.setValue("number", "FA02");
        scheme.selectF7("project", d.projectId);
        scheme.setValue("clearperiod", "02");
        assertTrue(scheme.invokeOperation("save").isSuccess());
        assertEquals(scheme.getModel().getDataEntity().getLong("id"),
                ((DynamicObject) IncomeBookTestData.openBook().getModel().getValue("scheme")).getLong("id"));
    }

    @Test
    void changingProjectSchemeOrVersionRefreshesDefaultsCombosAndRows() {
        // A second project with its own version, a scheme with clear period "03", and one sold
        // room on that project and version.
        long project2 = d.project("P02", "0");
        long ver2 = IncomeBookTestData.save(IncomeBookTestData.record("tdm_version", "IV02")).getLong("id");
        long scheme2 = d.scheme("FA02", project2, "03", ver2);
        d.room(project2, ver2, "201", d.sold, "100", "1000000");
        FormView v = IncomeBookTestData.openBook();

        // Changing project refills scheme, version options and clear periods (01 to 03), and
        // reloads rows with only room 201.
        v.setValue("project", project2);
        assertEquals(scheme2, ((DynamicObject) v.getModel().getValue("scheme")).getLong("id"));
        assertEquals("FA02-0001", v.getModel().getValue("version"));
        assertEquals(Arrays.asList("FA02-0001"), items(v, "version"));
        assertEquals(Arrays.asList("01", "02", "03"), items(v, "clearperiod"));
        assertEquals(Arrays.asList("201:null:null"), rows(v));

        // Clearing the version empties the rows with a tip; setting it again reloads the single
        // row.
        v.setValue("version", null);
        assertEquals(0, rows(v).size());
        assertTrue(v.getNotifications().contains("tip: 请填写基本信息。"));
        v.setValue("version", "FA02-0001");
        assertEquals(1, rows(v).size());
    }

    @Test
    void editingTaxStateSetsWhethertaxAndIsStoredAsAdjustmentRecords() {
        FormView v = savedBook();
        // un_calc_state sets whethertax to "no" and unlocks it; un_house sets "yes" and locks it;
        // nothing is recorded before save.
        v.setValue("taxstate", "un_calc_state", 0);
        assertEquals("no", v.getModel().getValue("whethertax", 0));
        assertTrue(v.isEnable("whethertax", 0));
        v.setValue("taxstate", "un_house", 0);
        assertEquals("yes", v.getModel().getValue("whethertax", 0));
        assertFalse(v.isEnable("whethertax", 0));
        assertEquals(0, records().size());

        assertTrue(v.invokeOperation("save").isSuccess());
        DynamicObjectCollection records = records();
        // Each edit is logged: row 0's two changes give two records in edit order, with before and
        // after as display labels, not codes.
        assertEquals(Arrays.asList("普通住宅>非清算业态", "非清算业态>其他类型房地产"), records.stream()
                .map(r -> r.getString("beforevalue") + ">" + r.getString("aftervalue")).collect(Collectors.toList()));
        DynamicObject room = v.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("roombasedata");
        assertEquals(v.getModel().getDataEntity().getLong("id"), records.get(0).getLong("bizid"));
        // A record points to the book through bizid, to the room id through bizrowtype, and to the
        // current user through updateor.
        assertEquals(room.getString("id"), records.get(0).getString("bizrowtype"));
        assertEquals(RequestContext.get().getUserId(), records.get(0).getLong("updateor"));
    }

    @Test
    void saveComputesTotalsAndStoresTheBook() {
        FormView v = savedBook();
        DynamicObject book = BusinessDataServiceHelper.loadSingle(v.getModel().getDataEntity().getLong("id"), "tcept_income_book");
        assertEquals(4, book.getInt("sumsuite"));
        // compareTo is used so the stored scale of each BigDecimal does not affect the check.
        assertEquals(0, new BigDecimal("382").compareTo(book.getBigDecimal("sumfloorarea")));
        assertEquals(0, new BigDecimal("4800000").compareTo(book.getBigDecimal("sumgoodsvalue")));
        assertEquals(0, new BigDecimal("5232000").compareTo(book.getBigDecimal("sumintaxamount")));
        assertEquals(0, new BigDecimal("4800000").compareTo(book.getBigDecimal("sumreturnedmoney")));
        assertEquals(2, book.getInt("maxclearperiod"));
        assertEquals("1", book.getString("swqsytfl"));
        assertEquals("un_house", book.getDynamicObjectCollection("entryentity").get(3).getString("taxstate"));
    }

    @Test
    void recalcResetsTheBookFromTheLedger() {
        FormView v = savedBook();
        // An unsaved edit and a new ledger room 105 are set up before recalc.
        v.setValue("taxstate", "un_calc_state", 1);
        d.room(d.projectId, d.incomeVerId, "105", d.sold, "100", "1000000");
        // Recalc rebuilds rows from the ledger and rules: room 105 is added, row 1's edit is
        // dropped, and clear periods are emptied.
        v.invokeOperation("recalc");
        assertEquals(Arrays.asList("101:normal_house:yes", "102:un_normal_house:yes", "103:un_calc_state:no", "104:null:null",
                "105:normal_house:yes"), rows(v));
        assertNull(v.getModel().getValue("clearperiod", 0));
        assertTrue(v.getNotifications().contains("success: 重置底稿成功。"));
        // Save returns null because the rebuilt rows lack clear periods, so no records are
        // written.
        assertNull(v.invokeOperation("save"));
        assertEquals(0, records().size());
    }

    @Test
    void gxswytReappliesTheLatestRulesToSelectedOrAllRowsAfterConfirm() {
        FormView v = IncomeBookTestData.openBook();
        v.setValue("taxstate", "un_house", 0);
        // The rule is reloaded before adding a presold mapping to un_house, so the save writes
        // onto the stored version of the rule.
        d.rule = BusinessDataServiceHelper.loadSingle(d.rule.getLong("id"), "tcept_rule_config");
        d.mapping("un_house", d.presold, "0", "0");
        IncomeBookTestData.save(d.rule);

        ((EntryGrid) v.getControl("entryentity")).selectRows(3);
        // Updating selected row 3 asks for confirmation first. On Yes, only room 104 takes the new
        // mapping, and row 0 keeps its manual un_house.
        v.invokeOperation("gxswyt");
        assertTrue(v.getNotifications().contains("confirm: 将按照最新的税务业态映射规则更新税务业态，已有的税务业态数据将清空，请确认。"));
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("101:un_house:yes", "102:un_normal_house:yes", "103:un_calc_state:no", "104:un_house:yes"), rows(v));

        ((EntryGrid) v.getControl("entryentity")).selectRows();
        v.invokeOperation("gxswyt");
        // Cancel changes nothing. With no selection, Yes re-maps every row, so room 101 returns to
        // normal_house while 104 keeps un_house.
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("un_house", v.getModel().getValue("taxstate", 0));
        v.invokeOperation("gxswyt");
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("101:normal_house:yes", "102:un_normal_house:yes", "103:un_calc_state:no", "104:un_house:yes"), rows(v));
    }

    @Test
    void roomLinkShowsThatRoomsTaxStateHistory() {
        FormView v = savedBook();
        v.setValue("taxstate", "un_calc_state", 0);
        v.setValue("taxstate", "un_house", 1);
        v.invokeOperation("save");
        v.setValue("taxstate", "un_house", 0);
        v.invokeOperation("save");

        // The room hyperlink opens the history form listing only that room's records; room 102's
        // change is left out. The list is sorted because its order is not fixed.
        v.clickHyperlink("entryentity", "roombasedata", 0);
        FormView show = v.getChildViews().get(0);
        assertEquals("tcept_adj_record_show", show.getFormShowParameter().getFormId());
        DynamicObjectCollection history = ((BillList) show.getControl("billlistap")).getRows();
        assertEquals(Arrays.asList("普通住宅>非清算业态", "非清算业态>其他类型房地产"), history.stream()
                .map(r -> r.getString("beforevalue") + ">" + r.getString("aftervalue")).sorted().collect(Collectors.toList()));
    }

    @Test
    void mappingRulesLeaveRoomsWithSeveralOrNoMatchesEmpty() {
        d.rule = BusinessDataServiceHelper.loadSingle(d.rule.getLong("id"), "tcept_rule_config");
        // A second sold mapping makes room 101 match two rules, so it gets no state; disabling the
        // rule then leaves every room empty.
        d.mapping("un_house", d.sold, "0", "100");
        IncomeBookTestData.save(d.rule);
        assertEquals(Arrays.asList("101:null:null", "102:un_normal_house:yes", "103:un_calc_state:no", "104:null:null"), rows(IncomeBookTestData.openBook()));

        d.rule.set("enable", "0");
        IncomeBookTestData.save(d.rule);
        assertEquals(Arrays.asList("101:null:null", "102:null:null", "103:null:null", "104:null:null"), rows(IncomeBookTestData.openBook()));
    }

    @Test
    void saveIsRefusedForAnEmptyBookOrRowsLackingClearPeriodOrTaxState() {
        FormView v = IncomeBookTestData.openBook();
        // Only row 0 gets a clear period, so the error counts 3 rooms without one and 1 (room 104)
        // without a tax state; nothing is stored.
        v.setValue("clearperiod", "01", 0);
        assertNull(v.invokeOperation("save"));
        assertTrue(v.getNotifications().contains("error: 房间未录入“清算分期”（房间数量：3个）。\t\n房间未录入“税务业态”（房间数量：1个）。\t\n"));
        assertEquals(0, QueryServiceHelper.query("tcept_income_book", "id", new QFilter[0]).size());

        // An empty version leaves no rows, so save and batchedit both refuse, each with its own
        // error.
        v.setValue("version", null);
        assertNull(v.invokeOperation("save"));
        assertTrue(v.getNotifications().contains("error: 明细数据不能为空，请前往“房间收入信息”中维护房间明细。"));
        assertNull(v.invokeOperation("batchedit"));
        assertTrue(v.getNotifications().contains("error: 没有可编辑的数据。"));
    }

    @Test
    void changesAreStoredOnceAndStillRecordedAfterAStoppedReload() {
        FormView v = savedBook();
        v.setValue("taxstate", "un_calc_state", 0);
        // Each save records only changes since the last save, so two saves of one edit each give
        // two records, not three.
        v.invokeOperation("save");
        v.setValue("taxstate", "normal_house", 1);
        v.invokeOperation("save");
        assertEquals(2, records().size());

        // After clearing the version, refresh reloads the four stored rows, and a later edit is
        // still recorded on save.
        v.setValue("version", null);
        v.invokeOperation("refresh");
        assertEquals(4, rows(v).size());
        v.setValue("taxstate", "un_house", 2);
        v.invokeOperation("save");
        assertEquals(3, records().size());
    }
}
