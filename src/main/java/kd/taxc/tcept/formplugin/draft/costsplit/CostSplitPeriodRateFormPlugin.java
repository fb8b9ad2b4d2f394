/*
 * Opening loads saved rows from the draft table by the main bill id, or by the originalbilid param
 * when no main bill is given. Binding hides the period columns beyond the scheme's period count.
 * Each edit first gives a new row an id from its table's sequence and then lets step 2 recompute
 * the rates. getMax ties the visible columns to the wizard's clearperiod.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;

/**
 * Step 1 of the cost split wizard (tcept_cost_split_peri_rat): per group of cost items a split
 * method, a base per period (basenum1..n) and the period rates computed from them (splitrate1..n).
 * The rates are computed by step 2's propertyChanged, over the scheme's clear periods instead of
 * the four tax state columns; step 2's data loading and column set-up are replaced, not extended.
 */
public class CostSplitPeriodRateFormPlugin extends CostSplitTaxRateFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object mainbillpk = customParams.get("mainbillpk");
        // The param may arrive as the text "null", which counts as missing. Example: mainbillpk
        // "null" with originalbilid 123 loads bill 123.
        Object billpk = mainbillpk != null && !"null".equals(mainbillpk) ? mainbillpk : customParams.get("originalbilid");
        // After a reset the rows start empty; otherwise the saved rows (one per rowid and period) show again.
        if (billpk != null && !"1".equals(customParams.get("reset"))) {
            CostSplitDraftService.paddingDataDbToForm(getModel().getEntryEntity("entryentity"),
                    CostSplitDraftService.getDraftDataPeriodRateEntryByPk(billpk.toString()), "rowid", "period",
                    CostSplitFieldMappingEnum.getAllConvertColumnByForm(CostSplitDraftService.STEP_FORM1), null);
            getView().updateView("entryentity");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 隐藏超出清算期数的期间列
        for (int i = getMax() + 1; i <= getMaxPeriod(); i++) {
            getView().setVisible(Boolean.FALSE, "basenum" + i, "splitrate" + i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 新行分配行标识
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // A new row has rowid 0 and gets a fresh id here before step 2 runs, so saved rows keyed
        // by rowid and period stay apart. The cast assumes rowid is never null.
        if ((long) getModel().getValue("rowid", rowIndex) == 0L) {
            getModel().setValue("rowid", DBUtils.getLongId("t_tcept_cbftdg_fqj_bl"), rowIndex);
        }
        super.propertyChanged(e);
    }

    /**
     * One basenum/splitrate pair per clear period of the scheme.
     */
    @Override
    public int getMax() {
        // Throws NumberFormatException if clearperiod is not numeric text.
        return Integer.parseInt(getClearPeriod());
    }
}
