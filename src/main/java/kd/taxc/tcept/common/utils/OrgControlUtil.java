/*
 * Intersects the orgs the user may access in the view with those the tax main data marks as
 * taxpayers, keeping the order of the permitted orgs.
 */
package kd.taxc.tcept.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * Org controls shared by the draft forms.
 */
public class OrgControlUtil {

    /**
     * Ids of the orgs the user may pick in the form's org field: the orgs permitted in the view
     * that are taxpayer tax main bodies. Never null.
     */
    public static List<Long> getPermOrgs(IFormView view) {
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true);
        List<Long> orgIds = col.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        // The taxpayer list is used as returned. The filter below calls contains on it once for
        // each permitted org.
        List<Long> istaxpayers = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(orgIds).getData();
        // Ids missing from the taxpayer list are dropped. An empty permission result gives an
        // empty list whatever the taxpayer query returns.
        return orgIds.stream().filter(istaxpayers::contains).collect(Collectors.toList());
    }
}
