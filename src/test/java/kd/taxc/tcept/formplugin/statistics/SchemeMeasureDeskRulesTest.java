/*
 * Checks the guards behind the desk's actions. With no selection, a wrong selection or the wrong
 * state, each action must show one exact notification and open no child view. A fresh store with
 * one org and no schemes must open with empty trees and lists and show no messages. setUp only
 * resets the store, so each test builds the data it needs.
 */
package kd.taxc.tcept.formplugin.statistics;

import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.V1;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.V2;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.column;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.DataStore;

/** The checks the desk's actions rest on, and a new install with nothing approved yet. */
class SchemeMeasureDeskRulesTest {
    private DeskSeed seed;
    private FormView desk;

    @BeforeEach
    void setUp() {
        DataStore.reset();
    }

    @Test
    void aNewInstallOpensWithEmptyTreesAndLists() {
        // Only one org exists: no projects, schemes or papers.
        DeskSeed.save(DeskSeed.obj("bos_org", "number", "ORG01", "name", "Alpha", "istaxpayer", true, "enable", "1"));
        desk = DeskSeed.openDesk();
        desk.clickToolbarItem("refresh");
        desk.selectTab("tabap", "projectdesk");
        desk.clickToolbarItem("pro_refresh");
        assertEquals(Collections.emptyList(), desk.getNotifications());
        assertTrue(((TreeView) desk.getControl("treeviewap")).getNodes().isEmpty());
        assertTrue(((TreeView) desk.getControl("pro_treeviewap")).getNodes().isEmpty());
        // The sum of rows on both lists is 0, so both are empty.
        assertEquals(0, ((BillList) desk.getControl("billlistap")).getRows().size() + ((BillList) desk.getControl("pro_billlistap")).getRows().size());
    }

    @Test
    void recordActionsAreRefusedWithTheirMessages() {
        seed = DeskSeed.seed();
        for (String bill : DeskSeed.BILLS) {
            // Only the cost adjustment paper is saved at "B"; the others stay at "A".
            seed.paper(bill, V1, "tcept_cost_adj_draft".equals(bill) ? "B" : "A");
        }
        desk = DeskSeed.openDesk();
        BillList list = desk.getControl("billlistap");
        // With nothing selected, each action gives its own tip.
        assertRefused("sche_add", "tip: 请选择一条数据为空的单据。");
        assertRefused("sche_delete", "tip: 请重新选择一条单据。");
        assertRefused("recalcs", "tip: 请选择一条单据。");
        list.selectRows(0);
        // Row 0 already has a paper, so add is refused with an error rather than a tip.
        assertRefused("sche_add", "error: 请选择“单据编号”为空的行次新增。");
        list.selectRows(2);
        // Row 2 is the cost adjustment paper at "B", so delete is refused and its record keeps
        // "ybz".
        assertRefused("sche_delete", "tip: 只能删除“暂存”的单据。");
        assertEquals("ybz", DeskSeed.record("tcept_cost_adj_draft", V1).getString("createstatus"));
        desk.clickTreeNode("treeviewap", V2);
        list.selectRows(0);
        // V2 has no papers, so delete gets the reselect tip and re-fetch reports that the data
        // doesn't exist.
        assertRefused("sche_delete", "tip: 请重新选择一条单据。");
        desk.clickToolbarItem("recalcs");
        assertEquals("error: 数据不存在，无需操作。", last(desk));
        assertEquals(0, desk.getChildViews().size());
    }

    @Test
    void projectDeskActionsAreRefusedWithTheirMessages() {
        seed = DeskSeed.seed();
        seed.papers(V1, "A");
        seed.paper("tcept_income_book", V1, "A");
        desk = DeskSeed.openDesk();
        desk.selectTab("tabap", "projectdesk");
        BillList list = desk.getControl("pro_billlistap");
        assertRefused("pro_copy", "tip: 请至少勾选一条数据。");
        // With both versions selected, copy is refused because it takes only one. Submit is
        // refused because V2 has papers not yet created.
        list.selectRows(0, 1);
        assertRefused("pro_copy", "tip: 只能复制一条方案数据。");
        assertRefused("pro_submit", "tip: 存在未编制的底稿，请检查。");
        list.clearSelection();
        list.selectRows(0);
        // Row 0 alone at "A": copy fails the calculation status rule, and unsubmit, audit and
        // unaudit each fail their state rule.
        assertRefused("pro_copy", "tip: 只能复制单据的“计算状态”为无需计算的方案。");
        assertRefused("pro_unsubmit", "tip: 只有“已提交”的数据才能撤销。");
        assertRefused("pro_audit", "tip: 只有“已提交”的数据才能审核。");
        assertRefused("pro_unaudit", "tip: 只有“已审核”的数据才能反审核。");
        // This submit succeeds, so submitting row 0 again is refused, and the list shows "B" for
        // V1 and "A" for V2.
        desk.clickToolbarItem("pro_submit");
        list.selectRows(0);
        assertRefused("pro_submit", "tip: 只有“暂存”的数据才能提交。");
        assertEquals(Arrays.asList("B", "A"), column(desk, "pro_billlistap", "billstatus"));
    }

    private void assertRefused(String op, String message) {
        // The child view count is taken before the click, so a refused action that still opened a
        // form would fail the test.
        int opened = desk.getChildViews().size();
        desk.clickToolbarItem(op);
        assertEquals(message, last(desk), op);
        assertEquals(opened, desk.getChildViews().size());
    }
}
