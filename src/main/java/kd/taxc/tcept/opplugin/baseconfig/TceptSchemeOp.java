/*
 * Operation plugin for schemes that blocks deletion while other data still points at a scheme, and
 * keeps dependent workbench data in step inside the operation transaction. onPreparePropertys
 * loads the fields the later steps read. The validator from onAddValidators runs before the
 * transaction and, for "del", rejects the batch when any configured downstream entity still holds
 * one of the selected scheme ids. beginOperationTransaction then either marks saved schemes and
 * creates their workbench data, or removes the workbench rows and the scheme rows for the deleted
 * ids. The before, end and after hooks do nothing.
 */
package kd.taxc.tcept.opplugin.baseconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;

/**
 * 方案管理
 */
public class TceptSchemeOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(TceptSchemeOp.class);

    /**
     * One service instance per plugin object; only the save branch of beginOperationTransaction
     * calls it.
     */
    private SchemaDataService schemaDataService = new SchemaDataService();

    /**
     * Requests the header fields and each entry row's version code and name, so they are loaded on
     * the data entities handed to the validator and the transaction hooks.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("org");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("clearperiod");
        e.getFieldKeys().add("sameclearofcost");
        e.getFieldKeys().add("deductbycost");
        e.getFieldKeys().add("reshareofunclear");

        e.getFieldKeys().add("entryentity.versioncode");
        e.getFieldKeys().add("entryentity.versionname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                if ("del".equals(operateKey)) {
                    // Each map key is used as an entity name to query, and its value as the field
                    // on that entity that holds the scheme id.
                    Map<String, String> schemeRefRangeMap = TaxPredicationService.getInstance().getSchemeRefRangeMap();
                    // Ids of the whole batch are checked together, so one referenced scheme makes
                    // the thrown exception fail every entity in the operation.
                    Set<Long> ids = Arrays.stream(this.getDataEntities())
                            .map(a -> a.getDataEntity().getLong("id")).collect(Collectors.toSet());
                    ArrayList<String> entitys = new ArrayList<>();
                    for (Map.Entry<String, String> entry : schemeRefRangeMap.entrySet()) {
                        // queryOne with an "in" filter needs only one matching row to show that
                        // this entity references some selected scheme, so there is one query per
                        // map entry.
                        DynamicObject bills = QueryServiceHelper.queryOne(entry.getKey(), "id", new QFilter(entry.getValue(), QCP.in, ids).toArray());
                        if (bills != null) {
                            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entry.getKey());
                            // The entity's localized display name, wrapped in quotes, is what goes
                            // into the message, not the numbers of the referencing records.
                            String localeValue = dataEntityType.getDisplayName().getLocaleValue();
                            entitys.add("\"" + localeValue + "\"");
                        }
                    }
                    // Every referencing entity is collected before throwing, so one message names
                    // them all; two hits give both quoted names joined by the localized separator.
                    if (entitys.size() > 0) {
                        String collect = entitys.stream().collect(Collectors.joining(ResManager.loadKDString("、", "TceptSchemeOp_2", "taxc-tcept", new Object[0])));
                        throw new KDBizException(String.format(ResManager.loadKDString("删除失败，该方案已被下游单据引用（单据编号：%s），请删除数据后重新执行。", "TceptSchemeOp_1", "taxc-tcept", new Object[0]), collect));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Save branch: status is set to "C" on every entity before syncCreateBill receives the
        // array.
        if ("save".equals(operationKey)) {
            try {
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("status", "C");
                }
                this.schemaDataService.syncCreateBill(dataEntities);
            } catch (Exception ex) {
                // A failure in the loop or the sync is logged with its cause and replaced by a
                // generic business exception, which fails the save transaction.
                LOGGER.error(ex);

                throw new KDBizException(ResManager.loadKDString("方案同步创建“方案工作台”和“项目工作台”数据异常。", "TceptSchemeOp_0", "taxc-tcept", new Object[0]));
            }
        } else if ("del".equals(operationKey)) {
            // Delete branch: duplicate ids collapse in the set.
            Set<Long> ids = Arrays.stream(dataEntities)
                    .map(a -> a.getLong("id")).collect(Collectors.toSet());
            // Rows in the two workbench entities that reference the schemes through their "scheme"
            // field are removed first, then the scheme rows themselves by id, all inside this
            // operation's transaction.
            DeleteServiceHelper.delete("tcept_desk_bill_record", new QFilter[]{
                    new QFilter("scheme", QCP.in, ids)});
            DeleteServiceHelper.delete("tcept_project_desk", new QFilter[]{
                    new QFilter("scheme", QCP.in, ids)});
            DeleteServiceHelper.delete("tcept_scheme", new QFilter[]{
                    new QFilter("id", QCP.in, ids)});
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
