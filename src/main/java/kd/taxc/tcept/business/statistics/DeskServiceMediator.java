/*
 * Static entry points forward save and delete events to a new DeskService on each call, so no desk
 * state is kept between calls.
 */
package kd.taxc.tcept.business.statistics;

/**
 * Passes the save and delete events of the working papers to the desk, which keeps its bill
 * records in step. The op plug-ins call it inside the saving transaction, and CostSplitDraftService
 * inside its own transaction around the save, so a failure rolls the save back. The re-fetches of
 * PreLandMeasureService, LandValueTaxLiquCalcService, CostAdjustDraftService and
 * QiTaAdjustDraftService call it after their save operation has succeeded, outside its
 * transaction, so a failure there leaves the save in place.
 */
public class DeskServiceMediator {

    /**
     * 单据保存后同步工作台记录
     */
    public static void fireBillChange(String billNumber, Long billId) {
        new DeskService().respondBillChange(billNumber, billId);
    }

    /**
     * 单据删除后重置工作台记录
     */
    public static void fireBillDelete(String billNumber, Long org, Long project, Long scheme, String version) {
        // After a delete, the desk record is identified by org, project, scheme and version rather
        // than by the bill id.
        new DeskService().respondBillDelete(billNumber, org, project, scheme, version);
    }
}
