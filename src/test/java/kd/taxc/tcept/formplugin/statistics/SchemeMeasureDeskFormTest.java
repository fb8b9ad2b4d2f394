/*
 * Drives the scheme tab of the desk through a FormView the way a user would: clicking tree nodes,
 * selecting list rows, pressing toolbar items and hyperlinks, and answering confirms. Each test
 * resets the store, seeds the fixture, acts on the desk, and then checks list columns, child
 * views, the last notification and the stored bills. The static helpers nodes, focus, column and
 * last turn controls into plain strings; the project-tab and rules tests reuse them, along with V1
 * and V2.
 */
package kd.taxc.tcept.formplugin.statistics;

import static kd.taxc.tcept.formplugin.statistics.DeskSeed.BILLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/** The scheme tab of the desk, run as a user does. */
class SchemeMeasureDeskFormTest {
    /**
     * V1 and V2 are the two version codes the fixture gives scheme FA01.
     */
    static final String V1 = "FA01-0001";
    static final String V2 = "FA01-0002";
    /**
     * Form ids the desk opens, by the same index as BILLS; at index 3 and 4 the form id differs
     * from the bill type.
     */
    private static final List<String> FORMS = Arrays.asList("tcept_income_book", "tcept_inco_adj_draft", "tcept_cost_adj_draft",
            "tcept_cost_split_page", "tcept_qita_adjust_draft", "tcept_pre_land_measure", "tcept_liquida_calc");
    private DeskSeed seed;

    @BeforeEach
    void setUp() {
        // Reset before seeding, so records and schemes from another test can't match the number
        // and version queries used here.
        DataStore.reset();
        seed = DeskSeed.seed();
    }

    @Test
    void openingShowsApprovedEnabledSchemesAndAVersionListsItsRecordsInControlOrder() {
        // A third scheme, FA03, is saved under org1 and then disabled; the tree below must leave
        // it out.
        long disabled = DeskSeed.scheme("FA03", seed.org1, seed.project1);
        DynamicObject off = BusinessDataServiceHelper.loadSingle(disabled, "tcept_scheme");
        off.set("enable", "0");
        DeskSeed.save(off);
        seed.papers(V1, "A");
        FormView desk = DeskSeed.openDesk();
        // Tree order is org, project, scheme, then versions; nodes() keeps only the text after the
        // full-width colon, along with the node type.
        assertEquals(Arrays.asList("org Alpha", "project Harbour", "scheme Plan FA01", "version V1", "version V2",
                "org Beta", "project Garden", "scheme Plan FA02", "version V1", "version V2"), nodes(desk, "treeviewap"));
        // With no node clicked, the list shows FA01-0001, one record per type in control order,
        // all with createstatus "ybz" once their papers exist.
        assertEquals(BILLS, column(desk, "billlistap", "billmetanumber"));
        assertEquals(Collections.nCopies(7, "ybz"), column(desk, "billlistap", "createstatus"));
        desk.clickTreeNode("treeviewap", V2);
        // V2 has no papers, yet it still lists seven records carrying its version code.
        assertEquals(Collections.nCopies(7, V2), column(desk, "billlistap", "version"));
        desk.clickTreeNode("treeviewap", String.valueOf(seed.scheme1));
        // A scheme node loads no records; only version nodes fill the list.
        assertEquals(0, column(desk, "billlistap", "version").size());
        // Version node ids are version codes, so FA02-0001 reaches scheme2's records without the
        // test clicking org Beta first.
        desk.clickTreeNode("treeviewap", "FA02-0001");
        assertEquals(BILLS, column(desk, "billlistap", "billmetanumber"));
        assertEquals(Collections.nCopies(7, "FA02-0001"), column(desk, "billlistap", "version"));
    }

    @Test
    void searchFocusesTheFirstMatchAndEnterAgainStepsToTheNext() {
        FormView desk = DeskSeed.openDesk();
        desk.search("entitysearchap", "Plan");
        assertEquals(String.valueOf(seed.scheme1), focus(desk, "treeviewap"));
        // The same search run again moves the focus to the next match, from scheme1 to scheme2.
        desk.search("entitysearchap", "Plan");
        assertEquals(String.valueOf(seed.scheme2), focus(desk, "treeviewap"));
        // The project tab search matches "Garden" from "garden", so case does not matter there.
        desk.search("pro_entitysearchap", "garden");
        assertEquals(String.valueOf(seed.project2), focus(desk, "pro_treeviewap"));
    }

