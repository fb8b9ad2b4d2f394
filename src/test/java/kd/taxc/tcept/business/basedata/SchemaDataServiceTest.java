package kd.taxc.tcept.business.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SchemaDataServiceTest {

    private static final List<String> BILLS = Arrays.asList("tcept_income_book", "tcept_cost_adj_draft", "tcept_liquida_calc");

    @BeforeEach
    void setUp() {
        DataStore.reset();
    }

    @Test
    void savingSchemeCreatesOneDeskPerVersionAndOneRecordPerBillType() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG01");
        org.set("name", "Org");
        org.set("istaxpayer", true);
        long orgId = save(org).getLong("id");
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("bastax_taxproject");
        project.set("number", "P01");
        project.set("name", "Project");
        project.set("taxorg", orgId);
        project.set("status", "C");
        project.set("enable", "1");
        long projectId = save(project).getLong("id");
        DynamicObject bizdef = BusinessDataServiceHelper.newDynamicObject("tpo_tcept_bizdef");
        bizdef.set("number", "PROJ-tax-001");
        for (String bill : BILLS) {
            bizdef.getDynamicObjectCollection("entryentity").addNew().set("entrynumber", bill);
        }
        save(bizdef);

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        scheme.set("number", "FA01");
        scheme.set("org", orgId);
        scheme.set("project", projectId);
        scheme.set("clearperiod", "02");
        scheme.set("enable", "1");
        for (int i = 1; i <= 2; i++) {
            DynamicObject version = scheme.getDynamicObjectCollection("entryentity").addNew();
            version.set("versioncode", "FA01-000" + i);
            version.set("versionname", "V" + i);
        }
        assertTrue(OperationServiceHelper.executeOperate("save", "tcept_scheme", new DynamicObject[]{scheme}, OperateOption.create()).isSuccess());
        long schemeId = QueryServiceHelper.queryOne("tcept_scheme", "id", new QFilter("number", "=", "FA01").toArray()).getLong("id");
        assertDeskData(schemeId);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(schemeId, "tcept_scheme");
        assertEquals("C", saved.getString("status"));
        assertTrue(OperationServiceHelper.executeOperate("save", "tcept_scheme", new DynamicObject[]{saved}, OperateOption.create()).isSuccess());
        assertDeskData(schemeId);
    }

    private void assertDeskData(long schemeId) {
        QFilter[] byScheme = new QFilter("scheme", "=", schemeId).toArray();
        DynamicObjectCollection desks = QueryServiceHelper.query("tcept_project_desk", "billno,versionname,billstatus", byScheme);
        assertEquals(new HashSet<>(Arrays.asList("FA01-0001V1A", "FA01-0002V2A")), desks.stream()
                .map(d -> d.getString("billno") + d.getString("versionname") + d.getString("billstatus")).collect(Collectors.toSet()));
        assertEquals(2, desks.size());
        DynamicObjectCollection records = QueryServiceHelper.query("tcept_desk_bill_record",
                "version,billmetanumber,controlseq,createstatus", byScheme);
        assertEquals(2 * BILLS.size(), records.size());
        Set<String> keys = records.stream().map(r -> r.getString("version") + "/" + r.getString("billmetanumber")
                + "/" + r.getInt("controlseq") + "/" + r.getString("createstatus")).collect(Collectors.toSet());
        for (int i = 0; i < BILLS.size(); i++) {
            assertTrue(keys.contains("FA01-0001/" + BILLS.get(i) + "/" + (i + 1) + "/wbz"));
            assertTrue(keys.contains("FA01-0002/" + BILLS.get(i) + "/" + (i + 1) + "/wbz"));
        }
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
