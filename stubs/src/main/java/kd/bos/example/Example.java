// Stand-in for the host platform, written from this project's calls: the start that opens the forms as a user does.
package kd.bos.example;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds an org, a tax project (in project group 001, the one the project picker lists) and the business definition, saves a scheme on its form, then shows the desk. */
public class Example {
    public static void main(String[] args) {
        long orgId = seed("bos_org", "number", "ORG01", "name", "示例税务组织", "istaxpayer", true, "enable", "1");
        RequestContext.get().setOrgId(orgId);
        long groupId = seed("bastax_projectgroup", "number", "001", "name", "房地产项目");
        long projectId = seed("bastax_taxproject", "number", "P01", "name", "示例项目", "taxorg", orgId, "group", groupId, "status", "C", "enable", "1");
        DynamicObject bizdef = BusinessDataServiceHelper.newDynamicObject("tpo_tcept_bizdef");
        bizdef.set("number", "PROJ-tax-001");
        for (String bill : new String[]{"tcept_income_book", "tcept_cost_adj_draft", "tcept_liquida_calc"}) {
            bizdef.getDynamicObjectCollection("entryentity").addNew().set("entrynumber", bill);
        }
        SaveServiceHelper.save(new DynamicObject[]{bizdef});

        FormView scheme = FormView.open("tcept_scheme");
        scheme.setValue("number", "FA01");
        scheme.setValue("name", "示例方案");
        scheme.selectF7("project", projectId);
        scheme.setValue("clearperiod", "01");
        scheme.invokeOperation("save");
        System.out.println("Scheme FA01 saved with status " + scheme.getModel().getValue("status") + " " + scheme.getNotifications());

        FormView desk = FormView.open("tcept_measure_desk");
        TreeView tree = desk.getControl("treeviewap");
        String version = null;
        for (TreeNode node : tree.getNodes()) {
            int depth = node.getLongNumber() == null ? 0 : node.getLongNumber().split("\\.").length - 1;
            System.out.println(new String(new char[depth * 2]).replace('\0', ' ') + node.getText() + " (" + node.getType() + ")");
            version = "version".equals(node.getType()) && version == null ? node.getId() : version;
        }
        if (version != null) {
            desk.clickTreeNode("treeviewap", version);
            List<DynamicObject> rows = desk.<BillList>getControl("billlistap").getRows();
            System.out.println("Paper records of version " + version + ":");
            for (DynamicObject row : rows) {
                System.out.println("  " + row.getInt("controlseq") + ". " + row.getString("billmetanumber") + " createstatus=" + row.getString("createstatus"));
            }
        }
    }

    private static long seed(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{obj})[0]).getLong("id");
    }
}
