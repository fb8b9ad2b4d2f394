/*
 * Operation plugin for cost adjustment drafts that checks drafts on save and reports changes to
 * the workbench after the transaction. On "save" the validator checks each draft in turn. The
 * reclassification rows' tax-inclusive and tax-exclusive manual adjustments must each sum to zero.
 * No other draft may share the same org, scheme, house project and version. The first failing
 * check adds a fatal error and skips the rest for that draft. endOperationTransaction then
 * notifies DeskServiceMediator, by id for saves and by the identifying fields for "delete".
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

public class CostAdjustDraftOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the house project, scheme, version and the entry collection that the validator and the
     * end-of-transaction hook read.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("houseproject");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("entryentity1");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                if ("save".equals(this.getOperateKey())) {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObjectCollection entryentity1 = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity1");
                        // Sums sgtzzhsje1 over rows whose costadtype1 is "cfl"; other rows are
                        // ignored. For example, cfl rows of +100 and −100 sum to 0 and pass, while
                        // +100 and −60 sum to 40, and the message reports "40" through
                        // toPlainString. With no cfl rows the sum stays ZERO and the check passes.
                        BigDecimal total = entryentity1.stream()
                                .filter(a -> "cfl".equals(a.getString("costadtype1")))
                                .map(a -> a.getBigDecimal("sgtzzhsje1"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // compareTo is used instead of equals, so a scale difference such as 0.00
                        // against 0 still counts as zero.
                        if (total.compareTo(BigDecimal.ZERO) != 0) {
                            String message = String.format(ResManager.loadKDString("“重分类”中的“手工调整值-含税金额”合计值=%1$s，请调整合计值为0。", "CostAdjustDraftOp_0", "taxc-tcept", new Object[0]), total.toPlainString());
                            this.addFatalErrorMessage(dataEntity, message);
                            // continue stops the remaining checks for this draft, so each draft
                            // gets at most one error from this validator.
                            continue;
                        }
                        // Same zero-sum rule for the tax-exclusive field sgtzzbhsje1, reached only
                        // when the tax-inclusive total is already zero.
                        total = entryentity1.stream()
                                .filter(a -> "cfl".equals(a.getString("costadtype1")))
                                .map(a -> a.getBigDecimal("sgtzzbhsje1"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (total.compareTo(BigDecimal.ZERO) != 0) {
                            String message = String.format(ResManager.loadKDString("“重分类”中的“手工调整值-不含税金额”合计为：%1$s，请调整合计值为0。", "CostAdjustDraftOp_1", "taxc-tcept", new Object[0]), total.toPlainString());
                            this.addFatalErrorMessage(dataEntity, message);
                            continue;
                        }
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
                        // without matching itself as a duplicate.
                        QFilter otherBillFilter = new QFilter("id", QCP.not_equals, billPkId);
                        QFilter versionFilter = new QFilter("version", QCP.equals, version);
                        // Any other draft with the same org, scheme, house project and version
                        // code is a duplicate. queryOne fetches one match, and only its project
                        // name is used in the message.
                        DynamicObject draft = QueryServiceHelper.queryOne("tcept_cost_adj_draft",
                                "version,houseproject.name as project, scheme.name as scheme",
                                new QFilter[]{orgFilter, schemeFilter, projectFilter, otherBillFilter, versionFilter});
                        if (draft != null) {
                            String projectname = draft.getString("project");
                            // The version name is looked up for the scheme and version code. When
                            // that lookup returns null, the raw version code is shown instead.
                            String versionName = SchemaDataService.queryVersionName((Long) scheme, version);
                            versionName = versionName == null ? version : versionName;
                            String message = String.format(ResManager.loadKDString("保存失败：“%1$s”在“%2$s”中已存在数据，请检查。", "CostAdjustDraftOp_2", "taxc-tcept", new Object[0]), versionName, projectname);
                            this.addFatalErrorMessage(dataEntity, message);
                            continue;
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs after validation inside the transaction. Each saved draft is reported by its id. The
     * "delete" key reports org, house project, scheme and version instead of the id.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if("save".equals(e.getOperationKey())){
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long id = dataEntity.getLong("id");
                DeskServiceMediator.fireBillChange("tcept_cost_adj_draft", id);
            }
        }else if("delete".equals(e.getOperationKey())){
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long org = dataEntity.getLong("org.id");
                long project = dataEntity.getLong("houseproject.id");
                long scheme = dataEntity.getLong("scheme.id");
                String version = dataEntity.getString("version");
                DeskServiceMediator.fireBillDelete("tcept_cost_adj_draft", org, project, scheme, version);
            }
        }
    }

}
