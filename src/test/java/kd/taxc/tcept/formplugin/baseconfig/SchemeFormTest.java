/*
 * Runs a scheme's save and delete through its form and checks the desk data they create and remove
 * in the store. setUp seeds an org, a project and a tpo_tcept_bizdef whose entry lists the three
 * bill types in BILLS. A saved scheme is expected to have one project desk per version and one
 * desk bill record per listed bill, numbered by controlseq in BILLS order. deskRows adds desks and
 * records together, so each test can check with one number that a save, a refused delete, a
 * successful delete or a cancelled save leaves exactly the expected rows.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** Saving and deleting a scheme through its form, and a save its plug-in cancels. */
class SchemeFormTest {

    /**
     * Order matters: the desk bill records are expected with controlseq 1, 2, 3 in this order.
     */
    private static final List<String> BILLS = Arrays.asList("tcept_income_book", "tcept_cost_adj_draft", "tcept_liquida_calc");

    private long project;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        long org = BaseConfigSeed.org("O1", true);
        project = BaseConfigSeed.project("P1", org, "1");
        RequestContext.get().setOrgId(org);
        // Each name in BILLS becomes one entrynumber row of this definition, and one desk bill
        // record per version follows from it.
        DynamicObject bizdef = BusinessDataServiceHelper.newDynamicObject("tpo_tcept_bizdef");
        bizdef.set("number", "PROJ-tax-001");
        for (String bill : BILLS) {
            bizdef.getDynamicObjectCollection("entryentity").addNew().set("entrynumber", bill);
        }
        BaseConfigSeed.save(bizdef);
    }

    @Test
    void savingNewSchemeOnTheFormSetsStatusFirstVersionAndDeskRecords() {
        FormView view = BaseConfigSeed.newScheme("FA01", project);
        assertTrue(view.invokeOperation("save").isSuccess());
        // A successful save switches the form from new to edit status.
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        long id = view.getModel().getDataEntity().getLong("id");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "tcept_scheme");
        // The stored status is expected to be C after a save through the form.
        assertEquals("C", saved.getString("status"));
        assertEquals(Arrays.asList("FA01-0001/V1"), saved.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("versioncode") + "/" + r.getString("versionname")).collect(Collectors.toList()));
        QFilter[] byScheme = new QFilter("scheme", "=", id).toArray();
        // One desk per version, with billno taken from the version code and billstatus A.
        assertEquals(Arrays.asList("FA01-0001/V1/A"), QueryServiceHelper.query("tcept_project_desk", "billno,versionname,billstatus", byScheme)
                .stream().map(d -> d.getString("billno") + "/" + d.getString("versionname") + "/" + d.getString("billstatus")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("1 tcept_income_book FA01-0001", "2 tcept_cost_adj_draft FA01-0001", "3 tcept_liquida_calc FA01-0001"),
                QueryServiceHelper.query("tcept_desk_bill_record", "controlseq,billmetanumber,version", byScheme, "controlseq asc").stream()
                        .map(r -> r.getInt("controlseq") + " " + r.getString("billmetanumber") + " " + r.getString("version")).collect(Collectors.toList()));
        // a second version, re-saved: one more desk and its records, none duplicated
        view.invokeOperation("newentry");
        assertTrue(view.invokeOperation("save").isSuccess());
        // Two versions give 2 desks plus 2 × 3 records = 8 rows; more would mean the re-save
        // duplicated the first version's desk or records.
        assertEquals(2 + 2 * BILLS.size(), deskRows(id));
    }

    @Test
    void deletingSchemeIsRefusedWhileDraftsReferenceItElseRemovesItsDeskData() {
        // Each saved scheme has one version, so each starts with 1 desk + 3 records = 4 rows.
        long used = save("FA01");
        long unused = save("FA02");
        // Only two of the three bill types reference the used scheme, and the error is expected to
        // name exactly those two captions.
        for (String bill : Arrays.asList("tcept_income_book", "tcept_cost_adj_draft")) {
            DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(bill);
            draft.set("scheme", used);
            BaseConfigSeed.save(draft);
        }
        FormView usedView = edit(used);
        OperationResult refused = usedView.invokeOperation("del");
        assertFalse(refused.isSuccess());
        // Takes the first error notification, falling back to an empty string so a missing error
        // fails the assert with a message instead of throwing.
        String error = usedView.getNotifications().stream().filter(n -> n.startsWith("error: ")).findFirst().orElse("");
        assertTrue(error.contains("删除失败，该方案已被下游单据引用") && error.contains("\"收入台账\"") && error.contains("\"成本调整底稿\""), error);
        // The refused delete keeps both the desk rows and the scheme itself.
        assertEquals(4, deskRows(used));
        assertEquals(used, BusinessDataServiceHelper.loadSingle(used, "tcept_scheme").getLong("id"));

        assertTrue(edit(unused).invokeOperation("del").isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(unused, "tcept_scheme"));
        assertEquals(0, deskRows(unused));
        // Deleting the unused scheme removes only its own desk rows; the used scheme still has its
        // 4.
        assertEquals(4, deskRows(used));
    }

    @Test
    void saveCancelledByThePluginLeavesTheStoreUnchanged() {
        long id = save("FA01");
        FormView view = edit(id);
        // The three changes are made together and the save returns null, meaning the plug-in
        // cancelled it; none of them reaches the store.
        view.setValue("name", "Changed");
        view.setValue("reshareofunclear", "other");
        view.setValue("splitrate", new BigDecimal("0.5"), 0);
        assertNull(view.invokeOperation("save"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "tcept_scheme");
        // Scheme FA01 is the name newScheme gave it, so the changed name was not written.
        assertEquals("Scheme FA01", stored.getString("name"));
        assertNull(stored.getString("reshareofunclear"));
        // The cancelled save neither adds nor removes desk rows.
        assertEquals(4, deskRows(id));
    }

    private long save(String number) {
        FormView view = BaseConfigSeed.newScheme(number, project);
        // Saves through the form and returns the id the save assigned.
        assertTrue(view.invokeOperation("save").isSuccess());
        return view.getModel().getDataEntity().getLong("id");
    }

    private static FormView edit(long id) {
        // Opens an existing scheme by primary key in edit status, as reopening it from the list
        // would.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcept_scheme");
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.EDIT);
        return FormView.open(parameter);
    }

    /** Project desks plus desk records of the scheme. */
    private static int deskRows(long scheme) {
        // One filter serves both queries, since desks and desk records both carry the scheme id.
        QFilter[] byScheme = new QFilter("scheme", "=", scheme).toArray();
        return QueryServiceHelper.query("tcept_project_desk", "id", byScheme).size()
                + QueryServiceHelper.query("tcept_desk_bill_record", "id", byScheme).size();
    }
}
