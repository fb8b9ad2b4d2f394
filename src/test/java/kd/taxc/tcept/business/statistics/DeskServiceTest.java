/*
 * Tests DeskService and the extension points around it. In each test the desk records of a scheme
 * version must follow the papers saved or deleted on their forms, the built-in defaults apply when
 * no plug-in is registered, and registered plug-ins replace or extend those defaults. setUp resets
 * the DataStore and stores every paper in BILLS for version V1 with status "A", so each test reads
 * desk records through DeskSeed.record. The plug-in test registers four extensions through
 * PluginProxy and then exercises recalculation, scheme deletion, copySuite and version numbering
 * in the scheme editor.
 */
package kd.taxc.tcept.business.statistics;

import static kd.taxc.tcept.formplugin.statistics.DeskSeed.BILLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.business.draft.AbstractDeskMeasureService;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;
import kd.taxc.tcept.business.extpoint.ICostAdjustDraftExtService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.extpoint.IPreLandMeasureService;
import kd.taxc.tcept.business.extpoint.ITaxPredicationExtService;
import kd.taxc.tcept.business.measure.PreLandMeasureService;
import kd.taxc.tcept.formplugin.statistics.DeskSeed;

/** Papers keep their desk records in step; the extension points. */
class DeskServiceTest {
    /**
     * Version code for which setUp creates all papers, and the version of every desk record read
     * in these tests.
     */
    private static final String V1 = "FA01-0001";
    private DeskSeed seed;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        seed = DeskSeed.seed();
        // Creates one paper per BILLS entry for V1 in status "A", each with a desk record pointing
        // at it.
        seed.papers(V1, "A");
    }

    @Test
    void savingAPaperOnItsFormUpdatesItsRecordAndMarksLaterPapersDeletingResetsIt() {
        // Saving through the form view runs the form's save operation, which is what updates the
        // desk record.
        FormView other = openPaper("tcept_qita_draft_bill");
        other.setValue("billno", "QT-2");
        assertTrue(other.invokeOperation("save").isSuccess());
        assertEquals("QT-2", DeskSeed.record("tcept_qita_draft_bill", V1).getString("cbillno"));
        // Values follow BILLS order: after saving this paper, only the last two papers in that
        // order hold "xjs" and the first five hold "wxjs".
        assertEquals(Arrays.asList("wxjs", "wxjs", "wxjs", "wxjs", "wxjs", "xjs", "xjs"), calcStates());

        // the liquidation table keeps its project in houseproject, the other papers in project
        for (String bill : Arrays.asList("tcept_qita_draft_bill", "tcept_liquida_calc")) {
            // Deleting through the form resets the record: createstatus becomes "wbz" and billid
            // becomes 0, whichever field (project or houseproject) the paper keeps its project in.
            assertTrue(openPaper(bill).invokeOperation("delete").isSuccess());
            DynamicObject record = DeskSeed.record(bill, V1);
            assertEquals("wbz", record.getString("createstatus"));
            assertEquals(0L, record.getLong("billid"));
        }
        DynamicObject income = BusinessDataServiceHelper.loadSingle(DeskSeed.record("tcept_inco_adj_draft", V1).getLong("billid"), "tcept_inco_adj_draft");
        // Here the delete runs as a plain operation with no form open; the record is still reset,
        // while the cost adjustment draft's record keeps "ybz".
        assertTrue(OperationServiceHelper.executeOperate("delete", "tcept_inco_adj_draft", new DynamicObject[]{income}, OperateOption.create()).isSuccess());
        assertEquals("wbz", DeskSeed.record("tcept_inco_adj_draft", V1).getString("createstatus"));
        assertEquals("ybz", DeskSeed.record("tcept_cost_adj_draft", V1).getString("createstatus"));
    }

    @Test
    void withNothingRegisteredTheBuiltInDefaultsApply() {
        TaxPredicationService common = TaxPredicationService.getInstance();
        assertFalse(common.isNeedDjdjmethodRow());
        // Without a plug-in, the scheme reference range covers exactly the papers in BILLS; both
        // sides are sorted because map key order is not defined.
        assertEquals(BILLS.stream().sorted().collect(Collectors.toList()), common.getSchemeRefRangeMap().keySet().stream().sorted().collect(Collectors.toList()));
        assertNull(new DeskService().getExtendScheme(BusinessDataServiceHelper.loadSingle(seed.scheme1, "tcept_scheme")));
        assertEquals(Collections.emptyList(), new PreLandMeasureService().getExtendPluginSaleStateFieldList());
        assertEquals(Collections.emptyList(), CostAdjustDraftService.calcStxsTz(seed.org1, seed.project1, seed.scheme1, V1));
        // With no desk extension, reCalcOne on the income book's record answers with code "-2".
        assertEquals("-2", new DeskService().reCalcOne(DeskSeed.record("tcept_income_book", V1).getLong("id"), "desk", "recalcs").get("code"));
    }

    @Test
    void registeredPlugInsAreConsultedFirst() {
        // The common extension asks for the djdjmethod row and narrows the scheme reference range
        // to tcept_project_desk's "scheme" field.
        PluginProxy.register(TaxPredicationService.TCEPT_COMMON_EXTPLUGIN, new ITaxPredicationExtService() {
            public Boolean isNeedDjdjmethodRow() {
                return Boolean.TRUE;
            }

            public Map<String, String> getSchemeRefRangeMap() {
                return Collections.singletonMap("tcept_project_desk", "scheme");
            }
        });
        // IPreLandMeasureService is used as a lambda, so it has a single abstract method,
        // returning the extra sale-state field names.
        PluginProxy.register(PreLandMeasureService.TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE, (IPreLandMeasureService) () -> Arrays.asList("salestate"));
        PluginProxy.register(CostAdjustDraftService.TCEPT_COST_ADJ_DRAFT_EXTPLUGIN, new ICostAdjustDraftExtService() {
            // The cost adjustment extension appends to the list it is given, so calcStxsTz returns
            // one entry instead of an empty list.
            public void calcStxsTz(Long org, Long project, Long scheme, List<Map<String, Object>> stxstz) {
                stxstz.add(new HashMap<String, Object>());
            }
        });
        PluginProxy.register(DeskService.TCEPT_DESK_SERVICE_EXTPLUGIN, new ExtDesk());

        assertEquals(Arrays.asList("salestate"), new PreLandMeasureService().getExtendPluginSaleStateFieldList());
        assertEquals(1, CostAdjustDraftService.calcStxsTz(seed.org1, seed.project1, seed.scheme1, V1).size());
        DeskService desk = new DeskService();
        // The income book now goes to ExtDesk.recalc, which returns code "ext".
        assertEquals("ext", desk.reCalcOne(DeskSeed.record("tcept_income_book", V1).getLong("id"), "desk", "recalcs").get("code"));
        assertTrue((Boolean) desk.reCalcOne(DeskSeed.record("tcept_liquida_calc", V1).getLong("id"), "desk", "recalcs").get("success"));
        // The liquidation table still uses the built-in service. Because isNeedDjdjmethodRow is
        // TRUE, rows 3 and 7 are both kept, giving all 20 rows.
        assertEquals(20, BusinessDataServiceHelper.loadSingle(DeskSeed.record("tcept_liquida_calc", V1).getLong("billid"), "tcept_liquida_calc")
                .getDynamicObjectCollection("entryentity").size());
        DynamicObject unused = BusinessDataServiceHelper.loadSingle(seed.scheme2, "tcept_scheme");
        // With the extension's reference range registered, the "del" operation on the second
        // scheme is refused.
        assertFalse(OperationServiceHelper.executeOperate("del", "tcept_scheme", new DynamicObject[]{unused}, OperateOption.create()).isSuccess());

        // copying a project desk goes into the scheme the extension copies, numbered as the scheme editor numbers versions
        long projectDesk = QueryServiceHelper.queryOne("tcept_project_desk", "id", new QFilter("billno", "=", V1).toArray()).getLong("id");
        assertTrue((Boolean) desk.copySuite(projectDesk).get("success"));
        // The extension copies the scheme under the name "Plan FA01副本"; its first version code is
        // its number + "-0001".
        DynamicObject copy = QueryServiceHelper.queryOne("tcept_scheme", "id,number", new QFilter("name", "=", "Plan FA01副本").toArray());
        String code = copy.getString("number") + "-0001";
        // Every paper in BILLS, ordered by controlseq, must have a record in the copied scheme and
        // version with createstatus "ybz".
        assertEquals(BILLS, QueryServiceHelper.query("tcept_desk_bill_record", "billmetanumber,createstatus", new QFilter[]{
                new QFilter("scheme", "=", copy.getLong("id")), new QFilter("version", "=", code), new QFilter("createstatus", "=", "ybz")},
                "controlseq asc").stream().map(r -> r.getString("billmetanumber")).collect(Collectors.toList()));
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("tcept_scheme");
        edit.setPkId(copy.getLong("id"));
        edit.setStatus(OperationStatus.EDIT);
        FormView editor = FormView.open(edit);
        // Adding a version entry in the editor numbers it one past the copied version, that is
        // number + "-0002".
        editor.invokeOperation("newentry");
        assertEquals(copy.getString("number") + "-0002", editor.getModel().getValue("versioncode", 1));
    }

    private static FormView openPaper(String bill) {
        BillShowParameter paper = new BillShowParameter();
        paper.setFormId(bill);
        // The paper is opened by the billid its V1 desk record holds, so the record must point at
        // a stored bill.
        paper.setPkId(DeskSeed.record(bill, V1).getLong("billid"));
        return FormView.open(paper);
    }

    private static List<String> calcStates() {
        // calcstatus of each paper's V1 record, in BILLS order.
        return BILLS.stream().map(b -> DeskSeed.record(b, V1).getString("calcstatus")).collect(Collectors.toList());
    }

    /** A desk extension replacing the income book's service; the scheme copy is the interface default. */
    static class ExtDesk implements AbstractDeskMeasureService {
        public String getBillNumber() {
            return "tcept_income_book";
        }

        public boolean isSupportRecalc() {
            return true;
        }

        public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
            // Always reports failure with code "ext", so a caller can tell this extension answered
            // instead of the built-in service.
            return IDeskMeasureService.createReturnResultObject(false, "ext", "by extension", null);
        }

        public Map<String, Object> copy(Long billpk, Long org, Long project, Long scheme, String version, String billnumber) {
            DynamicObject book = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
            // The copy is saved even when the source book cannot be loaded; "success" reports only
            // whether the source was found.
            DynamicObject copy = DeskSeed.obj(getBillNumber(), "billno", "IB-copy", "billstatus", "A", "org", org, "project", project,
                    "scheme", scheme, "version", billnumber);
            DeskSeed.save(copy);
            return IDeskMeasureService.createReturnResultObject(book != null, "0", null, copy);
        }
    }
}
