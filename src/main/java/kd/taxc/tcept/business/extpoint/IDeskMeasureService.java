package kd.taxc.tcept.business.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * Extension contract for one desk bill type. The bill operations return maps shaped by
 * createReturnResultObject.
 */
@SdkPublic(scriptName = "税务预测工作台扩展服务接口")
public interface IDeskMeasureService {

    /**
     * 函数定义说明：获取当前扩展插件处理的数据对象
     *
     * @return
     */
    public String getBillNumber();
    /**
     * Defaults to the bill number. Override this only when the form identifier differs from the
     * bill.
     */
    public default String getFormNumber(){
        return getBillNumber();
    }

    /**
     * 定义特殊单据与基础单据上的单据状态以及分录字段同步关系
     *
     * @return<p>
     * map结构：{
     * 	billno_field_key：特特殊单据中编码字段标识，
     * 	billstatus_field_key：特特殊单据中单据状态字段标识，
     *  org_field_key:特殊单据中组织字段标识，
     *  project_field_key:特殊单据中项目字段标识,
     *  scheme_field_key:特殊单据中方案字段标识,
     *  modifier_field_key：特殊单据中修改人字段标识,
     *  modifydate_field_key：特殊单据中修改时间字段标识,
     * }
     */
    public default Map<String,String> getInfoSyncField(){
        // These defaults assume the bill uses the standard field names; override when its fields
        // are named differently. version_field_key is also present here.
        Map<String,String> info = new HashMap<>();
        info.put("org_field_key","org");
        info.put("project_field_key","project");
        info.put("scheme_field_key","scheme");
        info.put("version_field_key","version");
        info.put("billno_field_key","billno");
        info.put("billstatus_field_key","billstatus");
        info.put("modifier_field_key","modifier");
        info.put("modifydate_field_key","modifytime");
        return info;
    }

    /**
     * 函数定义说明：删除单据
     *
     * @param billpk 单据ID
     * @return
     */
    public Map<String, Object> delete(Long billpk);

    /**
     * 函数定义说明：提交单据
     *
     * @param billpk 单据ID
     * @return
     */
    public Map<String, Object> submit(Long billpk);

    /**
     * 函数定义说明：撤销单据
     *
     * @param billpk 单据ID
     * @return
     */
    public Map<String, Object> unsubmit(Long billpk);

    /**
     * 函数定义说明：审核单据
     *
     * @param billpk 单据ID
     * @return
     */
    public Map<String, Object> audit(Long billpk);

    /**
     * 函数定义说明：反审核单据
     *
     * @param billpk 单据ID
     * @return
     */
    public Map<String, Object> unaudit(Long billpk);

    /**
     * 函数定义说明：复制单据
     *
     * @param billpk     单据ID
     * @param org        组织ID
     * @param project    项目ID
     * @param scheme     方案ID
     * @param billnumber 单据编码
     * @param version
     * @return
     */
    public Map<String, Object> copy(Long billpk, Long org, Long project, Long scheme, String version, String billnumber);

    /**
     * 定义returnResult对象结构标准
     *
     * @param success
     * @param code
     * @param message
     * @param data    返回的数据
     * @return
     */
    static public Map<String, Object> createReturnResultObject(Boolean success, String code, String message, Object data) {
        // Every operation result carries these four keys, so callers can read success, code,
        // message and data the same way. data may be null.
        Map<String, Object> returnResult = new HashMap<>();
        returnResult.put("success", success);//执行结果
        returnResult.put("code", code);//返回代码
        returnResult.put("message", message);//提示消息
        returnResult.put("data", data);//数据
        return returnResult;
    }

    /**
     * 是否支持重新计算
     * @return
     */
    public default boolean isSupportRecalc(){
        // The default recalc returns a failure result with code "-1". Returning true here without
        // overriding recalc therefore yields that failure.
        return false;
    }

    /**
     * 是否支持重算上下链影响数据
     * @return
     */
    public default boolean isSupportRecalcLinkChange(){
        // Defaults to true, independently of isSupportRecalc.
        return true;
    }

    /**
     * 重新计算
     * @param billpk
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @return
     */
    public default Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version){
        return createReturnResultObject(false,"-1","该底稿不支持重新计算",null);
    }

    /**
     * 复制方案并保存返回新方案
     * @param scheme
     * @return
     */
    default public DynamicObject copyAndReturnScheme(DynamicObject scheme) {
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(scheme);
        // Clearing the id on the clone makes the save create a new scheme instead of overwriting
        // the source.
        newObj.set("id",null);
        // The number comes from the code rule of the scheme's entity, evaluated against the copy
        // and the copy's org.id.
        String number = CodeRuleServiceHelper.getNumber(scheme.getDataEntityType().getName(), newObj, newObj.getString("org.id"));
        newObj.set("number", number);
        String name = ResManager.loadKDString("副本", "IDeskMeasureService_0", "taxc-tcept");
        // Appends the localized copy suffix to the original name.
        newObj.set("name", newObj.getString("name")+name);
        DynamicObjectCollection entryentity = newObj.getDynamicObjectCollection("entryentity");
        // The source's version entries are dropped. The copy starts with one version whose code is
        // the new number plus "-0001" (number S0005 gives S0005-0001) and whose name is V1.
        entryentity.clear();
        DynamicObject newEntry = entryentity.addNew();
        newEntry.set("versioncode",number+"-0001");
        newEntry.set("versionname","V1");
        Object[] obj = SaveServiceHelper.save(new DynamicObject[]{newObj});
        // Returns the object produced by the save, not newObj.
        return (DynamicObject)obj[0];
    }
}
