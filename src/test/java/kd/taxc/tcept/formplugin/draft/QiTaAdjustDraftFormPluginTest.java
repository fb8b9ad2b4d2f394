/*
 * Drives the other-adjustments draft wizard through a FormView the way a user would. Tests set
 * values, pick split methods in F7 fields and click toolbar items. They check the current step
 * kept in the page cache (djdj, sjjjkc, jjkc), field visibility, entry rows, notifications and the
 * saved tcept_qita_draft_bill. Each test first reseeds through QiTaAdjustDraftSeed, and open()
 * keeps that seed in s for the ids. amounts() joins several decimals into one string so a row can
 * be checked in a single assert, and last() reads the newest notification.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class QiTaAdjustDraftFormPluginTest {

    /**
     * Set by open() or directly from the seed; tests read ids from it only after that.
     */
    private QiTaAdjustDraftSeed s;

    private FormView open(String swqsytfl) {
        s = QiTaAdjustDraftSeed.seed(swqsytfl);
        return FormView.open("tcept_qita_adjust_draft");
    }

    private static FormView openParams(Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcept_qita_adjust_draft");
        // Arguments alternate name and value: even indexes are cast to String as names, and the
        // next element is that name's value.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(p);
    }

    private static String step(FormView v) {
        return v.getPageCache().get("pageCacheCurrentStep");
    }

    private static DynamicObjectCollection rows(FormView v, String entry) {
        return v.getModel().getEntryEntity(entry);
    }

    private static String amounts(DynamicObject row, String... fields) {
        // Trailing zeros are stripped before printing, e.g. 0.50 -> "0.5" and 100.00 -> "100".
        return Arrays.stream(fields).map(f -> row.getBigDecimal(f).stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }

    private static String last(FormView v) {
        List<String> n = v.getNotifications();
        // Null when the form has shown no notification.
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    /** A new draft (classification "1") whose step-1 total is spread by split method 1; the form stays on step 1. */
    private FormView stepOneByMethod(String djdjsum) {
        FormView v = open("1");
        v.setValue("entity1_djdjsum", new BigDecimal(djdjsum), 0);
        v.selectF7("entity1_ftff", s.method1, 0);
        return v;
    }

    /** A manual adjustment of 20 on period 01, ordinary housing: in the development-fee base, not in the additional-deduction base. */
    private static void adjust(FormView v) {
        adjust(v, 0, "1", "01", "normal_house", "0", "1", "20");
    }

    /** The user fills a manual adjustment row: item, period, tax state, the two base flags and the amount. */
    private static void adjust(FormView v, int row, String... values) {
        // Values map onto these fields in order; passing fewer values leaves the later fields
        // untouched.
        String[] fields = {"items", "clearperiod", "taxstate", "isdevbase", "isqitajjkcbase", "adjustamount"};
        for (int i = 0; i < values.length; i++) {
            v.setValue(fields[i], values[i], row);
        }
    }

    @Test
    void qt1NewDraftFromDeskFollowsMethodsAndHeaderChangesResetIt() {
        // Seeded with classification "0" and opened as from the desk, with the key passed as
        // parameters.
        s = QiTaAdjustDraftSeed.seed("0");
        FormView v = openParams("fromDesk", true, "org", String.valueOf(s.org), "project", String.valueOf(s.project),
                "scheme", String.valueOf(s.scheme), "version", s.version);
        DynamicObject head = v.getModel().getDataEntity();
        assertEquals(s.project, head.getLong("project.id"));
        assertEquals(s.version, head.getString("version"));
        assertEquals("0", head.getString("deductbycost"));
        assertEquals("djdj", step(v));
        assertTrue(v.isVisible("step1content"));
        assertFalse(v.isVisible("forward"));
        assertTrue(v.isVisible("next"));
        // One step-2 row per period, since the scheme has two periods.
        assertEquals(Arrays.asList("01", "02"), rows(v, "entryentity2").stream().map(r -> r.getString("period")).collect(Collectors.toList()));
        assertFalse(v.isVisible("entity2_fptzz_amount"));
        assertFalse(v.isVisible("entity1_amount_p_3"));

        // djdj method 3 skips step 1 and goes to sjjjkc; then jjkcadjust 0 skips that step too,
        // landing on jjkc, where save replaces next.
        v.setValue("djdjmethod", "3");
        assertEquals("sjjjkc", step(v));
        assertFalse(v.isVisible("flexpanelapstep1"));
        v.setValue("jjkcadjust", "0");
        assertEquals("jjkc", step(v));
        assertTrue(v.isVisible("save"));
        assertFalse(v.isVisible("next"));

        v.setValue("djdjmethod", "1");
        v.setValue("jjkcadjust", "1");
        v.setValue("entity1_djdjsum", new BigDecimal("50"), 0);
        // Changing deductbycost brings the wizard back to djdj and leaves step 1 with one row
        // whose total is zero.
        v.setValue("deductbycost", "1");
        assertEquals("djdj", step(v));
        assertEquals(1, rows(v, "entryentity1").size());
        assertEquals(0, BigDecimal.ZERO.compareTo(rows(v, "entryentity1").get(0).getBigDecimal("entity1_djdjsum")));

        // Opened with no parameters, the form still fills the whole key from the only seeded org,
        // project, scheme and version.
        DynamicObject plain = FormView.open("tcept_qita_adjust_draft").getModel().getDataEntity();
        assertEquals(s.org + "/" + s.project + "/" + s.scheme + "/" + s.version, plain.getLong("org.id") + "/"
                + plain.getLong("project.id") + "/" + plain.getLong("scheme.id") + "/" + plain.getString("version"));
    }

    @Test
    void qt2StepOneSpreadsOverPeriodsAndStepTwoSplitsOverTaxStates() {
        // 100 at 0.3333 gives 33.33; period 2 takes 100 - 33.33 = 66.67 instead of 66.66.
        FormView v = stepOneByMethod("100");
        DynamicObject row = rows(v, "entryentity1").get(0);
        // method rates 0.3333 / 0.6666: the last period takes the remainder
        assertEquals("0.3333 0.6666 33.33 66.67", amounts(row, "entity1_rate_p_1", "entity1_rate_p_2",
                "entity1_amount_p_1", "entity1_amount_p_2"));

        // Period 2 at method 1's 0.25 / 0.25 / 0.5 / 0 over 66.67: 16.6675 -> 16.67 twice and
        // 33.335 -> 33.34.
        v.selectF7("entity2_ftff", s.method1, 1);
        DynamicObject p2 = rows(v, "entryentity2").get(1);
        assertEquals("16.67 16.67 33.34 0", amounts(p2, "entity2_ptzz_amount", "entity2_fptzz_amount",
                "entity2_qtlx_amount", "entity2_fqsyt_amount"));
        // new bases for the tax states: 1 : 1 : 2 -> 3 : 1 : 2 over period 2's 66.67
        v.setValue("entity2_ptzz_base", new BigDecimal("3"), 1);
        // 66.67 x 0.5 = 33.335 -> 33.34, x 0.1667 = 11.11, x 0.3333 = 22.22.
        assertEquals("0.5 33.34 0.1667 11.11 0.3333 22.22", amounts(p2, "entity2_ptzz_rate", "entity2_ptzz_amount",
                "entity2_fptzz_rate", "entity2_fptzz_amount", "entity2_qtlx_rate", "entity2_qtlx_amount"));

        // by bases 1 : 4 over 100.03 -> 20.01 / 80.02, both at 2 places, and period 2's split follows
        v.setValue("entity1_djdjsum", new BigDecimal("100.03"), 0);
        v.setValue("entity1_base_p_1", BigDecimal.ONE, 0);
        v.setValue("entity1_base_p_2", new BigDecimal("4"), 0);
        assertEquals("0.2 0.8 20.01 80.02", amounts(row, "entity1_rate_p_1", "entity1_rate_p_2",
                "entity1_amount_p_1", "entity1_amount_p_2"));
        // Period 2's 80.02 at the rates 0.5 / 0.1667 / 0.3333 set above gives 40.01, 13.34 and
        // 26.67.
        assertEquals("40.01 13.34 26.67", amounts(p2, "entity2_ptzz_amount", "entity2_fptzz_amount", "entity2_qtlx_amount"));
        // Detail 20.01 + 80.02 equals the total 100.03, so next is allowed.
        v.clickToolbarItem("next");
        assertEquals("sjjjkc", step(v));
    }

    @Test
    void qt3NextIsRefusedWhenTheDetailDiffersFromTheTotal() {
        FormView v = stepOneByMethod("100");
        // Detail becomes 30 + 66.67 = 96.67 against the total of 100, so next is refused and the
        // step stays djdj.
        v.setValue("entity1_amount_p_1", new BigDecimal("30"), 0);
        v.clickToolbarItem("next");
        assertEquals("djdj", step(v));
        assertEquals("error: 地价抵减销项调整中明细数和合计数不相等，请修改。", last(v));
    }

    @Test
    void qt5SaveWritesTheBillLocksTheHeaderAndASecondDraftOfTheKeyIsRefused() {
        FormView v = stepOneByMethod("100");
        v.clickToolbarItem("next");
        adjust(v);
        v.clickToolbarItem("next");
        assertEquals("jjkc", step(v));
        v.clickToolbarItem("save");
        assertEquals("success: 保存成功。", last(v));
        assertFalse(v.isEnable("scheme"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("tcept_qita_draft_bill", "id", null).get("id"), "tcept_qita_draft_bill");
        assertEquals(v.getModel().getValue("number"), bill.getString("billno"));
        // Status A, focus on the last step, all three steps in the menu, and the seed's
        // classification.
        assertEquals("A|jjkc|djdj,sjjjkc,jjkc|1", bill.getString("billstatus") + "|" + bill.getString("focusstep") + "|"
                + bill.getString("menulist") + "|" + bill.getString("swqsytfl"));
        // 220 is land cost tax-included over both periods (100 + 50 + 30 + 40); development cost
        // tax-excluded is 180 + 54 = 234. Then 47.4 is 10% of 220 + 234 + 20, the manual 20
        // included, and 90.8 is 20% of 220 + 234 without it.
        assertEquals("100 220 47.4 90.8", amounts(bill, "djdjxxsum", "tdcbsum", "fdcdevfysum", "qtkcxmsum"));
        assertEquals("33.33 66.67", amounts(bill.getDynamicObjectCollection("entryentity1").get(0), "entity1_amount_p_1", "entity1_amount_p_2"));

        // A blank form gets the same key as the saved bill; methods 3 and 0 take it straight to
        // jjkc, and its save is refused.
        FormView second = FormView.open("tcept_qita_adjust_draft");
        second.setValue("djdjmethod", "3");
        second.setValue("jjkcadjust", "0");
        second.clickToolbarItem("save");
        assertEquals("error: 已经存在相同组织、房地产项目、方案及方案版本号的数据，请检查。", last(second));
        assertEquals(1, QueryServiceHelper.query("tcept_qita_draft_bill", "id", null).size());
    }

    @Test
    void qt6ResetAndRefetch() {
        FormView v = stepOneByMethod("100");
        v.clickToolbarItem("next");
        adjust(v);
        v.clickToolbarItem("next");
        v.clickToolbarItem("save");
        long pk = QueryServiceHelper.queryOne("tcept_qita_draft_bill", "id", null).getLong("id");

        // Reopening by primary key restores the saved focus step and amounts.
        FormView saved = openParams("mainbillpk", pk);
        assertEquals("jjkc", step(saved));
        assertEquals("66.67", amounts(rows(saved, "entryentity1").get(0), "entity1_amount_p_2"));
        saved.clickToolbarItem("recalc");
        assertEquals("success: 重新取数成功。", last(saved));
        saved.clickToolbarItem("reset");
        assertEquals("success: 重置底稿成功。", last(saved));
        assertEquals("djdj", step(saved));
        // After reset the wizard is back on djdj and the step-1 total is zero.
        assertEquals("0", amounts(rows(saved, "entryentity1").get(0), "entity1_djdjsum"));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "tcept_qita_draft_bill");
        // After submit, recalc is hidden, and invoking it anyway returns null with an error.
        assertTrue(OperationServiceHelper.executeOperate("submit", "tcept_qita_draft_bill", new DynamicObject[]{bill},
                OperateOption.create()).isSuccess());
        FormView submitted = openParams("mainbillpk", pk);
        assertFalse(submitted.isVisible("recalc"));
        assertNull(submitted.invokeOperation("recalc"));
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", last(submitted));
    }

    @Test
    void manualAdjustmentsMustBeCompleteAndUnique() {
        FormView v = stepOneByMethod("100");
        v.clickToolbarItem("next");
        // A row with only its item filled is incomplete, so next is refused with an error naming
        // row 1.
        v.setValue("items", "1", 0);
        v.clickToolbarItem("next");
        assertEquals("sjjjkc", step(v));
        assertTrue(last(v).startsWith("error: 第1行"), last(v));
        adjust(v, 0, "1", "01", "normal_house", "0", "0", "10");
        v.clickToolbarItem("newentry3");
        // Same item, period and tax state as row 0; the differing flags and amount do not stop it
        // counting as a duplicate.
        adjust(v, 1, "1", "01", "normal_house", "1", "1", "5");
        v.clickToolbarItem("next");
        assertEquals("error: “手工调整事项”中存在“调整事项”、“清算分期”和“税务业态”均相同的多条数据，请删除重复数据后再保存。", last(v));
        ((EntryGrid) v.getControl("entryentity3")).selectRows(1);
        v.clickToolbarItem("deleteentry3");
        assertEquals(1, rows(v, "entryentity3").size());
        v.clickToolbarItem("next");
        assertEquals("jjkc", step(v));
    }

    @Test
    void pickersAreFilteredByEveryCondition() {
        FormView v = open("1");
        // P02 is not audited (status A), so the project picker must leave it out.
        QiTaAdjustDraftSeed.save(QiTaAdjustDraftSeed.obj("bastax_taxproject", "number", "P02", "name", "Draft",
                "taxorg", s.org, "status", "A", "enable", "1", "group", v.getModel().getDataEntity().getLong("project.group.id")));
        long org2 = QiTaAdjustDraftSeed.save(QiTaAdjustDraftSeed.obj("bos_org", "number", "ORG02", "istaxpayer", true));
        // FA02 belongs to another org, so the scheme picker must leave it out, although its
        // project matches.
        QiTaAdjustDraftSeed.save(QiTaAdjustDraftSeed.obj("tcept_scheme", "number", "FA02", "org", org2, "project", s.project));
        assertEquals(Arrays.asList(s.project), ids(v.openF7("project")));
        assertEquals(Arrays.asList(s.scheme), ids(v.openF7("scheme")));
    }

    private static List<Long> ids(ListShowParameter picker) {
        return picker.getListRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void aSplitMethodWithoutEveryPeriodOnlyRaisesATip() {
        FormView v = stepOneByMethod("100");
        // Method 2 has a rate only for period 01; selecting it shows a tip but still splits 33.33
        // by its rates, all to ordinary housing.
        v.selectF7("entity2_ftff", s.method2, 0);
        assertEquals("tip: 该“成本分摊方法”未维护所有分期的分摊比例，请更换“成本分摊方法”。", last(v));
        assertEquals("33.33 0", amounts(rows(v, "entryentity2").get(0), "entity2_ptzz_amount", "entity2_fptzz_amount"));
    }

    @Test
    void resetWithoutStepsFallsBackToTheLastStep() {
        FormView v = open("1");
        // With the method cleared there is no step to go back to, so reset lands on the last step.
        v.setValue("djdjmethod", "");
        v.clickToolbarItem("reset");
        assertEquals("jjkc", step(v));
        assertEquals("success: 重置底稿成功。", last(v));
    }

    @Test
    void blankAdditionalDeductionGridHasOnlyTheProjectsTaxStates() {
        FormView v = open("0");
        // Classification "0" yields the three tax states below, in this order, across nine rows.
        List<String> states = rows(v, "entryentity4").stream().map(r -> r.getString("jjkctaxstate")).distinct().collect(Collectors.toList());
        assertEquals(Arrays.asList("normal_house", "un_house", "un_calc_state"), states);
        assertEquals(9, rows(v, "entryentity4").size());
    }
}
