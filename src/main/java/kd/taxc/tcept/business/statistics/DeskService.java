/*
 * Keeps desk bill records (tcept_desk_bill_record rows grouped by org, project, scheme and
 * version) in step with the source bills they point at, and runs bulk operations over those bills.
 * Each record names a bill type by billmetanumber, and getBillService turns that into an
 * IDeskMeasureService that copies, deletes, submits, audits or recalculates the bill and reports
 * back a map with "success", "message" and "data". A group of records is found either by its
 * four-part key or through a tcept_project_desk row whose billno serves as the records' version.
 * Multi-bill operations walk records in ascending controlseq order and mark the transaction for
 * rollback when a call fails or throws. FIELD_MAP together with each service's getInfoSyncField
 * map tells which source-bill fields are copied onto a record.
 */
package kd.taxc.tcept.business.statistics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.common.exception.TceptBizException;

public class DeskService {
    private static final Log LOGGER = LogFactory.getLog(DeskService.class);
    public static final String TCEPT_PROJECT_DESK = "tcept_project_desk";
    public static final String TCEPT_DESK_BILL_RECORD = "tcept_desk_bill_record";
    /**
     * Extension point key under which getExtendScheme looks up IDeskMeasureService plugins that
     * can supply a copied scheme.
     */
    public static final String TCEPT_DESK_SERVICE_EXTPLUGIN = "TCEPT_DESK_SERVICE_EXTPLUGIN";

    /**
     * Only copySuite uses this, to create the target version or to sync bills for an extension
     * scheme.
     */
    private SchemaDataService schemaDataService = new SchemaDataService();



    /**
     * Called after a bill of type billnumber is saved: finds the record for that bill's org,
     * project, scheme and version, refreshes it from the bill, and flags downstream records of the
     * same group for recalculation. A null billnumber does nothing, and if no matching record
     * exists nothing is loaded or saved beyond the bill itself.
     */
    public void respondBillChange(String billnumber, Long billid) {
        LOGGER.info("DeskService-respondBillChange 请求参数：billnumber:{},billid:{}", billnumber, billid);
        if (billnumber != null) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billid, billnumber);

            // Field lookup is two-step: FIELD_MAP turns a record field into a logical key such as
            // "org_field_key", and the service's map turns that key into the bill's own field
            // name, so org is read as sourceBill.get(<bill org field> + ".id").
            Map<String, String> infoSyncFieldMap = getBillService(billnumber).getInfoSyncField();

            QFilter billTypeFilter = new QFilter("billmetanumber", "=", billnumber);

