/*
 * Drives the project tab of the desk, where each list row is one scheme version and shows its bill
 * status. Tests click orgs and projects in the project tree, select rows, and run copy, submit,
 * unsubmit, audit and unaudit. They then check the list, the desk records and the bills
 * themselves. One test registers a desk extension for the liquidation table to make a single
 * paper's submit fail, and checks how far the rollback reaches.
 */
package kd.taxc.tcept.formplugin.statistics;

import static kd.taxc.tcept.formplugin.statistics.DeskSeed.BILLS;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.V1;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.V2;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.column;
import static kd.taxc.tcept.formplugin.statistics.SchemeMeasureDeskFormTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcept.business.draft.AbstractDeskMeasureService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskService;

/** The project tab of the desk. */
class SchemeMeasureDeskProjectTest {
    private DeskSeed seed;
    /**
     * Set by openProjectTab(), or directly by tests that need the scheme tab first; the tests read
     * it after acting.
     */
    private FormView desk;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        seed = DeskSeed.seed();
    }

    /**
     * Opens a new desk, switches to the project tab and returns its list, so every later click in
     * the test goes to that tab.
     */
    private BillList openProjectTab() {
        desk = DeskSeed.openDesk();
        desk.selectTab("tabap", "projectdesk");
        return desk.getControl("pro_billlistap");
    }

    @Test
    void projectTreeListsTheDesksOfTheClickedOrgOrProject() {
        desk = DeskSeed.openDesk();
        // a project approved while the desk is open is on the project tab only, not yet in the scheme tree
        long project3 = DeskSeed.save(DeskSeed.obj("bastax_taxproject", "number", "P03", "name", "Cove", "taxorg", seed.org2, "status", "C", "enable", "1"));
        DeskSeed.scheme("FA03", seed.org2, project3);
        desk.selectTab("tabap", "projectdesk");
        // With no node clicked, the tab lists project 1's two versions.
        assertEquals(Arrays.asList("FA01-0001", "FA01-0002"), column(desk, "pro_billlistap", "billno"));
        desk.clickTreeNode("pro_treeviewap", String.valueOf(project3));
        assertEquals(Arrays.asList("FA03-0001", "FA03-0002"), column(desk, "pro_billlistap", "billno"));
        desk.clickTreeNode("pro_treeviewap", String.valueOf(seed.org2));
        // Clicking org2 lists the versions of every scheme under it: FA02 first, then the FA03
        // scheme created above.
        assertEquals(Arrays.asList("FA02-0001", "FA02-0002", "FA03-0001", "FA03-0002"), column(desk, "pro_billlistap", "billno"));
        desk.clickTreeNode("pro_treeviewap", String.valueOf(seed.project1));
        assertEquals(Arrays.asList("FA01-0001", "FA01-0002"), column(desk, "pro_billlistap", "billno"));
    }

    @Test
    void copyMakesANewVersionWithEveryPaperCopiedInControlOrder() {
        // The source papers are audited ("C"), yet the copies below come back at "A" with
        // createstatus "ybz".
        seed.papers(V1, "C");
        BillList list = openProjectTab();
        list.selectRows(0);
        desk.clickToolbarItem("pro_copy");
        assertEquals("success: 操作成功。", last(desk));
        // The copy becomes the third version of scheme1: code FA01-0003, named V3.
        assertEquals(Arrays.asList("FA01-0001", "FA01-0002", "FA01-0003"), column(desk, "pro_billlistap", "billno"));
        assertEquals("V3", column(desk, "pro_billlistap", "versionname").get(2));
        List<DynamicObject> copies = QueryServiceHelper.query("tcept_desk_bill_record", "billmetanumber,billid,billstate,createstatus",
                new QFilter("version", "=", "FA01-0003").toArray(), "controlseq asc");
        assertEquals(BILLS, copies.stream().map(r -> r.getString("billmetanumber")).collect(Collectors.toList()));
        assertTrue(copies.stream().allMatch(r -> "A".equals(r.getString("billstate")) && "ybz".equals(r.getString("createstatus"))));
        List<Long> ids = copies.stream().map(r -> r.getLong("billid")).collect(Collectors.toList());
        // Bill ids grow as papers are created, so the income book having a lower id than the
        // liquidation table shows the copy ran in control order.
        assertTrue(ids.get(0) < ids.get(6), "copied in control order");
        for (int i = 0; i < BILLS.size(); i++) {
            assertEquals("FA01-0003", BusinessDataServiceHelper.loadSingle(ids.get(i), BILLS.get(i)).getString("version"));
        }
    }

    @Test
    void submitAuditAndTheirReversalsRunOverAllPapersOfTheSelectedDesks() {
        seed.papers(V1, "A");
        seed.papers(V2, "A");
        BillList list = openProjectTab();
        // Each operation pairs with the state it leaves (submit "B", unsubmit "A", audit "C",
        // unaudit "A"). Every step starts from the state the step before it left, so the two
        // arrays must stay aligned and in this order.
        String[] ops = {"pro_submit", "pro_unsubmit", "pro_submit", "pro_audit", "pro_unaudit"};
        String[] states = {"B", "A", "B", "C", "A"};
        for (int i = 0; i < ops.length; i++) {
            list.selectRows(0, 1);
            desk.clickToolbarItem(ops[i]);
            assertEquals("success: 操作成功。", last(desk), ops[i]);
            assertEquals(Arrays.asList(states[i], states[i]), column(desk, "pro_billlistap", "billstatus"));
            for (String version : Arrays.asList(V1, V2)) {
                for (String bill : BILLS) {
                    // Both the desk record and the stored bill must reach the new state, for every
                    // type in both versions.
                    assertEquals(states[i], DeskSeed.record(bill, version).getString("billstate"));
                    assertEquals(states[i], BusinessDataServiceHelper.loadSingle(DeskSeed.record(bill, version).getLong("billid"), bill).getString("billstatus"));
                }
            }
        }
    }

    @Test
    void aFailedPaperRollsBackItsOwnProjectOnly() {
        seed.papers(V1, "A");
        seed.papers(V2, "A");
        // The V2 liquidation bill is the only paper whose submit the extension below refuses.
        long failing = DeskSeed.record("tcept_liquida_calc", V2).getLong("billid");
        PluginProxy.register(DeskService.TCEPT_DESK_SERVICE_EXTPLUGIN, new AbstractDeskMeasureService() {
            public String getBillNumber() {
                return "tcept_liquida_calc";
            }

            public Map<String, Object> submit(Long billpk) {
                // billpk is a Long compared with a long, so it is unboxed and the ids are compared
                // by value.
                return billpk == failing ? IDeskMeasureService.createReturnResultObject(false, "-1", "refused", null) : AbstractDeskMeasureService.super.submit(billpk);
            }

            public Map<String, Object> copy(Long billpk, Long org, Long project, Long scheme, String version, String billnumber) {
                return null;
            }
        });
        openProjectTab().selectRows(0, 1);
        desk.clickToolbarItem("pro_submit");
        // The error shown is the message from the failing result.
        assertEquals("error: refused", last(desk));
        // V1 finishes submitted while every V2 record stays at "A", and V2's income book bill
        // itself is back at "A".
        assertEquals(Collections.nCopies(7, "B"), BILLS.stream().map(b -> DeskSeed.record(b, V1).getString("billstate")).collect(Collectors.toList()));
        assertEquals(Collections.nCopies(7, "A"), BILLS.stream().map(b -> DeskSeed.record(b, V2).getString("billstate")).collect(Collectors.toList()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(DeskSeed.record("tcept_income_book", V2).getLong("billid"), "tcept_income_book").getString("billstatus"));
        assertEquals(Arrays.asList("B", "A"), column(desk, "pro_billlistap", "billstatus"));
    }

    @Test
    void projectBillNumberOpensTheSchemeReadOnly() {
        openProjectTab();
        // Row 1 is FA01-0002, a version of scheme1, so its link opens scheme1 read-only.
        desk.clickHyperlink("pro_billlistap", "billno", 1);
        FormView scheme = desk.getChildViews().get(0);
        assertEquals("tcept_scheme", scheme.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, scheme.getFormShowParameter().getStatus());
        assertEquals(seed.scheme1, ((BillShowParameter) scheme.getFormShowParameter()).getPkId());
        assertEquals("FA01", scheme.getModel().getValue("number"));
    }
}
