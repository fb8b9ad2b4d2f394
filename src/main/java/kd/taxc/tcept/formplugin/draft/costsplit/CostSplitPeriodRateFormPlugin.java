package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;

/**
 * Step 1 of the cost split wizard (tcept_cost_split_peri_rat): per group of cost items a split
 * method, a base per period (basenum1..n) and the period rates computed from them (splitrate1..n).
 */
public class CostSplitPeriodRateFormPlugin extends AbstractCostSplitRateForm {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object mainbillpk = customParams.get("mainbillpk");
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
        for (int i = Integer.parseInt(getClearPeriod()) + 1; i <= getMaxPeriod(); i++) {
            getView().setVisible(Boolean.FALSE, "basenum" + i, "splitrate" + i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 新行分配行标识
        if ((long) getModel().getValue("rowid", rowIndex) == 0L) {
            getModel().setValue("rowid", DBUtils.getLongId("t_tcept_cbftdg_fqj_bl"), rowIndex);
        }
        if (name.startsWith("basenum") && !"basenum0".equals(name)) {
            int max = Integer.parseInt(getClearPeriod());
            BigDecimal basenumHj = BigDecimal.ZERO;
            for (int i = max; i > 0; i--) {
                basenumHj = basenumHj.add((BigDecimal) getModel().getValue("basenum" + i, rowIndex));
            }
            getModel().setValue("basenum0", basenumHj, rowIndex);
            // As in step 2: rates to four decimals half-up, period 1 takes the remainder so they add up to 1.
            BigDecimal splitrateHj = BigDecimal.ZERO;
            for (int i = max; i > 0; i--) {
                BigDecimal splitrate = BigDecimal.ZERO;
                if (basenumHj.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal basenum = (BigDecimal) getModel().getValue("basenum" + i, rowIndex);
                    splitrate = i == 1 ? BigDecimal.ONE.subtract(splitrateHj) : basenum.divide(basenumHj, 4, BigDecimal.ROUND_HALF_UP);
                    splitrateHj = splitrateHj.add(splitrate);
                }
                getModel().setValue("splitrate" + i, splitrate, rowIndex);
            }
        }
        // 通知向导第三步重新计算
        if (getView().getParentView() != null) {
            getView().getParentView().getPageCache().put("manualinfochange", "1");
            getView().sendFormAction(getView().getParentView());
        }
    }
}
