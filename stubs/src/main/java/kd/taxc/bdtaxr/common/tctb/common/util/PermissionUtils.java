// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** In this stand-in the current user may use every org in bos_org, in every app and entity. */
public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(null, view.getEntityId(), null);
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityKey, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(row.getLong("id"));
        }
        return new HasPermOrgResult(ids);
    }
}
