/*
 * Tests the scheme picker, opened as a modal child of the income book form. Each test seeds new
 * data. book() saves income books for a project, scheme and version code. openPicker shows
 * tcept_select_scheme for one project and registers a close callback that appends the picker's
 * return data to returned. The picker should list only that project's books, show each with
 * version name V1, and return the chosen row's id on OK. OK with no row chosen must show an error
 * and leave the picker open.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

class IncomeDraftSelectSchemeFormPluginTest {
    private IncomeBookTestData d;
    /**
     * Filled only by the close callback, so it stays empty while the picker is open.
     */
    private final List<Object> returned = new ArrayList<>();

    @BeforeEach
    void setUp() {
        d = IncomeBookTestData.seed();
    }

    /**
     * billno is "B" plus the version code, e.g. FA01-0001 -> BFA01-0001.
     */
    private long book(long project, long scheme, String version) {
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("tcept_income_book");
        book.set("billno", "B" + version);
        book.set("org", d.orgId);
        book.set("project", project);
        book.set("scheme", scheme);
        book.set("version", version);
        return IncomeBookTestData.save(book).getLong("id");
    }

    private FormView openPicker(FormView parent, long project) {
        Map<String, Object> params = new HashMap<>();
        // The project id is passed as a string.
        params.put("taxproject", String.valueOf(project));
        PageShowCommon.showForm(ShowType.Modal, "tcept_select_scheme", parent, params, new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                returned.add(event.getReturnData());
            }
        });
        // Takes the parent's first child view, so this expects no other child to be open.
        return parent.getChildViews().get(0);
    }

    @Test
    void pickerListsTheProjectsSchemesByVersionNameAndReturnsTheChosenOne() {
        long scheme3 = d.scheme("FA03", d.projectId, "01", d.incomeVerId);
        long book1 = book(d.projectId, d.schemeId, "FA01-0001");
        long book3 = book(d.projectId, scheme3, "FA03-0001");
        long project2 = d.project("P02", "1");
        book(project2, d.scheme("FA02", project2, "01", d.incomeVerId), "FA02-0001");
        FormView parent = IncomeBookTestData.openBook();

        FormView picker = openPicker(parent, d.projectId);
        BillList list = picker.getControl("billlistap");
        // Rows are compared as sorted "id:version" strings; the project2 book must be absent, and
        // both books show V1 although their stored versions are codes.
        assertEquals(Arrays.asList(book1 + ":V1", book3 + ":V1"), list.getRows().stream()
                .map(r -> r.getLong("id") + ":" + r.getString("version")).sorted().collect(Collectors.toList()));
        list.selectRows(1);
        picker.clickButton("btnok");
        assertTrue(picker.isClosed());
        // Exactly one return, the id of the row selected before OK.
        assertEquals(Arrays.asList(list.getRows().get(1).get("id")), returned);
    }

    @Test
    void okWithNothingChosenIsRefused() {
        FormView picker = openPicker(IncomeBookTestData.openBook(), d.projectId);
        picker.clickButton("btnok");
        assertTrue(picker.getNotifications().contains("error: 请选择“方案”。"));
        assertFalse(picker.isClosed());
        assertTrue(returned.isEmpty());
    }
}
