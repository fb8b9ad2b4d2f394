/*
 * Helpers for the property-and-behaviour-tax draft forms. Two of them obtain a bill number from
 * the platform code rule registered for the entity and org. The rest write operation-log entries
 * under the app id "tcept" through OperatorDialogUtils, with message text loaded from resources
 * and filled with the bill number.
 */
package kd.taxc.tcept.common.utils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/**
 * 功能描述：财产行为税，底稿表单公共工具类
 */
public class DraftCommonUtils {

    private static final String GENERATE_SBBNO_LOCK_KEY = "GENERATE_SBBNO_";

    /**
     * Builds a blank instance of the entity only so that the code rule can be looked up and
     * evaluated; the object is not saved here.
     */
    public static Object readDraftNumber(Long org, String entityid) {
        // 获取实体对应的dy,此处非业务mdy,用于查询单据编码使用
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityid);
        // org must be non-null because its toString() value is passed to the code-rule lookup.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, org.toString());
        return CodeRuleServiceHelper.readNumber(codeRule, dynamicObject);
    }

    /**
     * Keeps drawing numbers from the code rule until one is not already the billno of an existing
     * record of the same entity, and returns that number.
     */
    public static String getDraftNumber(DynamicObject newObj, Long org) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(newObj.getDataEntityType().getName(), newObj, org.toString());
        String newMaxNumber;
        boolean exists;
        do {
            newMaxNumber = CodeRuleServiceHelper.getNumber(codeRule, newObj);
            // The check runs against the billno field of the entity that newObj belongs to.
            exists = QueryServiceHelper.exists(newObj.getDataEntityType().getName(), new QFilter("billno", "=", newMaxNumber).toArray());
        }
        while (exists);
        return newMaxNumber;
    }


    /**
     * 详细操作日志输出
     */
    public static void logOperation(OperationResult operationResult, String formId, String operateName, String cbillno){
        String operateDescription;
        // A null result is reported as a failure, just like an unsuccessful one.
        if (operationResult != null && operationResult.isSuccess()) {
            // String.valueOf turns a null cbillno into the text "null" instead of throwing.
            operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数成功", "DraftCommonUtils_0", "taxc-tcept"), String.valueOf(cbillno));
        } else {
            operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数失败", "DraftCommonUtils_1", "taxc-tcept"), String.valueOf(cbillno));
        }
        OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,operateDescription);
    }

    /**
     * 重新取数操作描述信息，编号重新取数成功
     * @param formId
     * @param billno
     */
    public static void logCxqsOperation(String formId, String billno){
        // Reuses the resource key DraftCommonUtils_0, so the text matches the success message of
        // logOperation.
        String description = String.format(ResManager.loadKDString("“单据编号%s”重新取数成功", "DraftCommonUtils_0", "taxc-tcept"), billno);
        String operateName = ResManager.loadKDString("重新取数", "DraftCommonUtils_2", "taxc-tcept");
        OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,description);
    }

    /**
     * 重置操作描述信息，编号重置底稿成功
     * @param formId
     * @param billno
     */
    public static void logCzdgOperation(String formId, String billno){
        String description = String.format(ResManager.loadKDString("“单据编号%s”重置底稿成功", "DraftCommonUtils_3", "taxc-tcept"), billno);
        String operateName = ResManager.loadKDString("重置底稿", "DraftCommonUtils_4", "taxc-tcept");
        OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,description);
    }


    /**
     * 详细操作日志输出2
     * billno为单据编号，operateName为操作名称
     */
    public static void logOperation(String formId, String billno, String operateName){
        // billno fills the first placeholder and operateName the second; operateName also serves
        // as the logged operation name.
        String description = String.format(ResManager.loadKDString("编号%1s，%2s成功", "DraftCommonUtils_5", "taxc-tcept"), billno, operateName);
        OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,description);
    }
}
