/*
 * Checks the save checks and header locking of the income adjustment draft, using the seed data
 * and helpers of the form test. Each test reseeds the store and creates a top-level cost item,
 * which newDraftWithDeemedSale puts on its deemed-sale row. Save is exercised both from a view and
 * in a batch through OperationServiceHelper; error messages are compared word for word, so any
 * wording change in the form must be mirrored here.
 */
package kd.taxc.tcept.formplugin.draft;

import static kd.taxc.tcept.formplugin.draft.IncomeAdjustDraftFormTest.FORM;
import static kd.taxc.tcept.formplugin.draft.IncomeAdjustDraftFormTest.costItem;
import static kd.taxc.tcept.formplugin.draft.IncomeAdjustDraftFormTest.id;
import static kd.taxc.tcept.formplugin.draft.IncomeAdjustDraftFormTest.newDraftWithDeemedSale;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Rules and error paths the income adjustment draft rests on. */
class IncomeAdjustDraftRulesTest {
    /**
     * Expected text when a draft with an existing key is saved; it names the version V1 and the
     * project P1 from seed().
     */
    private static final String DUPLICATE = "保存失败：“V1”在“P1”中已存在数据，请检查。";
    /**
     * Expected text when a deemed-sale row has a total but lacks the tax-exclusive amount or the
     * cost item.
     */
    private static final String DEEMED_SALE = "“视同销售成本总额”不为空时，需录入“视同销售成本不含税金额”、“视同销售成本项目类型”的值后保存。";
    private long item;

    @BeforeEach
    void setUp() {
        IncomeAdjustDraftFormTest.seed();
        // Top-level cost item used for every deemed-sale row, so those rows are complete unless a
        // test changes them.
        item = costItem("01", 1, 0L, "01");
    }

    /**
     * Opens a stored draft by primary key, so the form state comes from loading, not from edit
     * events.
     */
    private static FormView reopen(long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(FORM);
        p.setPkId(pk);
        return FormView.open(p);
    }

    @Test
    void saveRefusesASecondDraftOfTheKeyAndIncompleteDeemedSaleRows() {
        // The first draft on orgA, p1, s1 and V1 saves. An identical second draft is refused and
        // gets an "error:" notification.
        assertTrue(newDraftWithDeemedSale(item).invokeOperation("save").isSuccess());
        FormView second = newDraftWithDeemedSale(item);
        OperationResult result = second.invokeOperation("save");
        assertFalse(result.isSuccess());
        assertEquals(DUPLICATE, result.getMessage());
        assertEquals(Arrays.asList("error: " + DUPLICATE), second.getNotifications());

        FormView noNetCost = newDraftWithDeemedSale(item);
        // Moving to orgB gives a new key, so only the deemed-sale rule can fail. The new row goes
        // from total 50 without an amount, to an amount of 45 without an item, to a total of 0,
        // and only the zero total lets the save pass.
        noNetCost.setValue("org", IncomeAdjustDraftFormTest.orgB);
        noNetCost.invokeOperation("newentry1");
        noNetCost.setValue("stxscosttotal", new BigDecimal("50"), 0);
        noNetCost.setValue("costitemtype", item, 0);
        assertEquals(DEEMED_SALE, noNetCost.invokeOperation("save").getMessage());
        noNetCost.setValue("stxscostnotax", new BigDecimal("45"), 0);
        noNetCost.setValue("costitemtype", null, 0);
        assertEquals(DEEMED_SALE, noNetCost.invokeOperation("save").getMessage());
        noNetCost.setValue("stxscosttotal", BigDecimal.ZERO, 0);
        assertTrue(noNetCost.invokeOperation("save").isSuccess());
    }

    @Test
    void everyDraftOfOneSaveIsChecked() {
        assertTrue(newDraftWithDeemedSale(item).invokeOperation("save").isSuccess());
        DynamicObject duplicate = newDraftWithDeemedSale(item).getModel().getDataEntity();
        FormView other = newDraftWithDeemedSale(item);
        other.setValue("org", IncomeAdjustDraftFormTest.orgB);
        other.invokeOperation("newentry1");
        other.setValue("stxscosttotal", new BigDecimal("50"), 0);
        // Both drafts go through one save call. The result joins each draft's message with "\n" in
        // input order, which shows that a failure on the first draft does not stop the check of
        // the second.
        OperationResult result = OperationServiceHelper.executeOperate("save", FORM,
                new DynamicObject[]{duplicate, other.getModel().getDataEntity()}, OperateOption.create());
        assertEquals(DUPLICATE + "\n" + DEEMED_SALE, result.getMessage());
    }

    @Test
    void reopenedDraftLocksWhethertaxAsEditingDoes() {
        FormView view = FormView.open(FORM);
        // Rows 0 to 2 get types 01, 04 and 01; clearing row 2's type afterwards unlocks its
        // whethertax again.
        for (String type : new String[]{"01", "04", "01"}) {
            view.invokeOperation("newentry");
            view.setValue("taxtype", type, view.getModel().getEntryRowCount("entryentity") - 1);
        }
        view.setValue("taxtype", null, 2);
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(view.isEnable("whethertax", 0),
                view.isEnable("whethertax", 1), view.isEnable("whethertax", 2)));
        assertTrue(view.invokeOperation("save").isSuccess());

        // The reopened draft shows the same locks, so loading applies the same tax-type rule as
        // editing.
        FormView reopened = reopen(view.getModel().getDataEntity().getLong("id"));
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(reopened.isEnable("whethertax", 0),
                reopened.isEnable("whethertax", 1), reopened.isEnable("whethertax", 2)));
    }

    @Test
    void deskParamsFillAndLockTheHeaderAndNonTaxpayerOrgsGetNoDefaults() {
        // Opens the way the desk does: org, project, scheme and version arrive as custom
        // parameters, with fromDesk set.
        BillShowParameter p = new BillShowParameter();
        p.setFormId(FORM);
        p.setCustomParam("org", String.valueOf(IncomeAdjustDraftFormTest.orgB));
        p.setCustomParam("project", String.valueOf(IncomeAdjustDraftFormTest.p2));
        p.setCustomParam("scheme", String.valueOf(IncomeAdjustDraftFormTest.s2));
        p.setCustomParam("version", "FA02-0001");
        p.setCustomParam("fromDesk", Boolean.TRUE);
        FormView desk = FormView.open(p);
        // The header comes from the parameters (s2, clear period 3), not from the request org, and
        // all four header fields are locked.
        assertEquals(IncomeAdjustDraftFormTest.s2, id(desk.getModel(), "scheme"));
        assertEquals(3, desk.getModel().getValue("clearperiod"));
        for (String key : new String[]{"org", "houseproject", "scheme", "version"}) {
            assertFalse(desk.isEnable(key));
        }

        // Non-taxpayer request org: no header defaults. The project and scheme pickers return null
        // and each adds a tip, in the order the pickers were opened.
        RequestContext.get().setOrgId(IncomeAdjustDraftFormTest.orgN);
        FormView plain = FormView.open(FORM);
        assertNull(plain.getModel().getValue("org"));
        assertNull(plain.getModel().getValue("scheme"));
        assertNull(plain.openF7("houseproject"));
        assertNull(plain.openF7("scheme"));
        assertEquals(Arrays.asList("tip: 请先选择税务组织。", "tip: 请先选择“税务组织”和“房地产项目”。"), plain.getNotifications());
    }
}
