/*
 * Saves the outside records the base configuration tests read: orgs, project groups and tax
 * projects, each saved through SeedData.save and returned by id. newScheme opens an unsaved
 * tcept_scheme form with number, name and project filled in, for tests that go on to edit or save
 * it.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.form.FormView;
import kd.taxc.tcept.SeedData;

/** Outside records the base configuration reads, saved as their own module would. */
public final class BaseConfigSeed extends SeedData {

    /**
     * Only static helpers; no instances are made.
     */
    private BaseConfigSeed() {
    }

    public static long org(String number, boolean taxpayer) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", "Org " + number);
        org.set("istaxpayer", taxpayer);
        org.set("enable", "1");
        return save(org);
    }

    /** A project of that org; status, enable and group number as given, cost periods cbfq. */
    public static long project(String number, long orgId, String swqsytfl, String cbfq, String status, String enable, String group) {
        // A new project group is saved on every call, so two projects given the same group number
        // get two group records.
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("bastax_projectgroup");
        g.set("number", group);
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("bastax_taxproject");
        project.set("number", number);
        project.set("name", "Project " + number);
        project.set("taxorg", orgId);
        project.set("swqsytfl", swqsytfl);
        project.set("cbfq", cbfq);
        project.set("status", status);
        project.set("enable", enable);
        project.set("group", save(g));
        return save(project);
    }

    public static long project(String number, long orgId, String swqsytfl) {
        // Defaults: cost periods "2", status "C", enable "1", group "001".
        return project(number, orgId, swqsytfl, "2", "C", "1", "001");
    }

    /** A new scheme on its form with number, name and the project picked. */
    public static FormView newScheme(String number, long project) {
        FormView view = FormView.open("tcept_scheme");
        view.setValue("number", number);
        view.setValue("name", "Scheme " + number);
        // The project is picked through the F7 selector, so the form reacts to it as a user pick
        // would; nothing is saved here.
        view.selectF7("project", project);
        return view;
    }
}