            QFilter orgFilter = new QFilter("org", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("org")) + ".id"));
            QFilter projectFilter = new QFilter("project", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("project")) + ".id"));
            QFilter schemeFilter = new QFilter("scheme", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("scheme")) + ".id"));
            // Version is compared as a plain value without ".id", matching how records store it as
            // a string code (getString("version") elsewhere).
            QFilter versionFilter = new QFilter("version", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("version"))));

            // The billmetanumber filter narrows the group to the record for this bill type;
            // queryOne gives null when there is none.
            DynamicObject billRecord = QueryServiceHelper.queryOne(TCEPT_DESK_BILL_RECORD,
                    "id,org,project,scheme,version,controlseq,billmetanumber",
                    new QFilter[]{billTypeFilter, orgFilter, projectFilter, schemeFilter, versionFilter});

            if(billRecord!=null){

                Object org = billRecord.get("org");
                Object project = billRecord.get("project");
                Object scheme = billRecord.get("scheme");
                Object version = billRecord.get("version");
                // The changed bill's control position; only records placed after it are candidates
                // for the recalculation flag.
                int seq = billRecord.getInt("controlseq");

                // The whole group is reloaded as full entities so every record can be changed and
                // saved in one call.
                DynamicObject[] load = getBillRecordByBizUniq(org, project, scheme, version);
                for (DynamicObject billrecord : load) {
                    int controlseq = billrecord.getInt("controlseq");

                    Long curentBillid = billrecord.getLong("billid");

                    // The record of the changed bill type takes the new bill id and synced fields,
                    // and its states are reset to "ybz" and "wxjs".
                    if(billnumber.equals(billrecord.get("billmetanumber"))){
                        billrecord.set("billid",billid);
                        billrecord.set("cbillno", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("cbillno"))));
                        billrecord.set("billstate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billstate"))));
                        billrecord.set("createstatus", "ybz");
                        billrecord.set("calcstatus", "wxjs");
                        billrecord.set("billmodifier", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifier"))));
                        billrecord.set("billmodifydate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifydate"))));
                    }else {
                        // Only later records that already hold a bill are flagged, and only when
                        // their own service allows recalc on linked change; e.g. with the changed
                        // bill at seq 2, a seq-3 record with billid 501 becomes "xjs", while a
                        // seq-1 record or a seq-3 record with billid 0 is left alone.
                        if(controlseq>seq && curentBillid!=null && curentBillid!=0L){
                            IDeskMeasureService service = getBillService(billrecord.getString("billmetanumber"));
                            if(service.isSupportRecalcLinkChange()){
                                billrecord.set("calcstatus","xjs");
                            }
                        }
                    }
                }

                LOGGER.info("DeskService-respondBillChange 完成：billnumber:{},billid:{}，执行保存", billnumber, billid);
                // One save writes the whole group, unchanged records included.
                SaveServiceHelper.save(load);
            }
        }
    }


    /**
     * Clears the record of a deleted bill type inside the group keyed by org, project, scheme and
     * version; the bill itself is not touched here. Nothing happens when billnumber is null or the
     * group has no record of that type.
     */
    public void respondBillDelete(String billnumber, Long org, Long project, Long scheme, String version){
        LOGGER.info("DeskService-respondBillDelete 请求参数：billnumber:{},org:{},project:{},scheme:{},version:{}",
                billnumber, org, project, scheme, version);
        if (billnumber != null) {

            DynamicObject[] load = getBillRecordByBizUniq(org, project, scheme, version);


            // findFirst only checks that the type is present; the loop below clears every record
            // of that type.
            Optional<DynamicObject> first = Arrays.stream(load)
                    .filter(a -> billnumber.equals(a.getString("billmetanumber"))).findFirst();
            if(first.isPresent()){
                DynamicObject deletedBill = first.get();
                int controlseq = deletedBill.getInt("controlseq");

                for (DynamicObject billrecord : load) {
                    int currentseq = billrecord.getInt("controlseq");

                    // Clearing billid and setting createstatus to "wbz" returns the record to the
                    // same empty state deleteMulti leaves behind.
                    if(billnumber.equals(billrecord.get("billmetanumber"))){
                        billrecord.set("billid",null);
                        billrecord.set("cbillno", null);
                        billrecord.set("billstate", null);
                        billrecord.set("createstatus", "wbz");
                        billrecord.set("calcstatus", null);
                        billrecord.set("billmodifier", null);
                        billrecord.set("billmodifydate", null);
                    }
                    LOGGER.info("DeskService-respondBillDelete 完成：billnumber:{},org:{},project:{},scheme:{},version:{} 执行保存",
                            billnumber, org, project, scheme, version);
                    // Persists the group array, carrying the cleared fields of the deleted bill's
                    // record.
                    SaveServiceHelper.save(load);
                }

            }
        }
    }



    /**
     * For each given record id, deletes the linked bill through its service and then clears the
     * record; records with billid 0 are saved unchanged. The first failed delete throws
     * KDBizException with the service's message (or a default text), so the save below is never
     * reached; this method opens no transaction of its own.
     */
    public Map<String, Object> deleteMulti(Object[] schemeVerRecPk) {
        LOGGER.info("DeskService-deleteMulti：schemeVerRecPk:{}", JsonUtil.toJson(schemeVerRecPk));
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeVerRecPk, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));

        for (DynamicObject billrecord : load) {
            String billmetanumber = billrecord.getString("billmetanumber");
            long billid = billrecord.getLong("billid");
            if (billid != 0) {
                IDeskMeasureService billService = getBillService(billmetanumber);
                Map<String, Object> delete = billService.delete(billid);
                // Success must be exactly Boolean.TRUE; a missing key or any other value is
                // treated as failure.
                if (!Boolean.TRUE.equals(delete.getOrDefault("success", Boolean.FALSE))) {
                    String message = (String) delete.getOrDefault("message",
                            ResManager.loadKDString("删除失败。",
                                    "DeskService_0", "taxc-tcept"));
                    throw new KDBizException(message);
                }
                billrecord.set("billid", null);
                billrecord.set("cbillno", null);
                billrecord.set("billstate", null);
                billrecord.set("createstatus", "wbz");
                billrecord.set("calcstatus", null);
                billrecord.set("billmodifier", null);
                billrecord.set("billmodifydate", null);
            }

        }
        LOGGER.info("DeskService-deleteMulti 完成开始保存：schemeVerRecPk:{},savesize:{}",
                JsonUtil.toJson(schemeVerRecPk), load.length);
        SaveServiceHelper.save(load);
        return ServiceResultUtils.returnResultHandler(true);
    }

    /**
     * Asks extension plugins to copy the given scheme and returns the first result, or null when
     * no plugin is registered or none returned a scheme. copySuite uses a non-null result in place
     * of making a new version of the same scheme.
     */
    public DynamicObject getExtendScheme(DynamicObject source){
        PluginProxy<IDeskMeasureService> pluginProxy = PluginProxy.create(IDeskMeasureService.class, TCEPT_DESK_SERVICE_EXTPLUGIN);
        List<IDeskMeasureService> plugins =pluginProxy.getPlugins();
        if(plugins!=null && plugins.size()>0){
            // Plugin results come back as a list; only its first entry is used.
            List<DynamicObject> list = pluginProxy.callReplaceIfPresent(plugin -> plugin.copyAndReturnScheme(source));
            if(list!=null && list.size()>0){
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Copies every bill of one project desk into a new version within one transaction: collect the
     * desk's records, create the target version, load the target group, copy each source bill in
     * controlseq order through its service, and write the new bill ids into the matching target
     * records. Any exception marks rollback and is rethrown.
     */
    public Map<String, Object> copySuite(Long projectRecPk) {
        LOGGER.info("DeskService-copySuite：projectRecPk:{}", JsonUtil.toJson(projectRecPk));
        try (TXHandle h = TX.required()) {
            try {
                Object[] schemeVerRecPk = getBillRecordIdByProjectRecordId(Collections.singletonList(projectRecPk));
                DynamicObject[] load = BusinessDataServiceHelper.load(schemeVerRecPk, MetadataServiceHelper.getDataEntityType("tcept_desk_bill_record"));

                DynamicObject projectDesk = getProjectDesk(projectRecPk);
                // With an extension scheme, its first entry row's versioncode becomes the new
                // version and syncCreateBill prepares its bills; otherwise
                // createVersionAndSyncData makes a version named by the desk's versionname and
                // returns its code.
                DynamicObject extendScheme = getExtendScheme(BusinessDataServiceHelper.loadSingle(projectDesk.get("scheme.id"),"tcept_scheme"));

                String newversion;
                if(extendScheme!=null){
                    newversion = extendScheme.getDynamicObjectCollection("entryentity").get(0).getString("versioncode");
                    schemaDataService.syncCreateBill(new DynamicObject[]{extendScheme});
                }else {
                    newversion = schemaDataService
                            .createVersionAndSyncData(projectDesk.getDynamicObject("scheme").getLong("id"), projectDesk.getString("versionname"));
                }


                Object recordorg = projectDesk.get("org.id");
                Object recordproject = projectDesk.get("project.id");
                // The target group keeps the desk's org and project, with the scheme swapped for
                // the extension scheme when one exists.
                Object recordscheme = extendScheme!=null?extendScheme.getLong("id"):projectDesk.get("scheme.id");

                DynamicObject[] newLoad = getBillRecordByBizUniq(recordorg, recordproject, recordscheme, newversion);
                // Target records indexed by bill type; on a duplicate type the first record is
                // kept, so each type links to exactly one target record.
                Map<String, DynamicObject> newMap = Arrays.stream(newLoad)
                        .collect(Collectors.toMap(a -> a.getString("billmetanumber"), b->b,  (m,n)->m));
                // Ascending controlseq so upstream bills are copied before the bills placed after
                // them.
                List<DynamicObject> controlseq = Arrays.stream(load).sorted(Comparator.comparing(s -> s.getInt("controlseq")))
                        .collect(Collectors.toList());
                List<Map<String, Object>> results = new ArrayList<>(16);
                for (DynamicObject billrecord : controlseq) {
                    String billmetanumber = billrecord.getString("billmetanumber");
                    IDeskMeasureService billService = getBillService(billmetanumber);
                    Map<String, String> infoSyncFieldMap = billService.getInfoSyncField();

                    Long org = billrecord.getLong("org.id");
                    Long project = billrecord.getLong("project.id");
                    // The service receives the target scheme, the source version and the new
                    // version, so it can read the old bill and place the copy.
                    Long scheme = extendScheme!=null?extendScheme.getLong("id"):billrecord.getLong("scheme.id");
                    String version = billrecord.getString("version");

                    Long billid = billrecord.getLong("billid");
                    // Records without a bill (null or 0) are skipped and add no entry to results.
                    if(billid!=null && billid!=0L){
                        Map<String, Object> copy = billService.copy(billid, org, project, scheme, version,newversion);
                        results.add(copy);
                        if (Boolean.TRUE.equals(copy.getOrDefault("success", Boolean.FALSE))) {
                            DynamicObject sourceBill = (DynamicObject)copy.get("data");
                            // The target record is linked only when the copy returned a bill and
                            // the target group has a record of that type; otherwise the result
                            // still counts but nothing is linked.
                            if(sourceBill!=null && newMap.get(billmetanumber)!=null){
                                DynamicObject newbillrecord = newMap.get(billmetanumber);
                                newbillrecord.set("billid", sourceBill.get("id"));
                                newbillrecord.set("cbillno", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("cbillno"))));
                                newbillrecord.set("billstate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billstate"))));
                                newbillrecord.set("createstatus", "ybz");
                                newbillrecord.set("calcstatus", "wxjs");
                                newbillrecord.set("billmodifier", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifier"))));
                                newbillrecord.set("billmodifydate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifydate"))));
                            }
                        }
                    }

                }
                // Only the records held in newMap are saved, and nothing is saved when the target
                // group is empty.
                if (newLoad != null && newLoad.length > 0) {
                    SaveServiceHelper.save(newMap.values().toArray(new DynamicObject[newMap.size()]));
                }

                // Results are split by their "success" flag; any failure yields a failure result
                // with code "-1" and a generic text, while the services' own messages are joined
                // with "=====>" and only logged.
                Map<Boolean, List<Map<String, Object>>> result = results.stream()
                        .collect(Collectors.groupingBy(s -> (Boolean) s.get("success")));
                if (result.containsKey(false)) {
                    String message = result.get(false).stream().map(s -> (String) s.get("message"))
                            .collect(Collectors.joining("=====>"));
                    LOGGER.info(String.format("DeskService-copySuite info :projectRecPk:%s", projectRecPk), message);
                    return ServiceResultUtils.returnResultHandler(false, "-1",ResManager.loadKDString("数据操作失败。",
                            "DeskService_1", "taxc-tcept"),null);
                }
                return ServiceResultUtils.returnResultHandler(true);
            } catch (Exception e) {
                LOGGER.error(String.format("DeskService-copySuite error :projectRecPk:%s", projectRecPk), e);
                h.markRollback();
                throw e;
            }
        }
    }
    @SuppressWarnings("unused")
    public Map<String, Object> deleteSuite(List<Long> projectRecPk) {

        return ServiceResultUtils.returnResultHandler(true);
    }

    /**
     * Each of these four methods pairs one service call with the desk billstatus code that
     * operatorByTransaction stores once every bill of a desk succeeds: submit "B", unsubmit "A",
     * audit "C", unaudit "A".
     */
    public Map<String, Object> submitSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.submit(id), "B");
    }

    public Map<String, Object> unsubmitSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.unsubmit(id), "A");
    }

    public Map<String, Object> auditSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.audit(id), "C");
    }

    public Map<String, Object> unauditSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.unaudit(id), "A");
    }

    /**
     * Applies function to every bill of one project desk, in controlseq order, inside a
     * transaction. On any failed call the messages are collected, rollback is marked and a failure
     * result is returned instead of thrown; on full success the records are refreshed from their
     * bills and the desk's billstatus is set, both then saved.
     */
    public Map<String, Object> operatorByTransaction(Long projectId, BiFunction<Long, IDeskMeasureService, Map<String, Object>> function,
                                                     String billstatus) {
        try (TXHandle h = TX.required()) {
            try {
                Object[] ids = getBillRecordIdByProjectRecordId(Lists.newArrayList(projectId));

                DynamicObject[] loads = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));
                List<DynamicObject> orderData = Arrays.stream(loads)
                        .sorted(Comparator.comparing(s -> s.getInt("controlseq")))
                        .collect(Collectors.toList());
                List<Map<String, Object>> collect = new ArrayList<>();
                //按控制顺序逐个调用，全部调用后若有失败则汇总信息并回滚事务。
                for (DynamicObject billrecord : orderData) {
                    // getLong gives 0 when billid is empty, so 0 means the record has no bill yet
                    // and it is skipped.
                    if(billrecord.getLong("billid")!=0L){
                        String billmetanumber = billrecord.getString("billmetanumber");
                        IDeskMeasureService billService = getBillService(billmetanumber);
                        long billid = billrecord.getLong("billid");
                        Map<String, Object> result = function.apply(billid, billService);
                        collect.add(result);
                    }

                }

                Map<Boolean, List<Map<String, Object>>> result = collect.stream()
                        .collect(Collectors.groupingBy(s -> (Boolean) s.get("success")));
                if (result.containsKey(false)) {
                    // A failure whose data carries the bill is shown as "<type
                    // name>：【<billno>】<message>", e.g. "…：【B-001】…"; otherwise only the service
                    // message is used. Lines are joined with newlines.
                    String message = result.get(false).stream().map(s -> {
                        DynamicObject data = (DynamicObject)s.get("data");
                        if(data!=null){
                            String billno = data.getString("billno");
                            String name = data.getDynamicObjectType().getDisplayName().getLocaleValue();
                            String msg = (String)s.get("message");
                            return String.format("%s：【%s】%s",name,billno,msg);
                        }
                        return (String)s.get("message");

                    }).collect(Collectors.joining("\n"));
                    LOGGER.info(String.format("DeskService-operatorSuite info :projectRecPk:%s", projectId), message);
                    h.markRollback();
                    return ServiceResultUtils.returnResultHandler(false,"-1", message,null);
                }
                //同步数据的状态
                DynamicObject[] syncBillInfo = syncBillInfo(loads);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(projectId, EntityMetadataCache.getDataEntityType(TCEPT_PROJECT_DESK));
                dynamicObject.set("billstatus", billstatus);
                //保存修改。
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                SaveServiceHelper.save(syncBillInfo);
                return ServiceResultUtils.returnResultHandler(true);
            } catch (Exception e) {
                LOGGER.error(String.format("DeskService-operatorSuite error :projectRecPk:%s", projectId), e);
                h.markRollback();
                throw e;
            }
        }
    }



    /**
     * Calls operatorByTransaction for each desk id in list order, each inside its own TX.required
     * scope, and merges their failures into one newline-joined message with code "-1". Any
     * exception from a desk is logged and turned into a generic failure result rather than
     * propagated.
     */
    public Map<String, Object> operatorSuite(List<Long> projectRecPk, BiFunction<Long, IDeskMeasureService, Map<String, Object>> function,
                                             String billstatus) {

        try {
            List<Map<String, Object>> collect = projectRecPk.stream()
                    .map(projectId -> operatorByTransaction(projectId, function, billstatus)).collect(Collectors.toList());
            Map<Boolean, List<Map<String, Object>>> result = collect.stream()
                    .collect(Collectors.groupingBy(s -> (Boolean) s.get("success")));
            if (result.containsKey(false)) {
                String message = result.get(false).stream().map(s -> {
                    DynamicObject data = (DynamicObject)s.get("data");
                    if(data!=null){
                        String billno = data.getString("billno");
                        String name = data.getDynamicObjectType().getDisplayName().getLocaleValue();
                        String msg = (String)s.get("message");
                        return String.format("%s：【%s】%s",name,billno,msg);
                    }else{
                        return (String)s.get("message");
                    }

                }).collect(Collectors.joining("\n"));
                return ServiceResultUtils.returnResultHandler(false,"-1", message,null);
            }
            return ServiceResultUtils.returnResultHandler(true);
        } catch (Exception e) {
            LOGGER.error(e);
            return ServiceResultUtils.returnResultHandler(false,"-1",ResManager.loadKDString("操作异常，请联系管理员。",
                    "DeskService_3", "taxc-tcept"),null);
        }
    }



    /**
     * For each record holding a bill, loads that bill and copies the sync fields, resetting
     * createstatus to "ybz" and calcstatus to "wxjs"; a record whose bill no longer loads is left
     * as is. The same array is returned after being changed in place.
     */
    private DynamicObject[] syncBillInfo(DynamicObject[] loads) {
        for (DynamicObject billrecord : loads) {
            if (billrecord.getLong("billid") != 0) {
                String billmetanumber = billrecord.getString("billmetanumber");
                IDeskMeasureService billService = getBillService(billmetanumber);
                long billid = billrecord.getLong("billid");
                DynamicObject sourceBill = getSourceBill(billmetanumber, billid);
                if (sourceBill != null) {
                    Map<String, String> infoSyncFieldMap = billService.getInfoSyncField();
                    // billid is taken back from the loaded bill's own id.
                    billrecord.set("billid", sourceBill.get("id"));
                    billrecord.set("cbillno", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("cbillno"))));
                    billrecord.set("billstate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billstate"))));
                    billrecord.set("createstatus", "ybz");
                    billrecord.set("calcstatus", "wxjs");
                    billrecord.set("billmodifier", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifier"))));
                    billrecord.set("billmodifydate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifydate"))));
                }

            }

        }
        return loads;
    }

    private DynamicObject getSourceBill(String billmetanumber, long billid) {
        return BusinessDataServiceHelper.loadSingle(billid, billmetanumber);
    }

    /**
     * Reads the entry rows of the tpo_tcept_bizdef definition with the fixed number, in entry seq
     * order, exposing them as seq, number and name, and drops rows whose number is empty.
     */
    public List<DynamicObject> getControlRange() {
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcept_bizdef",
                "entryentity.seq seq, entryentity.entrynumber number,entryentity.projectname name",
                new QFilter("number", "=", "PROJ-tax-001").toArray(),
                "entryentity.seq asc");
        return query.stream().filter(a -> StringUtil.isNotEmpty(a.getString("number"))).collect(Collectors.toList());
    }

    /**
     * Record field to logical key; each service's getInfoSyncField maps these keys to its bill's
     * field names. Only these eight entries exist, so any other key gives null.
     */
    private final static Map<String, String> FIELD_MAP = new HashMap<String, String>() {
        {
            put("org", "org_field_key");
            put("project", "project_field_key");
            put("scheme", "scheme_field_key");
            put("version", "version_field_key");
            put("cbillno", "billno_field_key");
            put("billstate", "billstatus_field_key");
            put("billmodifier", "modifier_field_key");
            put("billmodifydate", "modifydate_field_key");
        }
    };

    /**
     * Resolves the service for a bill type and throws TceptBizException naming the type when none
     * is registered, so callers never get null.
     */
    public IDeskMeasureService getBillService(String billmetanumber) {
        IDeskMeasureService service = DeskMeasureServiceFactory.getFactory().getService(billmetanumber);
        if (service == null) {
            throw new TceptBizException(String.format(ResManager.loadKDString("%s未找到对应的服务插件。",
                    "DeskService_2", "taxc-tcept"),billmetanumber));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private DynamicObject[] getBillRecordByBizUniq(Object org, Object project, Object scheme, Object version) {
        final QFilter orgFilter = new QFilter("org", "=", org);
        final QFilter projectFilter = new QFilter("project", "=", project);
        final QFilter schemeFilter = new QFilter("scheme", "=", scheme);
        final QFilter versionFilter = new QFilter("version", "=", version);
        DynamicObjectCollection queryBillRecord = QueryServiceHelper.query(TCEPT_DESK_BILL_RECORD,
                "id,version,org,project,scheme,billmetanumber",
                new QFilter[]{orgFilter, projectFilter, schemeFilter, versionFilter});
        Object[] ids = queryBillRecord.stream().map(a -> a.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));
    }

    @SuppressWarnings("unchecked")
    private Object[] getBillRecordIdByProjectRecordId(List<Long> projectRecPk) {
        final QFilter idFilter = new QFilter("id", "in", projectRecPk);

        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_PROJECT_DESK,
                "billno,org,project,scheme",
                idFilter.toArray());
        Set<Object> org = new HashSet<>();
        Set<Object> project = new HashSet<>();
        Set<Object> scheme = new HashSet<>();
        Set<Object> version = new HashSet<>();
        for (DynamicObject dynamicObject : query) {
            org.add(dynamicObject.getLong("org"));
            project.add(dynamicObject.getLong("project"));
            scheme.add(dynamicObject.getLong("scheme"));
            version.add(dynamicObject.getString("billno"));
        }

        final QFilter orgFilter = new QFilter("org", "in", org);
        final QFilter projectFilter = new QFilter("project", "in", project);
        final QFilter schemeFilter = new QFilter("scheme", "in", scheme);
        final QFilter versionFilter = new QFilter("version", "in", version);
        DynamicObjectCollection queryBillRecord = QueryServiceHelper.query(TCEPT_DESK_BILL_RECORD,
                "id,version,org,project,scheme",
                new QFilter[]{orgFilter, projectFilter, schemeFilter, versionFilter});
        return queryBillRecord.stream().map(a -> a.get("id")).toArray();
    }


    /**
     * Loads the full desk entity by primary key.
     */
    public DynamicObject getProjectDesk(Long pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, MetadataServiceHelper.getDataEntityType(TCEPT_PROJECT_DESK));
    }

    /**
     * True when any record of the given version has a calcstatus other than "wxjs".
     */
    public boolean existNeedCalc(String billNo){
        return QueryServiceHelper.exists(TCEPT_DESK_BILL_RECORD,new QFilter[]{
                new QFilter("version","=",billNo),
                new QFilter("calcstatus","!=","wxjs")
        });
    }
    /**
     * True when any record of the given version still has createstatus "wbz".
     */
    public boolean existNoEdit(String billNo){
        return QueryServiceHelper.exists(TCEPT_DESK_BILL_RECORD,new QFilter[]{
                new QFilter("version","=",billNo),
                new QFilter("createstatus","=","wbz")
        });
    }
    /**
     * True when the code is used either as a desk billno or as any record's version.
     */
    public boolean existRefVersion(String versionCode){
        QFilter billnoFilter = new QFilter("billno", "=", versionCode);
        QFilter versionFilter = new QFilter("version", "=",versionCode);
        return QueryServiceHelper.exists(TCEPT_PROJECT_DESK,new QFilter[]{billnoFilter})
                ||QueryServiceHelper.exists(TCEPT_DESK_BILL_RECORD,new QFilter[]{versionFilter});
    }


    /**
     * Re-fetches data for one record's bill through its service. Returns code "-1" when the record
     * has no bill, "-2" when the service does not support recalc, and otherwise the service's own
     * result unchanged; formId and operateName are not read.
     */
    public Map<String, Object> reCalcOne(Object primaryKeyValue, String formId, String operateName) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TCEPT_DESK_BILL_RECORD);
        String billmetanumber = dynamicObject.getString("billmetanumber");
        IDeskMeasureService service = getBillService(billmetanumber);
        Long billid = dynamicObject.getLong("billid");

        long project = dynamicObject.getLong("project.id");
        long scheme = dynamicObject.getLong("scheme.id");
        long org = dynamicObject.getLong("org.id");
        String version = dynamicObject.getString("version");

        String cbillno = dynamicObject.getString("cbillno");

        if(billid==null || billid==0L){
            return IDeskMeasureService.createReturnResultObject(false,"-1",ResManager.loadKDString("数据不存在，无需操作。",
                    "DeskService_7", "taxc-tcept"),null);
        }
        if (!service.isSupportRecalc()) {
            return IDeskMeasureService.createReturnResultObject(false,"-2",ResManager.loadKDString("该底稿无法重新取数，请进入单据详细页面修改数据。",
                    "DeskService_6", "taxc-tcept"),null);
        } else {
            Map<String, Object> recalc = service.recalc(billid, org, project, scheme, version);
            String operateDescription;
            if (Boolean.TRUE.equals(recalc.getOrDefault("success", Boolean.FALSE))) {
                operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数成功",
                        "DeskService_8", "taxc-tcept"), String.valueOf(cbillno));
            } else {
                operateDescription = String.format(ResManager.loadKDString("单据“编号%s”重新取数失败。",
                        "DeskService_4", "taxc-tcept"), String.valueOf(cbillno));
            }
            // An operation log entry is written for both outcomes; String.valueOf renders a null
            // cbillno as "null" in the description.
            OperatorDialogUtils.operateDialogByAppid("tcept", billmetanumber,
                    ResManager.loadKDString("重新取数","DeskService_5", "taxc-tcept"), operateDescription);
            return recalc;
        }
    }



}
