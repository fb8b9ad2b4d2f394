/*
 * Keeps a draft bill's org, house project, scheme and version header fields consistent with one
 * another, and limits what their lookup dialogs offer. When a user changes one of these fields,
 * propertyChanged fills the fields that depend on it. An org picks the first project for that org,
 * then the latest scheme for org and project, then that scheme's first version. A project refills
 * scheme and version, and a scheme refills version. All these writes sit between beginInit and
 * endInit. The version dropdown is then rebuilt from whatever scheme ends up on the model.
 * beforeF7Select narrows each lookup by the org and project already chosen.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.common.utils.OrgControlUtil;

/**
 * Registers itself as the before-lookup listener of the org, houseproject and scheme fields, so
 * one beforeF7Select serves all three.
 */
public class AbstractDraftBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	/**
	 * Model property keys shared by the cascade, the lookup filters and the dropdown code.
	 */
	public static final String SCHEME = "scheme";
	public static final String VERSION = "version";
	public static final String SAMECLEAROFCOST = "sameclearofcost";
	public static final String CLEARPERIOD = "clearperiod";
	
	public void setVersionComboItemsList(DynamicObject object) {
		ComboEdit control = getControl(VERSION);
		control.setComboItems(getVersionComboItemsList(object));
		
	}
	
	/**
	 * Turns each row of the scheme's entryentity into a dropdown item, with versionname as caption
	 * and versioncode as value, in row order; a null scheme gives an empty list.
	 */
	public List<ComboItem> getVersionComboItemsList(DynamicObject object) {
		if(object != null) {
			return object.getDynamicObjectCollection("entryentity").stream().map(s -> new ComboItem(new LocaleString(s.getString("versionname")),s.getString("versioncode"))).collect(Collectors.toList());
		} else {
			return new ArrayList<ComboItem>();
		}
	}
	
	/**
	 * Same mapping as the DynamicObject overload, but loads the scheme by primary key first; a
	 * null key gives an empty list without querying.
	 */
	public List<ComboItem> getVersionComboItemsList(Long schemePk) {
		if(schemePk != null) {
			DynamicObject dynamicObject = SchemaDataService.querySchemeSingle(schemePk);
			return dynamicObject.getDynamicObjectCollection("entryentity").stream().map(s -> new ComboItem(new LocaleString(s.getString("versionname")),s.getString("versioncode"))).collect(Collectors.toList());
		} else {
			return new ArrayList<ComboItem>();
		}
	}
	  @Override
	    public void itemClick(ItemClickEvent evt) {
	        setBaseFieldEnable();
	    }
	    /**
	     * A form opened with custom param fromDesk=true has its org, project, scheme and version
	     * fixed by the caller, so those fields are disabled; runs on every toolbar item click.
	     */
	    public void setBaseFieldEnable() {
	        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
	        if ((Boolean)customParams.getOrDefault("fromDesk",Boolean.FALSE)) {
	            this.getView().setEnable(false, new String[]{"org", "houseproject", "scheme", VERSION});
	        }
	    }
	    
		public void registerListener(EventObject e) {
			super.registerListener(e);
			BasedataEdit houseproject = this.getView().getControl("houseproject");
			houseproject.addBeforeF7SelectListener(this);
			BasedataEdit scheme = this.getView().getControl("scheme");
			scheme.addBeforeF7SelectListener(this);
			BasedataEdit org = this.getView().getControl("org");
			org.addBeforeF7SelectListener(this);
		}
		public Long getOrgid() {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			
			return org == null ? null : org.getLong("id");
		}
		public Long getProjectId() {
			DynamicObject houseproject = (DynamicObject) this.getModel().getValue("houseproject");
			
			return houseproject == null ? null : houseproject.getLong("id");
		}
		public String getVersion() {
			return (String) this.getModel().getValue(VERSION);
		}
		public Long getSchemeId() {
			DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
			
			return scheme == null ? null : scheme.getLong("id");
		}
		/**
		 * Falls back to 1 when no clear period is set, so callers always get a usable period
		 * count.
		 */
		public int getClearPeriod() {
			Object clearperiod = this.getModel().getValue(CLEARPERIOD);
			return clearperiod == null ? 1 : (int)clearperiod;
		}
		/**
		 * Falls back to "1" when the project value is empty.
		 */
		public String getSwytfl() {
			Object swqsytfl = this.getModel().getValue("swqsytfl");
			return swqsytfl == null ? "1" : (String)swqsytfl;
		}
		
		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			String entityId = this.getView().getEntityId();
			String name = e.getProperty().getName();
			// Only these three header fields drive the cascade; the first entry of the change set
			// carries the new and old values.
			if("org".equals(name) || "houseproject".equals(name) || SCHEME.equals(name)) {
				ChangeData changeData = e.getChangeSet()[0];
				DynamicObject newValue = (DynamicObject)changeData.getNewValue();
				DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
				IDataModel model = this.getModel();
				// All dependent writes happen inside the model's init bracket, which endInit
				// closes before the dropdown and panel are refreshed.
				model.beginInit();
				
				if("org".equals(name)) {
					// Clearing the org clears everything that depends on it: project, scheme, the
					// cost-adjust flag and version.
					if(newValue == null) {
						model.setValue("houseproject", null);
						model.setValue(SCHEME, null);
						setSameClearOfcostValue(entityId, model, null);
						model.setValue(VERSION, null);
						
					} else {
						// Chains from the new org: first project of the org, then the latest
						// scheme for that org and project, then the scheme's first version.
						Long houseproject = TaxProjectDataService.queryFirstProjectByOrg(this.getOrgid());
						Long scheme = SchemaDataService.queryLastScheme(this.getOrgid(), houseproject);
						
						List<ComboItem> comboItems = this.getVersionComboItemsList(scheme);
						// The default version is the first dropdown value. For example, a scheme
						// with entries V1 and V2 yields V1, and a scheme with no entries yields
						// null.
						String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
						model.setValue("houseproject", houseproject);
						model.setValue(SCHEME, scheme);
						model.setValue(VERSION, version);
						setSameClearOfcostValue(entityId, model, scheme);
					}
					// Read back after the scheme was written above, so the clear period and
					// swqsytfl follow the newly chosen scheme and project, or the cleared ones.
					this.getModel().setValue(CLEARPERIOD, SchemaDataService.querySchemeClearperiod(this.getSchemeId()));
					this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()));
				} else if("houseproject".equals(name)){
					
					if(newValue == null) {
						model.setValue(SCHEME, null);
						model.setValue(VERSION, null);
						setSameClearOfcostValue(entityId, model, null);
					} else {
					
						// Re-derives the scheme from the current org and the new project. Unlike
						// the org branch, the clear period is refreshed only when a project is
						// present.
						Long scheme = SchemaDataService.queryLastScheme(this.getOrgid(), this.getProjectId());
						List<ComboItem> comboItems = this.getVersionComboItemsList(scheme);
						String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
						model.setValue(SCHEME, scheme);
						model.setValue(VERSION, version);
						setSameClearOfcostValue(entityId, model, scheme);
						
						this.getModel().setValue(CLEARPERIOD, SchemaDataService.querySchemeClearperiod(scheme));
					}
					String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId());
					this.getModel().setValue("swqsytfl", swqsytfl);
				} else if(SCHEME.equals(name)) {
					// A scheme change touches only version, the cost-adjust flag and clear period;
					// org and project stay as they are.
					if(newValue == null) {
						model.setValue(VERSION, null);
					} else {
						List<ComboItem> comboItems = this.getVersionComboItemsList(this.getSchemeId());
						String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
						model.setValue(VERSION, version);
					}
					setSameClearOfcostValue(entityId, model, this.getSchemeId());
					this.getModel().setValue(CLEARPERIOD, SchemaDataService.querySchemeClearperiod(this.getSchemeId()));
				}
				model.endInit();
				// Rebuilds the dropdown from the scheme now on the model, so its items match the
				// version value written above, then redraws the fs_baseinfo panel.
				this.setVersionComboItemsList(this.getSchemeId());
				this.getView().updateView("fs_baseinfo");
			}
		}
		
		protected void setSameClearOfcostValue(String entityId,IDataModel model, Long scheme) {
			// Only the cost-adjustment draft form carries sameclearofcost. It receives the
			// scheme's value, or null when there is no scheme.
			if("tcept_cost_adj_draft".equals(entityId)){
				String sameclearofcost = Optional.ofNullable(scheme).map(a -> SchemaDataService.queryScheme(a)).map(a -> a.getString(SAMECLEAROFCOST)).orElseGet(() -> null);
				model.setValue(SAMECLEAROFCOST, sameclearofcost);
			}
		}
	
		public void setVersionComboItemsList(Long schemePk) {
			ComboEdit control = getControl(VERSION);
			control.setComboItems(getVersionComboItemsList(schemePk));
			
		}
		@Override
		public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
			String name = beforeF7SelectEvent.getProperty().getName();
			// Matched by prefix, so any field whose name begins with houseproject gets the same
			// org-bound filtering.
			if (name.startsWith("houseproject")) {
				if (this.getOrgid() == null) {
		            this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。",
		                "AbstractDraftBillEditPlugin_0", "taxc-tcept", new Object[0]));
		            beforeF7SelectEvent.setCancel(true);
		        }
				// Limits projects to the chosen tax org and to group 001, both in the list and in
				// its group tree, and asks the dialog to focus a fixed tree node.
				QFilter orgFilter  = new QFilter("taxorg", "=", getOrgid());
				beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		        List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
		        qFilters.add(new QFilter("number", "in", "001"));
		        listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", "=", "001"));
		        beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId","1888314377338207232");
			}
			if(name.startsWith(SCHEME)) {
				// A scheme belongs to an org and project pair, so both must be chosen before the
				// lookup is meaningful.
				if(this.getOrgid() == null || this.getProjectId() == null) {
					 this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”和“房地产项目”。",
				                "AbstractDraftBillEditPlugin_1", "taxc-tcept", new Object[0]));
				        beforeF7SelectEvent.setCancel(true);
				}
				
				QFilter orgFilter  = new QFilter("org", "=", getOrgid());
				QFilter projectFilter  = new QFilter("project", "=", getProjectId());
				beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
				beforeF7SelectEvent.getCustomQFilters().add(projectFilter);
			}
			if (name.startsWith("org")) {
	            // Limits the org lookup to the orgs the current user has permission on.
	            List<Long> permOrgs = OrgControlUtil.getPermOrgs(this.getView());
	            QFilter permOrgFilter  = new QFilter("id", "in", permOrgs);
	            beforeF7SelectEvent.getCustomQFilters().add(permOrgFilter);
	        }
		}
		
}