    @Test
    void addOpensEachPaperFormWithTheDeskHeaderAndTheListRefreshesOnClose() {
        FormView desk = DeskSeed.openDesk();
        desk.clickTreeNode("treeviewap", V2);
        BillList list = desk.getControl("billlistap");
        for (int i = 0; i < BILLS.size(); i++) {
            // The selection is cleared each time, so exactly one row is selected, and adding must
            // open exactly one child view.
            list.clearSelection();
            list.selectRows(i);
            desk.clickToolbarItem("sche_add");
            assertEquals(1, desk.getChildViews().size());
            FormView paper = desk.getChildViews().get(0);
            assertEquals(FORMS.get(i), paper.getFormShowParameter().getFormId());
            assertEquals(OperationStatus.ADDNEW, paper.getFormShowParameter().getStatus());
            // String.valueOf turns a missing parameter into "null", so a missing key fails as a
            // mismatch rather than throwing.
            assertEquals(Arrays.asList(seed.org1 + "", seed.project1 + "", seed.scheme1 + "", V2, "true"), Arrays.asList("org", "project",
                    "scheme", "version", "fromDesk").stream().map(k -> String.valueOf(paper.getFormShowParameter().getCustomParams().get(k)))
                    .collect(Collectors.toList()));
            // Row 4's form is not checked for the scheme, version or locked org fields.
            if (i != 4) {
                assertEquals(seed.scheme1, ((DynamicObject) paper.getModel().getValue("scheme")).getLong("id"));
                assertEquals(V2, paper.getModel().getValue("version"));
                assertFalse(paper.isEnable("org"));
            }
            // the liquidation table, whose rows the desk's re-fetch builds, is saved empty on its own form
            if (i == 6) {
                assertTrue(paper.invokeOperation("save").isSuccess());
            } else {
                // These papers are saved through the fixture, so the expected cbillno is its
                // derived "<type without tcept_>-FA01-0002".
                seed.paper(BILLS.get(i), V2, "A");
            }
            paper.close();
            // Closing the child view must refresh the list. For the liquidation table, the
            // expected number is the billno that its own form assigned.
            assertEquals(i == 6 ? paper.getModel().getValue("billno") : BILLS.get(i).substring(6) + "-" + V2, column(desk, "billlistap", "cbillno").get(i));
        }
        // The record now points to the liquidation bill saved on its form, and re-fetching on row
        // 6 fills it with 18 rows, the same count the re-fetch test explains.
        long liquidation = DeskSeed.record("tcept_liquida_calc", V2).getLong("billid");
        list.selectRows(6);
        desk.clickToolbarItem("recalcs");
        assertEquals("success: 重新取数成功。", last(desk));
        assertEquals(18, BusinessDataServiceHelper.loadSingle(liquidation, "tcept_liquida_calc").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void billNumberOpensThePaperForEditOrReadOnlyOnceSubmittedOrAudited() {
        // V1 papers stay at "A" and open for edit; the V2 liquidation table is saved at "C" and
        // must open read-only.
        seed.papers(V1, "A");
        long audited = seed.paper("tcept_liquida_calc", V2, "C");
        FormView desk = DeskSeed.openDesk();
        for (int i = 0; i < BILLS.size(); i++) {
            desk.clickHyperlink("billlistap", "cbillno", i);
            FormView paper = desk.getChildViews().get(0);
            assertEquals(FORMS.get(i), paper.getFormShowParameter().getFormId());
            assertEquals(OperationStatus.EDIT, paper.getFormShowParameter().getStatus());
            // The edit form gets the bill's id through the "mainbillpk" parameter, which equals
            // the desk record's billid.
            assertEquals(DeskSeed.record(BILLS.get(i), V1).getLong("billid"), ((Number) paper.getFormShowParameter().getCustomParams().get("mainbillpk")).longValue());
            paper.close();
        }
        desk.clickTreeNode("treeviewap", V2);
        desk.clickHyperlink("billlistap", "cbillno", 6);
        FormView paper = desk.getChildViews().get(0);
        assertEquals(OperationStatus.VIEW, paper.getFormShowParameter().getStatus());
        assertEquals(audited, paper.getModel().getDataEntity().getLong("id"));
    }

    @Test
    void deleteRemovesTheSelectedPapersAfterConfirmAndResetsTheirRecords() {
        seed.papers(V1, "A");
        // The bill ids are captured before deleting, since the records are checked afterwards only
        // for createstatus "wbz" and their number column is expected empty.
        List<Long> ids = BILLS.stream().map(b -> DeskSeed.record(b, V1).getLong("billid")).collect(Collectors.toList());
        FormView desk = DeskSeed.openDesk();
        ((BillList) desk.getControl("billlistap")).selectRows(0, 1, 2, 3, 4, 5, 6);
        desk.clickToolbarItem("sche_delete");
        // The confirm names the count of selected rows, here 7, and nothing is deleted until Yes
        // is answered.
        assertEquals("confirm: 删除选中的7条记录后将无法恢复，确定要删除该记录吗？", last(desk));
        desk.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 操作成功。", last(desk));
        for (int i = 0; i < BILLS.size(); i++) {
            assertNull(BusinessDataServiceHelper.loadSingle(ids.get(i), BILLS.get(i)));
            assertEquals("wbz", DeskSeed.record(BILLS.get(i), V1).getString("createstatus"));
        }
        // column() maps null to "", so cleared bill numbers compare as empty strings.
        assertTrue(column(desk, "billlistap", "cbillno").stream().allMatch(String::isEmpty));
    }

    @Test
    void refetchRunsForEachPaperTypeThatSupportsItAndTipsForTheOthers() {
        seed.papers(V1, "A");
        FormView desk = DeskSeed.openDesk();
        BillList list = desk.getControl("billlistap");
        for (int i = 0; i < BILLS.size(); i++) {
            list.clearSelection();
            list.selectRows(i);
            desk.clickToolbarItem("recalcs");
            // Row 0 (income book) and row 1 (income adjustment) give the "can't re-fetch" tip;
            // rows 2 to 6 succeed.
            assertEquals(i < 2 ? "tip: 该底稿无法重新取数，请进入单据详细页面修改数据。" : "success: 重新取数成功。", last(desk));
        }
        // After the loop all seven records show calcstatus "wxjs", the two tipped rows included.
        assertEquals(Collections.nCopies(7, "wxjs"), column(desk, "billlistap", "calcstatus"));
        // the liquidation table's 20 rows less the two land-price method rows no extension asks for
        assertEquals(18, BusinessDataServiceHelper.loadSingle(DeskSeed.record("tcept_liquida_calc", V1).getLong("billid"),
                "tcept_liquida_calc").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void addSchemeOpensTheSchemeFormAndItsCloseRebuildsTheTree() {
        FormView desk = DeskSeed.openDesk();
        // The scheme form opens as a child view; it is saved through its own save operation, and
        // closing it must rebuild the tree.
        desk.clickButton("btnadd");
        FormView scheme = desk.getChildViews().get(0);
        assertEquals("tcept_scheme", scheme.getFormShowParameter().getFormId());
        scheme.setValue("number", "FA09");
        scheme.setValue("name", "Plan FA09");
        scheme.selectF7("project", seed.project1);
        assertTrue(scheme.invokeOperation("save").isSuccess());
        scheme.close();
        assertTrue(nodes(desk, "treeviewap").containsAll(Arrays.asList("scheme Plan FA09", "version V1")));
    }

    @Test
    void deleteSchemeNodeRemovesAnUnusedSchemeAndIsRefusedOtherwise() {
        seed.paper("tcept_income_book", V1, "A");
        FormView desk = DeskSeed.openDesk();
        desk.clickButton("btndel");
        assertEquals("tip: 只允许删除“方案”节点。", last(desk));
        desk.clickTreeNode("treeviewap", String.valueOf(seed.scheme1));
        desk.clickButton("btndel");
        // scheme1 is refused because the income book paper saved above refers to it; scheme2 has
        // no papers.
        assertTrue(last(desk).startsWith("error: 删除失败，该方案已被下游单据引用"), last(desk));
        desk.clickTreeNode("treeviewap", String.valueOf(seed.scheme2));
        desk.clickButton("btndel");
        assertEquals("success: 操作成功。", last(desk));
        assertNull(BusinessDataServiceHelper.loadSingle(seed.scheme2, "tcept_scheme"));
        // Ten nodes minus org Beta, project Garden, Plan FA02 and its two versions leaves 5, so an
        // org with no scheme left drops out of the tree.
        assertEquals(5, nodes(desk, "treeviewap").size());
    }

    static List<String> nodes(FormView desk, String tree) {
        // Labels are "<type> <text>". When the text has no full-width colon, indexOf gives -1 and
        // substring(0) keeps the whole text.
        return ((TreeView) desk.getControl(tree)).getNodes().stream()
                .map(n -> n.getType() + " " + n.getText().substring(n.getText().indexOf('：') + 1)).collect(Collectors.toList());
    }

    static String focus(FormView desk, String tree) {
        return (String) ((TreeView) desk.getControl(tree)).getTreeState().getFocusNode().get("id");
    }

    static List<String> column(FormView desk, String list, String field) {
        // Nulls become "", so callers can compare columns with empty strings and call isEmpty
        // without null checks.
        return ((BillList) desk.getControl(list)).getRows().stream().map(r -> r.getString(field) == null ? "" : r.getString(field))
                .collect(Collectors.toList());
    }

    static String last(FormView view) {
        List<String> n = view.getNotifications();
        // Returns "" when nothing was shown, so equality asserts fail with a readable value
        // instead of an exception.
        return n.isEmpty() ? "" : n.get(n.size() - 1);
    }
}
