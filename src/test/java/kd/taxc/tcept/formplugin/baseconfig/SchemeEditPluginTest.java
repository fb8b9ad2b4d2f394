/*
 * Drives the scheme edit form and its list through a simulated FormView and checks what the
 * plug-in does. It covers the default org, the tax-state ratio rows that follow the chosen
 * project, the panel toggled by the unclear-share choice, version row numbering, refusal to delete
 * a referenced version, F7 picker limits, list ordering and selection after a delete, and the
 * clear-period check. setUp rebuilds the store for every test with one org seeded with true, one
 * project in it, and the request context pointing at that org, so no test sees another's rows.
 */
package kd.taxc.tcept.formplugin.baseconfig;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;

class SchemeEditPluginTest {

    private long org;
    private long project;

    @BeforeEach
    void setUp() {
        // Reset comes first so ids and rows from an earlier test cannot mix with the org and
        // project seeded here.
        DataStore.reset();
        org = BaseConfigSeed.org("O1", true);
        project = BaseConfigSeed.project("P1", org, "1");
        // The form takes its default org from the request context, so this must be set before any
        // FormView.open; the first test replaces it on purpose.
        RequestContext.get().setOrgId(org);
    }

    @Test
    void newSchemeTakesTaxpayerOrgRatioRowsByProjectAndOtherPanel() {
        long plain = BaseConfigSeed.org("O0", false);
        // The context now points at an org seeded with false, yet the form is expected to fill in
        // the org seeded with true in setUp.
        RequestContext.get().setOrgId(plain);
        FormView view = FormView.open("tcept_scheme");
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        // With no project chosen the ratio entry has two rows; choosing P1 adds un_normal_house
        // between them, giving three.
        assertEquals(Arrays.asList("normal_house", "un_house"), column(view, "entryentity1", "taxstate"));
        assertFalse(view.isVisible("advconap1"));
        view.selectF7("project", project);
        assertEquals(Arrays.asList("normal_house", "un_normal_house", "un_house"), column(view, "entryentity1", "taxstate"));
        // Only the value "other" of reshareofunclear makes panel advconap1 visible; it stays
        // hidden by default.
        view.setValue("reshareofunclear", "other");
        assertTrue(view.isVisible("advconap1"));
    }

    @Test
    void newVersionRowIsNumberedAfterTheHighestCode() {
        FormView view = BaseConfigSeed.newScheme("FA01", project);
        // Each newentry appends a version row whose code is the scheme number plus a four-digit
        // sequence and whose name is V plus the same sequence number.
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        assertEquals(Arrays.asList("FA01-0001/V1", "FA01-0002/V2"), versions(view));
        // Renumbering row 1 to 0009 shows that the next code comes from the highest existing code
        // and not from the row count: 9 + 1 gives FA01-0010/V10, not FA01-0003/V3.
        view.setValue("versioncode", "FA01-0009", 1);
        view.setValue("versionname", "V9", 1);
        view.invokeOperation("newentry");
        assertEquals("FA01-0010/V10", versions(view).get(2));
    }

    @Test
    void versionRowUsedByTheDeskIsNotDeleted() {
        FormView view = BaseConfigSeed.newScheme("FA01", project);
        // Saving first makes version FA01-0001 referenced by desk data; the row added afterwards
        // is not.
        assertTrue(view.invokeOperation("save").isSuccess());
        view.invokeOperation("newentry");
        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(0);
        // A null result means the plug-in stopped the operation before it ran; the row stays and a
        // tip names the version.
        assertNull(view.invokeOperation("deleteentry"));
        assertTrue(view.getNotifications().contains("tip: “版本号:FA01-0001”已经被引用，不允许删除。"));
        grid.selectRows(1);
        view.invokeOperation("deleteentry");
        assertEquals(Collections.singletonList("FA01-0001/V1"), versions(view));
    }

    @Test
    void pickersAreLimitedAsThePluginSets() {
        long other = BaseConfigSeed.org("O2", true);
        BaseConfigSeed.project("P2", other, "1");
        // P3 to P5 share the org with P1 but take different extra seed arguments, and P2 belongs
        // to another org. Only P1 is expected to be listed.
        BaseConfigSeed.project("P3", org, "1", "2", "C", "0", "001");
        BaseConfigSeed.project("P4", org, "1", "2", "A", "1", "001");
        BaseConfigSeed.project("P5", org, "1", "2", "C", "1", "002");
        FormView view = FormView.open("tcept_scheme");
        ListShowParameter projects = view.openF7("project");
        assertEquals(Collections.singletonList(project), projects.getListRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // The project tree is narrowed to group number 001 through its tree filter, independent of
        // the list rows.
        assertEquals("[number in 001]", projects.getTreeFilterParameter().getQFilters().toString());
        ListShowParameter income = view.openF7("incomever");
        ListShowParameter cost = view.openF7("costver");
        assertEquals("收入数据源版本/成本数据源版本", income.getCaption() + "/" + cost.getCaption());
        // Both version pickers get their own caption but the same id filter on their tree.
        assertEquals("[id = 1910236729319735296]", income.getTreeFilterParameter().getQFilters().toString());
        assertEquals("[id = 1910236729319735296]", cost.getTreeFilterParameter().getQFilters().toString());
    }

    @Test
    void schemeListShowsHighestNumberFirstAndForgetsDeletedSelection() {
        // Saved out of numeric order so that the list's descending sort, and not insertion order,
        // puts FA03 first.
        for (String number : Arrays.asList("FA01", "FA03", "FA02")) {
            assertTrue(BaseConfigSeed.newScheme(number, project).invokeOperation("save").isSuccess());
        }
        FormView list = FormView.openList("tcept_scheme");
        BillList bills = list.getControl("billlistap");
        assertEquals(Arrays.asList("FA03", "FA02", "FA01"), numbers(bills));
        bills.selectRows(0);
        assertTrue(list.invokeOperation("del").isSuccess());
        assertEquals(Arrays.asList("FA02", "FA01"), numbers(bills));
        // After FA03 is deleted, row 0 holds FA02, but the selection is emptied and does not move
        // to it.
        assertTrue(bills.getSelectedRows().isEmpty());
    }

    @Test
    void clearPeriodUnlikeTheProjectsCostPeriodsIsRefused() {
        FormView view = BaseConfigSeed.newScheme("FA01", project);
        // Clear period 03 does not match the project's cost periods, so choosing "1" below is
        // refused with an error and the field is reset to null.
        view.setValue("clearperiod", "03");
        view.setValue("sameclearofcost", "1");
        assertTrue(view.getNotifications().contains("error: 本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。"));
        assertNull(view.getModel().getValue("sameclearofcost"));
        // With 02 the periods agree, so the same choice is kept and survives the save.
        view.setValue("clearperiod", "02");
        view.setValue("sameclearofcost", "1");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("1", view.getModel().getValue("sameclearofcost"));
    }

    /**
     * Formats the version entry as code/name in row order, so whole lists can be compared in one
     * assert.
     */
    private static List<String> versions(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("versioncode") + "/" + r.getString("versionname")).collect(Collectors.toList());
    }

    /**
     * Reads one field from every row of any entry, in row order.
     */
    static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Reads the bill numbers in the order the list shows them.
     */
    private static List<String> numbers(BillList bills) {
        return bills.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }
}
