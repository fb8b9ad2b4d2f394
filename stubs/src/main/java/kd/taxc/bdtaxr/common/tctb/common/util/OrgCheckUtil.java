// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

public class OrgCheckUtil {
    /** The org to preselect: the preferred one when it is a candidate, else the first candidate, else null. */
    public static Long setDefaultOrg(IFormView view, Long preferred, DynamicObjectCollection candidates) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : candidates) {
            ids.add(row.getLong("id"));
        }
        return setDefaultOrg(view, preferred, ids);
    }

    public static Long setDefaultOrg(IFormView view, Long preferred, List<Long> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        return candidates.contains(preferred) ? preferred : candidates.get(0);
    }

    public static List<Long> hasPermOrgList(HasPermOrgResult result) {
        return new ArrayList<>(result.getHasPermOrgs());
    }
}
