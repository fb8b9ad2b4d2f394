/*
 * Drives a tax-rate cost-split form. On opening, it reloads saved draft rows from a main bill or
 * original bill id unless a reset flag is passed, then shows or hides the second and third
 * base/rate column pairs according to getSwqsytfl. After binding, it refills clearterm1 from the
 * clear period. Editing any basenum field recomputes that row's total and split rates, and every
 * property change flags the parent view's page cache so the parent learns of manual edits.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;

/**
 * @功能描述: 税费分摊税率
 */
public class CostSplitTaxRateFormPlugin extends AbstractCostSplitRateForm implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 分摊方法
		BasedataEdit costsplitmethod = getView().getControl("costsplitmethod1");
		// The listener is attached only when the form actually contains the costsplitmethod1
		// control.
		if (costsplitmethod != null) {
			costsplitmethod.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String name = beforeF7SelectEvent.getProperty().getName();
		// 分摊方法
		if (name.startsWith("costsplitmethod1")) {
			// 过滤当前组织的数据
			Long org = Long.parseLong(getOrgid());
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("tcept_cost_allo_meth", org);
			beforeF7SelectEvent.getCustomQFilters().add(qFilter);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 表单自定义参数接收上一页面传递的参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object mainbillpk = customParams.get("mainbillpk");
		String originalbilid = (String) customParams.get("originalbilid");
		String reset = (String) customParams.get("reset");
		Object billpk = null;
		// The main bill id wins over originalbilid, and the literal text "null" counts as absent.
		if (mainbillpk!=null && !"null".equals(mainbillpk)) {
			//有主单据，则使用主单据id回显
			billpk = mainbillpk;
		} else if (originalbilid != null) {
			//用originalbilid回显
			billpk = originalbilid;
		}
		// A reset value of "1" skips reloading, so the form keeps its fresh blank rows.
		if (billpk != null && !"1".equals(reset)) {
			// Copies the draft's entryentity1 rows into the form's entryentity through the column
			// mapping for tcept_cost_split_taxt_rat, with a no-op per-row callback; updateView
			// then refreshes the grid.
			DynamicObject draftData = CostSplitDraftService.getDraftDataByPk(billpk.toString());
			// 附表数据
			DynamicObjectCollection draftEntry1 = draftData.getDynamicObjectCollection("entryentity1");
			// 设置附表数据回显值
			CostSplitDraftService.paddingDataDbToForm(getModel().getEntryEntity("entryentity"),
					draftEntry1, "id", "",
					CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_taxt_rat"),
					(m, n) -> {
					});
			getView().updateView("entryentity");
		}

		// 根据swqsytfl控制分录字段显示
		String swqsytfl = getSwqsytfl();
		// "0" shows pair 3 and hides pair 2, "2" does the reverse, and any other value, including
		// null, shows both pairs.
		if ("0".equals(swqsytfl)) {
			this.getView().setVisible(Boolean.TRUE,
					new String[] { "basenum" + 3, "splitrate" + 3 });
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "basenum" + 2, "splitrate" + 2 });
		}else if("2".equals(swqsytfl)) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "basenum" + 3, "splitrate" + 3 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { "basenum" + 2, "splitrate" + 2 });
		}else {
			this.getView().setVisible(Boolean.TRUE,
					new String[] { "basenum" + 2, "splitrate" + 2 });
			this.getView().setVisible(Boolean.TRUE,
					new String[] { "basenum" + 3, "splitrate" + 3 });
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		updateClearPeriodCombo();
	}



	private void updateClearPeriodCombo() {
		// The combo items are replaced only when the clear period yields a non-empty list;
		// otherwise the existing items stay.
		int Cop = Integer.parseInt(getClearPeriod());
		List<ComboItem> clearterms = SchemaDataService.getItemsByClearPeriod(Cop);
		if(EmptyCheckUtils.isNotEmpty(clearterms)){
			ComboEdit mulComboEdit1 = getView().getControl("clearterm1");
			mulComboEdit1.setComboItems(clearterms);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (name.startsWith("basenum")) {
			// Only the row of the first change in the set is recomputed.
			ChangeData changeData = e.getChangeSet()[0];
			int rowIndex = changeData.getRowIndex();
			BigDecimal basenumHj = BigDecimal.ZERO;
			int max = this.getMax();
			// Sums basenum1 through basenum4 (the bound comes from getMax) into the total that is
			// stored in basenum0.
			for (int i = max; i > 0; i--) {
				BigDecimal basenum = (BigDecimal) this.getModel().getValue("basenum" + i, rowIndex);
				basenumHj = basenumHj.add(basenum);
			}
			this.getModel().setValue("basenum" + "0", basenumHj, rowIndex);
			BigDecimal splitrateHj = BigDecimal.ZERO;
			for (int i = max; i > 0; i--) {
				if (basenumHj.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal basenum = (BigDecimal) this.getModel().getValue("basenum" + i, rowIndex);
					// Columns run from 4 down to 1, so column 1 takes the rounding remainder and
					// the rates add up to exactly 1. For example, bases 1,1,1,0 give rates 0.3334,
					// 0.3333, 0.3333 and 0.
					BigDecimal splitrate = basenum.divide(basenumHj, 4, RoundingMode.HALF_UP);
					if (i == 1) {
						this.getModel().setValue("splitrate" + i,
								BigDecimal.ONE.subtract(splitrateHj), rowIndex);
					} else {
						this.getModel().setValue("splitrate" + i, splitrate, rowIndex);
						splitrateHj = splitrateHj.add(splitrate);
					}
				} else {
					// A zero total sets every rate to zero instead of dividing by zero.
					this.getModel().setValue("splitrate" + i, BigDecimal.ZERO, rowIndex);
				}
			}
		}
		// This runs for every property change, not only basenum edits.
		if (null != this.getView().getParentView()) {
			this.getView().getParentView().getPageCache().put("manualinfochange", "1");
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	/**
	 * Sets the highest column number used by the base and rate loops.
	 */
	public int getMax() {
		return 4;
	}

}
