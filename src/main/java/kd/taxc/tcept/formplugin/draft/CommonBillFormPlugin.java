/*
 * Fills and constrains the header of a draft bill whose org, project, scheme and version come
 * either from a launching desk or from computed defaults. afterCreateNewData takes one of two
 * paths. A desk launch copies the ids passed in the show parameters. Otherwise the org is
 * defaulted among permitted taxpayer orgs, then the project, scheme and first version are taken
 * from IncomeDraftService. Both paths finish by copying the scheme's clear period into
 * maxclearperiod and the project's swqsytfl. Lookups on project and scheme are filtered by what is
 * already chosen, and desk-launched bills get these fields locked after binding and on every item
 * click.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcept.business.draft.CommonGetModelService;
import kd.taxc.tcept.business.draft.IncomeDraftService;

public class CommonBillFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, CommonGetModelService{

	
	public static final String ORG = "org";
	public static final String PROJECT = "project";
	public static final String SCHEME = "scheme";
	public static final String VERSION = "version";
	/**
	 * Supplies the default project for an org and the default scheme for an org and project pair
	 * when a new bill is not launched from the desk.
	 */
	private IncomeDraftService incomeDraftService = new IncomeDraftService();
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit project = getControl(PROJECT);
		project.addBeforeF7SelectListener(this);
		BasedataEdit scheme = getControl(SCHEME);
		scheme.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setBaseFieldEnable();
	}
	
	  @Override
	    public void itemClick(ItemClickEvent evt) {
	        setBaseFieldEnable();
	    }
	    /**
	     * With fromDesk=true the four header fields were fixed by the caller, so they are
	     * disabled; called after binding and after every toolbar click.
	     */
	    public void setBaseFieldEnable() {
	        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
	        if ((Boolean)customParams.getOrDefault("fromDesk",Boolean.FALSE)) {
	            this.getView().setEnable(false, new String[]{ORG, PROJECT, SCHEME, VERSION});
	        }
	    }

	
	@Override
	public void afterCreateNewData(EventObject e) {
	    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

	    // Desk launch: the caller must pass org, project and scheme as numeric strings, because
	    // Long.parseLong throws on a missing or non-numeric value. The version is passed through
	    // as is.
	    if ((Boolean)customParams.getOrDefault("fromDesk",Boolean.FALSE)) {
	        this.getModel().setValue(ORG, Long.parseLong((String) customParams.get(ORG)));
	        this.getModel().setValue(PROJECT, Long.parseLong((String)customParams.get(PROJECT)));
	        this.getModel().setValue(SCHEME, Long.parseLong((String)customParams.get(SCHEME)));
	        this.getModel().setValue(VERSION,customParams.get(VERSION));

	        // A missing scheme yields "0", so maxclearperiod becomes 0 instead of failing the
	        // integer parse.
	        String clearperiod= getModelObjStringWithDefault(SCHEME,"clearperiod","0");
	        String swqsytfl= getModelObjString(PROJECT,"swqsytfl");

	        this.getModel().setValue("maxclearperiod",Integer.parseInt(clearperiod));
	        this.getModel().setValue("swqsytfl",swqsytfl);
	    } else {
	        // Defaulting of org, project, scheme and version is skipped entirely while the main
	        // org is being switched.
	        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
	        // 选择主组织期间不触发默认值
	        if(!"true".equals(isChangingMainOrg)){
	        	DynamicObject defaultorg = (DynamicObject) this.getModel().getValue("org");
	            // Starts from the org already on the model, else the request context's org, and
	            // lets setDefaultOrg choose among the permitted orgs.
	            Long org = defaultorg != null ?  defaultorg.getLong("id") : RequestContext.get().getOrgId();
	            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()),true);
	            List<Long> istaxpayers = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(col.stream().map(s -> s.getLong("id")).collect(Collectors.toList())).getData();
	            // Keeps only permitted orgs that are registered as taxpayers. For example,
	            // permitted ids {10, 20} with taxpayer ids {20} leave just 20 as a candidate.
	            col = col.stream().filter(s -> istaxpayers.contains(s.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
	            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
	            if(orgid != null) {
	               getModel().setValue("org", orgid);
	            }
	      }
	        // With no org, 0 is passed so the service can still be asked for a default project and
	        // scheme.
	        Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
		    Long defaultProjectId = this.incomeDraftService.getDefaultProject(orgId);
		    this.getModel().setValue("project", defaultProjectId);
		    this.getModel().setValue(SCHEME, this.incomeDraftService.getDefaultScheme(orgId, defaultProjectId));
		    DynamicObject scheme = (DynamicObject)this.getModel().getValue(SCHEME);
		    // The version defaults to the scheme's first entry, or null when there is no scheme or
		    // it has no entries.
		    List<ComboItem> comboItems = this.getVersionComboItemsList(scheme);
			this.getModel().setValue(VERSION, comboItems.isEmpty() ? null : comboItems.get(0).getValue());
	    	String clearperiod= getModelObjStringWithDefault(SCHEME,"clearperiod","0");
	    	String swqsytfl= getModelObjString(PROJECT,"swqsytfl");

	        this.getModel().setValue("maxclearperiod",Integer.parseInt(clearperiod));
	        this.getModel().setValue("swqsytfl",swqsytfl);
	    }
	}
	  /**
	   * These helpers read a basedata reference from the model and return a fallback instead of
	   * null: 0 for the id, "" or the given default for a string field.
	   */
	  public Long getModelObjLongId(String prop){
			return  Optional.ofNullable((DynamicObject)this.getModel().getValue(prop)).map(s -> s.getLong("id")).orElseGet(() -> 0L);

		}
	  public String getModelObjString(String prop,String name){
		  return  Optional.ofNullable((DynamicObject)this.getModel().getValue(prop)).map(s -> s.getString(name)).orElseGet(() -> "");
	  }

	  public String getModelObjStringWithDefault(String prop,String name,String defaultVal){
		  return  Optional.ofNullable((DynamicObject)this.getModel().getValue(prop)).map(s -> s.getString(name)).orElseGet(() -> defaultVal);
	  }

	public String getModelString(String prop){
		return  Optional.ofNullable((String)this.getModel().getValue(prop)).orElseGet(() -> "");
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// A project lookup needs an org. Without one it shows a tip and stops, with no filters
		// applied.
		if(PROJECT.equals(evt.getProperty().getName())) {
			DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
			if(org == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "CommonBillFormPlugin_0", "taxc-tcept"));
				evt.setCancel(true);
				return;
			}
			long orgid = org.getLong("id");
			ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
			QFilter orgFilter = new QFilter("taxorg", "=", orgid);
			QFilter statusFilter = new QFilter("status", "=", "C");
			QFilter groupFilter = new QFilter("group.number", "=", "001");
			QFilter enableFilter = new QFilter("enable", "=", "1");
			// Replaces any existing list filter with one combined condition: the org's projects
			// with status C, group 001 and enable 1. The group tree is also limited to node 001.
			listShowParameter.getListFilterParameter().setFilter(orgFilter.and(statusFilter).and(groupFilter).and(enableFilter));
		    List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
	        qFilters.add(new QFilter("number", "in", "001"));
		}
		// A scheme lookup needs both org and project, and each missing one gets its own tip.
		if(SCHEME.equals(evt.getProperty().getName())) {
			DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
			if(org == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "CommonBillFormPlugin_0", "taxc-tcept"));
				evt.setCancel(true);
				return;
			}
			DynamicObject project = (DynamicObject)this.getModel().getValue(PROJECT);
			if(project == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择“房地产项目”。", "CommonBillFormPlugin_1", "taxc-tcept"));
				evt.setCancel(true);
				return;
			}
			long orgid = org.getLong("id");
			long projectId = project.getLong("id");
			ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
			QFilter orgFilter = new QFilter("org", "in", orgid);
			QFilter projectFilter = new QFilter(PROJECT, "in", projectId);
		    listShowParameter.getListFilterParameter().setFilter(orgFilter.and(projectFilter));
		}
	}
	
	public List<ComboItem> getVersionComboItemsList(DynamicObject object) {
		// A null scheme gives an empty list. Otherwise each entryentity row becomes an item with
		// versionname as caption and versioncode as value.
		return Optional.ofNullable(object).map(s -> s.getDynamicObjectCollection("entryentity").stream().map(a -> new ComboItem(new LocaleString(a.getString("versionname")),a.getString("versioncode"))).collect(Collectors.toList())).orElseGet(() -> new ArrayList<ComboItem>());
	}
	
	public void setVersionComboItemsList(DynamicObject object) {
		ComboEdit control = getControl(VERSION);
		control.setComboItems(getVersionComboItemsList(object));
	}

}
