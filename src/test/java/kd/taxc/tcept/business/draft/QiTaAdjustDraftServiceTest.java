/*
 * Checks QiTaAdjustDraftService in two ways: calcData builds the additional-deduction table from
 * adjustment rows, and the recalc/doRecalc pair rebuilds a saved draft only while it is still in
 * status "A". The first test reads each result row as a map and compares nine fields as one
 * space-joined string. The second test saves a draft through createOrUpdate, finds it again by
 * org, project, scheme and version, and recalculates it. It then submits the draft and expects
 * doRecalc to refuse it.
 */
package kd.taxc.tcept.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.formplugin.draft.QiTaAdjustDraftSeed;

class QiTaAdjustDraftServiceTest {

    /**
     * Column order for figures(); the expected strings in the assertions list values in this same
     * order, so reordering this array breaks every table assertion.
     */
    private static final String[] FIELDS = {"tdcb", "fdcdevcb", "sgtzsxamount", "tzhfdcdevfybase", "cwfy", "qtfdcdevfy",
            "fdcdevfy", "tzhqtkcbase", "qtkcxm"};

    private final QiTaAdjustDraftService service = new QiTaAdjustDraftService();

    /**
     * Each value is cast to BigDecimal, so a missing or non-decimal field fails with a
     * NullPointerException or ClassCastException. stripTrailingZeros and toPlainString make 4.20
     * print as "4.2" and 1E+2 print as "100", so the expected strings are independent of scale.
     */
    private static String figures(Map<String, Object> row) {
        return Arrays.stream(FIELDS).map(f -> ((java.math.BigDecimal) row.get(f)).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(" "));
    }

    /**
     * Returns the first row matching both the clear period and the tax state; if no row matches,
     * IllegalStateException fails the test instead of letting a null reach figures().
     */
    private static Map<String, Object> row(List<Map<String, Object>> rows, String period, String state) {
        return rows.stream().filter(r -> period.equals(r.get("jjkcclearperiod")) && state.equals(r.get("jjkctaxstate")))
                .findFirst().orElseThrow(IllegalStateException::new);
    }

    @Test
    void qt4ComputesTheAdditionalDeductionTable() {
        // Under seed "0" the assertions below expect three tax states: normal_house, un_house and
        // un_calc_state.
        QiTaAdjustDraftSeed s = QiTaAdjustDraftSeed.seed("0");
        DynamicObjectCollection adjustments = BusinessDataServiceHelper.newDynamicObject("tcept_qita_draft_bill")
                .getDynamicObjectCollection("entryentity3");
        // Both adjustments are in period 01, normal_house: 10 counts only toward the development
        // base and 20 only toward the other-deduction base, so the two bases differ by 10.
        QiTaAdjustDraftSeed.fill(adjustments.addNew(), "clearperiod", "01", "taxstate", "normal_house", "isdevbase", "1",
                "isqitajjkcbase", "0", "adjustamount", 10);
        QiTaAdjustDraftSeed.fill(adjustments.addNew(), "clearperiod", "01", "taxstate", "normal_house", "isdevbase", "0",
                "isqitajjkcbase", "1", "adjustamount", 20);

        // financial expense at the actual amount (deductbycost "1"); classification "0" has three tax states
        List<Map<String, Object>> rows = service.calcData(s.org, s.project, s.scheme, s.version, "0", "1", adjustments);

        // Nine rows are three tax states times the periods "01", "02" and "count".
        assertEquals(9, rows.size());
        assertEquals(Arrays.asList("normal_house", "un_house", "un_calc_state"),
                rows.stream().map(r -> r.get("jjkctaxstate")).distinct().collect(Collectors.toList()));
        // The expected figures show 100+180+30=310 less the base adjustment 10 giving 300, and 310
        // less 20 giving 290. They also show 15 as 5% of 300, 27 as 12+15, and 58 as 20% of 290.
        assertEquals("100 180 30 300 12 15 27 290 58", figures(row(rows, "01", "normal_house")));
        // With no adjustments here, both bases are 30+54=84, and the same rates give 84*5%=4.2 and
        // 84*20%=16.8.
        assertEquals("30 54 0 84 0 4.2 4.2 84 16.8", figures(row(rows, "01", "un_house")));
        assertEquals("40 0 0 40 0 2 2 40 8", figures(row(rows, "02", "normal_house")));
        // The "count" row is the sum of periods 01 and 02 for the same tax state, for example
        // 300+40=340, 15+2=17 and 58+8=66.
        assertEquals("140 180 30 340 12 17 29 330 66", figures(row(rows, "count", "normal_house")));
    }

    @Test
    void deskRefetchRebuildsEntriesAndHeaderTotalsOnlyForStatusA() {
        // Seed "1" supplies method1, the value placed in entity1_ftff below.
        QiTaAdjustDraftSeed s = QiTaAdjustDraftSeed.seed("1");
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("tcept_qita_draft_bill");
        DynamicObjectCollection entity1 = form.getDynamicObjectCollection("entryentity1");
        QiTaAdjustDraftSeed.fill(entity1.addNew(), "entity1_ftff", s.method1, "entity1_djdjsum", 100);
        // The draft is created with only entryentity1 filled; the other three collections are
        // empty, so recalc has to produce entryentity4 on its own.
        assertTrue(service.createOrUpdate("QT-01", s.org, s.project, s.scheme, s.version, "1", "0", 2, "djdj", "1", "0",
                entity1, form.getDynamicObjectCollection("entryentity2"), form.getDynamicObjectCollection("entryentity3"),
                form.getDynamicObjectCollection("entryentity4")).isSuccess());
        // The primary key comes from a lookup by org, project, scheme and version, so only one
        // draft may exist for that combination.
        long pk = QiTaAdjustDraftService.queryDraftByUniq(s.org, s.project, s.scheme, s.version).getLong("id");

        // recalc reports its outcome in a map under "success"; the bill is reloaded afterwards
        // because recalc writes to storage, not to a form held in memory.
        Map<String, Object> result = service.recalc(pk, s.org, s.project, s.scheme, s.version);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "tcept_qita_draft_bill");
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        assertEquals("66.67", bill.getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("entity1_amount_p_2").toPlainString());
        // Twelve entryentity4 rows appear after recalc even though the draft was saved with that
        // collection empty.
        assertEquals(12, bill.getDynamicObjectCollection("entryentity4").size());
        assertEquals("220 90.8 100", bill.getBigDecimal("tdcbsum").stripTrailingZeros().toPlainString() + " "
                + bill.getBigDecimal("qtkcxmsum").stripTrailingZeros().toPlainString() + " "
                + bill.getBigDecimal("djdjxxsum").stripTrailingZeros().toPlainString());

        // Submitting moves the bill out of status "A". doRecalc only accepts bills still in that
        // state, so the call below must fail.
        assertTrue(OperationServiceHelper.executeOperate("submit", "tcept_qita_draft_bill", new DynamicObject[]{bill},
                OperateOption.create()).isSuccess());
        OperationResult refused = service.doRecalc(pk);
        assertFalse(refused.isSuccess());
        // The message is checked with contains because doRecalc may add text around the refusal
        // sentence.
        assertTrue(String.valueOf(refused.getMessage()).contains("只能选“暂存”的单据。") , refused.getMessage());
    }
}
