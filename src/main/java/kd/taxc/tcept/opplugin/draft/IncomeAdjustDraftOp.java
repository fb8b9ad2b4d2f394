/*
 * Operation plugin for income adjustment drafts that checks drafts on save and reports changes to
 * the workbench after the transaction. For "save", the validator first rejects a draft when
 * another draft already has the same org, scheme, house project and version. Only if no such draft
 * exists does it check that every entry row with a nonzero deemed-sale cost total also has a
 * tax-exclusive amount and a cost item type. endOperationTransaction then passes each saved
 * draft's id, or each deleted draft's org, project, scheme and version, to DeskServiceMediator.
 */
package kd.taxc.tcept.opplugin.draft;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

public class IncomeAdjustDraftOp extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("houseproject");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("entryentity1");
        // The entry field stxscosttotal is requested explicitly because the row check reads it
        // from each row of entryentity1.
        e.getFieldKeys().add("entryentity1.stxscosttotal");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                if ("save".equals(this.getOperateKey())) {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject data = dataEntity.getDataEntity();
                        Object org = data.get("org.id");
                        Object scheme = data.get("scheme.id");
                        Object houseproject = data.get("houseproject.id");
                        String version = data.getString("version");
                        Object billPkId = dataEntity.getBillPkId();
                        QFilter orgFilter = new QFilter("org", QCP.equals, org);
                        QFilter projectFilter = new QFilter("houseproject", QCP.equals, houseproject);
                        QFilter schemeFilter = new QFilter("scheme", QCP.equals, scheme);
                        // Leaving out the draft's own id lets an existing draft be saved again
                        // without matching itself.
                        QFilter otherBillFilter = new QFilter("id", QCP.not_equals, billPkId);
                        QFilter versionFilter = new QFilter("version", QCP.equals, version);


                        // Duplicate detection takes at most one matching draft, and only its
                        // project name goes into the error message.
                        DynamicObject draft = QueryServiceHelper.queryOne("tcept_inco_adj_draft",
                                "version,houseproject.name as project, scheme.name as scheme",
                                new QFilter[]{orgFilter, schemeFilter, projectFilter, otherBillFilter, versionFilter});
                        if (draft != null) {
                            String projectname = draft.getString("project");
                            // When no version name is found for the scheme and code, the raw
                            // version code is shown instead.
                            String versionName = SchemaDataService.queryVersionName((Long) scheme, version);
                            versionName = versionName == null ? version : versionName;
                            String message = String.format(ResManager.loadKDString("保存失败：“%1$s”在“%2$s”中已存在数据，请检查。", "IncomeAdjustDraftOp_0", "taxc-tcept", new Object[0]), versionName, projectname);
                            this.addFatalErrorMessage(dataEntity, message);
                            // A duplicate skips the row check, so a draft receives only one of the
                            // two errors.
                            continue;
                        }

                        // stxscosttotal （视同销售成本总额）不为空时，stxscostnotax（视同销售成本不含税金额）、costitemtype（视同销售成本项目类型）必须不为空
                        DynamicObjectCollection stxsEntry = data.getDynamicObjectCollection("entryentity1");
                        // A row fails when stxscosttotal is non-null and nonzero while
                        // stxscostnotax is zero or costitemtype is empty. For example, a total of
                        // 500 with a tax-exclusive amount of 0 fails. A total of 500 with 120 and
                        // a type set passes. A null or zero total is not checked.
                        for (DynamicObject entryRow : stxsEntry) {
                            if (entryRow.getBigDecimal("stxscosttotal") != null
                                    && entryRow.getBigDecimal("stxscosttotal").compareTo(BigDecimal.ZERO) != 0
                                    && (entryRow.getBigDecimal("stxscostnotax").compareTo(BigDecimal.ZERO) == 0
                                        || entryRow.get("costitemtype") == null)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“视同销售成本总额”不为空时，需录入“视同销售成本不含税金额”、“视同销售成本项目类型”的值后保存。", "IncomeAdjustDraftOp_1", "taxc-tcept", new Object[0]));
                                // break stops at the first failing row, so one message is added
                                // per draft however many rows fail.
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each saved draft is reported by its id. The "delete" key reports org, house project, scheme
     * and version instead, with one call per entity.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if("save".equals(e.getOperationKey())){
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long id = dataEntity.getLong("id");
                DeskServiceMediator.fireBillChange("tcept_inco_adj_draft", id);
            }
        }else if("delete".equals(e.getOperationKey())){
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long org = dataEntity.getLong("org.id");
                long project = dataEntity.getLong("houseproject.id");
                long scheme = dataEntity.getLong("scheme.id");
                String version = dataEntity.getString("version");
                DeskServiceMediator.fireBillDelete("tcept_inco_adj_draft", org, project, scheme, version);
            }
        }
    }

}
