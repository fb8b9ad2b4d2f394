/*
 * Tests the batch edit popup of the income book. It sets one chosen field on the selected rows, or
 * on every row when none is selected. Books come from IncomeBookEditPluginTest.savedBook(), and
 * batchEdit() selects rows, runs the operation and returns the popup as the book's first child
 * view. Setting tax state this way drives whethertax just as a single edit does, and the change is
 * logged as adjustment records on save.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IncomeBookBatchEditPluginTest {
    private IncomeBookTestData d;

    @BeforeEach
    void setUp() {
        d = IncomeBookTestData.seed();
    }

    /**
     * Passing no rows clears the selection, which the popup treats as "all rows".
     */
    private static FormView batchEdit(FormView book, int... rows) {
        ((EntryGrid) book.getControl("entryentity")).selectRows(rows);
        book.invokeOperation("batchedit");
        return book.getChildViews().get(0);
    }

    /**
     * The field must be picked in editfields before its value is set; OK must close the popup,
     * otherwise the assertion fails.
     */
    private static void apply(FormView book, String field, String value, int... rows) {
        FormView popup = batchEdit(book, rows);
        popup.setValue("editfields", field);
        popup.setValue(field, value);
        popup.clickButton("btnok");
        assertTrue(popup.isClosed());
    }

    private static List<String> column(FormView book, String field) {
        return book.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void batchEditSetsTheChosenFieldOnSelectedOrAllRows() {
        FormView book = IncomeBookEditPluginTest.savedBook();
        // Only rows 1 and 2 change from "01" to "02".
        apply(book, "clearperiod", "02", 1, 2);
        assertEquals(Arrays.asList("01", "02", "02", "01"), column(book, "clearperiod"));

        // With no rows selected, every row gets un_calc_state and whethertax is forced to "no".
        apply(book, "taxstate", "un_calc_state");
        assertEquals(Arrays.asList("un_calc_state", "un_calc_state", "un_calc_state", "un_calc_state"), column(book, "taxstate"));
        assertEquals(Arrays.asList("no", "no", "no", "no"), column(book, "whethertax"));
        apply(book, "whethertax", "yes", 0, 3);
        assertEquals(Arrays.asList("yes", "no", "no", "yes"), column(book, "whethertax"));

        // Three adjustment records: 101, 102 and 104 changed tax state, while 103 already had
        // un_calc_state.
        assertTrue(book.invokeOperation("save").isSuccess());
        assertEquals(3, IncomeBookEditPluginTest.records().size());
    }

    @Test
    void popupRefusesOkWithoutAFieldAndClosingItAppliesNothing() {
        FormView book = IncomeBookEditPluginTest.savedBook();
        // Row 1 is edited and then set back to "01", so a stray apply from the popup below would
        // show up as a changed value.
        apply(book, "clearperiod", "02", 1);
        book.setValue("clearperiod", "01", 1);

        FormView popup = batchEdit(book);
        // OK with no field picked raises an error notification and keeps the popup open; closing
        // it leaves every row unchanged.
        popup.clickButton("btnok");
        assertTrue(popup.getNotifications().contains("error: 批量编辑的字段不能为空。"));
        assertFalse(popup.isClosed());
        popup.close();
        assertEquals(Arrays.asList("01", "01", "01", "01"), column(book, "clearperiod"));

        // Without a project, batchedit returns null and asks for project and scheme first.
        book.setValue("project", null);
        assertNull(book.invokeOperation("batchedit"));
        assertTrue(book.getNotifications().contains("error: 请先选择“房地产项目”和“方案”。"));
    }

    @Test
    void schemeWithoutResharingHidesWhethertaxAndOffersOnlyClearPeriodAndTaxState() {
        // Resharing "not" on the stored scheme hides whethertax on the book and leaves only
        // clearperiod and taxstate as batch-editable fields.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(d.schemeId, "tcept_scheme");
        scheme.set("reshareofunclear", "not");
        IncomeBookTestData.save(scheme);
        FormView book = IncomeBookTestData.openBook();
        assertFalse(book.isVisible("whethertax"));
        assertEquals(Arrays.asList("clearperiod", "taxstate"), IncomeBookEditPluginTest.items(batchEdit(book), "editfields"));
    }
}
