/*
 * The getters read the wizard's state each time they are called, so subclasses see its current
 * values rather than a copy taken when the page opened. getMaxPeriod asks the entity metadata how
 * many period columns exist, while each subclass decides how many of them to show. getAnyPeriodKey
 * names the field used for counting and may be overridden.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the cost split step pages shown inside the wizard (tcept_cost_split_page). The wizard
 * passes org, project and scheme as custom params and keeps the clear period count and the
 * project's classification (swqsytfl) on its own model; the getters read them on demand.
 */
public abstract class AbstractCostSplitRateForm extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 子类按字段追加过滤
	}

	/**
	 * The wizard's clear period count as numeric text.
	 */
	protected String getClearPeriod() {
		// Needs a parent view and a set clearperiod, because toString is called on the value
		// directly. Callers parse the text, as CostSplitPeriodRateFormPlugin.getMax does.
		return getView().getParentView().getModel().getValue("clearperiod").toString();
	}

	/**
	 * The wizard's project classification: "0", "1", "2" or null.
	 */
	protected String getSwqsytfl() {
		return (String) getView().getParentView().getModel().getValue("swqsytfl");
	}

	/**
	 * The org id as text, "0" when the wizard has none.
	 */
	protected String getOrgid() {
		// The cast needs the org param to be text. A missing key yields null.
		return (String) getView().getFormShowParameter().getCustomParams().get("org");
	}

	/**
	 * The number of period columns the form has: i counts up while the form has the field
	 * getAnyPeriodKey() + i.
	 */
	protected int getMaxPeriod() {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getView().getEntityId());
		int max = 0;
		// Probes name1, name2 and so on, and stops at the first gap. With splitrate1 to
		// splitrate10 present the result is 10, and a missing splitrate1 gives 0 even if later
		// columns exist.
		while (entityType.findField(getAnyPeriodKey() + (max + 1)) != null) {
			max++;
		}
		return max;
	}

	/**
	 * A field that has one column per period, suffixed 1..n.
	 */
	public String getAnyPeriodKey() {
		return "splitrate";
	}

	protected boolean isViewStatus() {
		return getView().getFormShowParameter().getStatus() == OperationStatus.VIEW;
	}
}
