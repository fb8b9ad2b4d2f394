/*
 * Runs after the operation's transaction, once for each bill in the batch, and chooses its action
 * by the operation key. Keys other than save and delete are ignored.
 */
package kd.taxc.tcept.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

/**
 * Reports saved or deleted papers that have no op checks of their own (income book, pre-paid
 * measurement, liquidation table, other-adjustments draft) to the workbench. The bill number is the
 * entity's key; the liquidation table keeps its project in houseproject, the others in project.
 */
public class DeskBillSyncOp extends AbstractOperationServicePlugIn {

    /**
     * A save is reported by bill id. A delete is reported by org, project, scheme and version,
     * since the removed bill's id no longer resolves to data.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The entity name serves as the bill number, so the workbench tells papers apart by
            // entity type.
            String billNumber = dataEntity.getDataEntityType().getName();
            if ("save".equals(e.getOperationKey())) {
                DeskServiceMediator.fireBillChange(billNumber, dataEntity.getLong("id"));
            } else if ("delete".equals(e.getOperationKey())) {
                // The check picks whichever property the entity has, so the liquidation table
                // reads houseproject.id and the others read project.id.
                String project = dataEntity.containsProperty("houseproject") ? "houseproject" : "project";
                DeskServiceMediator.fireBillDelete(billNumber, dataEntity.getLong("org.id"), dataEntity.getLong(project + ".id"),
                        dataEntity.getLong("scheme.id"), dataEntity.getString("version"));
            }
        }
    }
}
