// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes operation-log records (entity bos_operatelog). */
public class OperatorDialogUtils {
    public static void operateDialogByAppid(String appId, String formId, String operateName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
        log.set("appid", appId);
        log.set("formid", formId);
        log.set("opname", operateName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
