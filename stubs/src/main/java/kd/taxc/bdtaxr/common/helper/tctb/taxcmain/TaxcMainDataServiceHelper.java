// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Tax main bodies: the orgs of bos_org whose istaxpayer flag is set. */
public class TaxcMainDataServiceHelper {
    public static TaxcMainResult<List<Long>> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", orgIds).and("istaxpayer", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return new TaxcMainResult<>(ids);
    }

    public static TaxcMainResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        QFilter filter = new QFilter("id", "=", orgId).and("istaxpayer", "=", Boolean.TRUE);
        return new TaxcMainResult<>(QueryServiceHelper.exists("bos_org", filter.toArray()));
    }
}
