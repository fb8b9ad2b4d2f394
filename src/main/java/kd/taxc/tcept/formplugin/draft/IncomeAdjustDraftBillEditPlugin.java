/*
 * Drives the edit form of an income adjustment draft bill that has a header (org, houseproject,
 * scheme, version) and three entry grids whose field keys differ only by a suffix: "", "1" or "2".
 * A new bill takes its header from the caller's custom parameters or from the user's default org.
 * Binding then rebuilds the tax type, clear term and version combos from that header. Changing
 * org, project or scheme empties all three grids. Lookups on sell type and cost item fields are
 * narrowed to that header. Each row's whethertax field is kept in step with its taxtype: "04" or
 * empty leaves it editable, and any other value locks it.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 * @apiNote 收入调整明细表编辑表单
 */
public class IncomeAdjustDraftBillEditPlugin extends AbstractDraftBillEditPlugin implements BeforeF7SelectListener {
    // 注册监听事件
    @Override
    public void registerListener(EventObject e) {
        // The three selltype fields and costitemtype route their lookups to beforeF7Select below,
        // which adds the header-based filters.
        super.registerListener(e);
        BasedataEdit base = this.getView().getControl("costitemtype");
        base.addBeforeF7SelectListener(this);
        BasedataEdit selltype = this.getView().getControl("selltype");
        selltype.addBeforeF7SelectListener(this);
        BasedataEdit selltype1 = this.getView().getControl("selltype1");
        selltype1.addBeforeF7SelectListener(this);
        BasedataEdit selltype2 = this.getView().getControl("selltype2");
        selltype2.addBeforeF7SelectListener(this);
    }

    //新建后事件
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The "true" branch runs while the main org is being changed and only clears the fields
        // that depend on it. Otherwise the header is filled in.
        if (!"true".equals(this.getModel().getContextVariable("isChangingMainOrg"))) {
            Long orgid = null;
            Long project = null;
            Long scheme = null;
            String version = null;
            // Both org and project must be present to take this branch. Scheme is then parsed as
            // well, so a missing or non-numeric scheme string makes parseLong throw, and a
            // non-String value fails the cast.
            if (customParams.get("org") != null && customParams.get("project") != null) {
                orgid = Long.parseLong((String) customParams.get("org"));
                project = Long.parseLong((String) customParams.get("project"));
                scheme = Long.parseLong((String) customParams.get("scheme"));
                version = (String) customParams.get("version");
            } else {
                DynamicObject defaultorg = (DynamicObject) this.getModel().getValue("org");
                // Falls back to the request's org when the form has no org yet.
                Long org = defaultorg != null ? defaultorg.getLong("id") : RequestContext.get().getOrgId();
                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
                orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
                // With no usable org the method returns here, which also skips the version combo
                // rebuild at the end.
                if (orgid == null) {
                    return;
                }
                Boolean approve = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
                // An org that fails the taxpayer check is cleared, and the rest of the defaults
                // are left unset.
                if (!approve) {
                    this.getModel().setValue("org", null);
                    return;
                }
                // Defaults chain from org to project to scheme. The version becomes the first
                // combo item for that scheme, or null when the scheme yields no items.
                project = TaxProjectDataService.queryFirstProjectByOrg(orgid);
                scheme = SchemaDataService.queryLastScheme(orgid, project);
                List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
            }
            this.getModel().setValue("org", orgid);
            this.getModel().setValue("houseproject", project);
            this.getModel().setValue("scheme", scheme);
            this.getModel().setValue("version", version);
            // These two are derived through the inherited project and scheme getters, after
            // houseproject and scheme have been written above.
            this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()));
            this.getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(this.getSchemeId()));
        } else {
            // Clears the dependent header fields so they are chosen again for the new org.
            this.getModel().setValue("houseproject", (Object) null);
            this.getModel().setValue("scheme", (Object) null);
            this.getModel().setValue("version", (Object) null);
        }

        // Runs on both branches; in the clearing branch the scheme is null at this point.
        this.setVersionComboItemsList((DynamicObject) this.getModel().getValue("scheme"));
    }

    //复制后事件
    public void afterCopyData(EventObject e) {
    	// Writes straight to the data entity rather than through getModel().setValue. A copied
    	// bill keeps no scheme, and every row in all three grids restarts with clear term "01".
    	this.getModel().getDataEntity().set("scheme", null);
    	DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
    	for (DynamicObject dynamicObject : entryentity) {
    		dynamicObject.set("clearterm", "01");
		}
    	
    	DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
    	for (DynamicObject dynamicObject : entryentity1) {
    		dynamicObject.set("clearterm1", "01");
		}
    	
    	DynamicObjectCollection entryentity2 = this.getModel().getEntryEntity("entryentity2");
    	for (DynamicObject dynamicObject : entryentity2) {
    		dynamicObject.set("clearterm2", "01");
		}
    }


    // 绑定数据后事件
    @Override
    public void afterBindData(EventObject e) {
        // Combos are rebuilt before the whethertax visibility and enable state are applied to the
        // bound rows.
        updateTaxTypeCombo();
        updateClearPeriodCombo();
        this.setVersionComboItemsList((DynamicObject) this.getModel().getValue("scheme"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A "fromDesk" parameter must be a Boolean if present; when it is true, the four header
        // fields are locked.
        if ((Boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"org", "houseproject", "scheme", "version"});
        }
        controlSfjsVisible();
        controlSfjsEnable();
    }

    // 根据方案的reshareofunclear设置控制"是否参与计算应纳税所得额"字段是否显示，取值为not时不展示
    private void controlSfjsVisible() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        // A null scheme leaves this empty, so the whethertax columns stay visible; they are hidden
        // only when the value is exactly "not".
        String reshareofunclear = "";
        if (scheme != null) {
            reshareofunclear = scheme.getString("reshareofunclear");
        }
        this.getView().setVisible(!"not".equals(reshareofunclear), new String[]{"whethertax", "whethertax1", "whethertax2"});
    }

    // 是否参与计算字段默认是否可编辑
    private void controlSfjsEnable() {
        String status = (String) this.getModel().getValue("billstatus");
        // Bills with status "B" or "C" are skipped, so their row enable state is left as the form
        // set it.
        if (!"B".equals(status) && !"C".equals(status)) {

            List<String> list = Arrays.asList("entryentity", "entryentity1", "entryentity2");

            for (String s : list) {
                // Stripping the prefix yields the suffix, e.g. "entryentity2" gives "2". A row in
                // that grid whose taxtype2 is "04" or empty then gets whethertax2 enabled, and any
                // other value disables it.
                String suffix = s.replace("entryentity", "");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity" + suffix);
                for (int rowIndex = 0; rowIndex < entryEntity.size(); ++rowIndex) {
                    String newValue = entryEntity.get(rowIndex).getString("taxtype" + suffix);
                    if ("04".equals(newValue) || StringUtil.isEmpty(newValue)) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"whethertax" + suffix});
                    } else {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"whethertax" + suffix});
                    }
                }
            }

        }
    }

    /**
     * 更新清算期数下拉框
     *
     */
    private void updateClearPeriodCombo() {
        // A new bill reads the clear period from the scheme; an existing one uses the inherited
        // getClearPeriod. With an empty item list the three clearterm combos keep their current
        // items.
        int clearperiod =
                OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus() ?
                        SchemaDataService.querySchemeClearperiod(this.getSchemeId()) : this.getClearPeriod();
        List<ComboItem> clearterms = SchemaDataService.getItemsByClearPeriod(clearperiod);

        if (EmptyCheckUtils.isNotEmpty(clearterms)) {
            ComboEdit mulComboEdit = this.getView().getControl("clearterm");
            mulComboEdit.setComboItems(clearterms);

            ComboEdit mulComboEdit1 = this.getView().getControl("clearterm1");
            mulComboEdit1.setComboItems(clearterms);

            ComboEdit mulComboEdit2 = this.getView().getControl("clearterm2");
            mulComboEdit2.setComboItems(clearterms);
        }
    }

    /**
     * 更新征收方式下拉框
     *
     */
    private void updateTaxTypeCombo() {
        // Same choice as for the clear period: a new bill reads swqsytfl from the project, and an
        // existing one uses the inherited getSwytfl. All three taxtype combos get the same items,
        // and they are left unchanged when the list is empty.
        String swqsytfl = OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus() ?
                TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()) : this.getSwytfl();
        List<ComboItem> comboItemsBySwqsytfl = TaxStateEnum.getComboItemQt(swqsytfl, false);

        if (EmptyCheckUtils.isNotEmpty(comboItemsBySwqsytfl)) {
            ComboEdit taxtypeComboEdit = this.getView().getControl("taxtype");
            taxtypeComboEdit.setComboItems(comboItemsBySwqsytfl);

            ComboEdit taxtypeComboEdit1 = this.getView().getControl("taxtype1");
            taxtypeComboEdit1.setComboItems(comboItemsBySwqsytfl);

            ComboEdit taxtypeComboEdit2 = this.getView().getControl("taxtype2");
            taxtypeComboEdit2.setComboItems(comboItemsBySwqsytfl);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Every operation whose key starts with "batchcopy" brings rows with new taxtype values,
        // so the per-row whethertax enable state is recomputed.
        if (operateKey.startsWith("batchcopy")) {
            // 是否参与计算应纳税所得字段编辑状态刷新
            controlSfjsEnable();
        }
    }

    // f7打开销售类型和成本项目的时候需要根据组织 项目 方案 版本进行过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // The prefix match covers selltype, selltype1 and selltype2. Each lookup is limited to the
        // sell type ids that the income draft service returns for the current org, project, scheme
        // and version.
        if (name.startsWith("selltype")) {
            Set<Object> selltypeIds = IncomeDraftService.queryIncomeBookSelltypeIds(getOrgid(), getProjectId(), getSchemeId(), this.getVersion());
            QFilter idFilter = new QFilter("id", "in", selltypeIds);
            beforeF7SelectEvent.getCustomQFilters().add(idFilter);
        }

        if (name.startsWith("costitemtype")) {
            // The cost item list is limited to the ids returned for the current header. The list's
            // tree is limited to their upper-level numbers within the current org, and
            // "custom_filter" is set to "1". The cast assumes the lookup opens as a list form.
            Set<Object> ids = CostReportDataService.getLastLevelCostItemIdsByUniq(getOrgid(), getProjectId(), getSchemeId(), this.getVersion());
            QFilter idFilter = new QFilter("id", "in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(idFilter);

            Set<String> numbers = CostReportDataService.queryCostItemsUpLevelNumbers(ids);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("org", "=", this.getOrgid()));
            formShowParameter.setCustomParam("custom_filter", "1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Grid rows belong to one org, project and scheme, so any of these changing empties all
        // three grids first. Visibility and both combo sets are then refreshed for the new header.
        if ("org".equals(name) || "houseproject".equals(name) || "scheme".equals(name)) {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("entryentity1");
            this.getModel().deleteEntryData("entryentity2");
            controlSfjsVisible();
            updateClearPeriodCombo();
            updateTaxTypeCombo();
        } else if ("version".equals(name)) {
            // A version change only clears costitemtype, and only in entryentity1. Values set
            // between beginInit and endInit raise no change events, so updateView is needed to
            // show the cleared cells.
            int rowCount = this.getModel().getEntryRowCount("entryentity1");
            this.getModel().beginInit();
            for (int i = 0; i < rowCount; i++) {
                this.getModel().setValue("costitemtype", null, i);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity1");
        } else if (name.startsWith("taxtype")) {
            // 类型为04或为空时是否参与计算字段可编辑且置为否，其余类型置为是且锁定
            String suffix = name.replace("taxtype", "");
            for (ChangeData changeData : e.getChangeSet()) {
                int index = changeData.getRowIndex();
                String newV = (String) changeData.getNewValue();
                String fieldKey = "whethertax" + suffix;
                // "04" or empty makes whethertax editable and sets it to "no". Any other value
                // sets it to "yes" before locking it, so the value is written while the cell is
                // still enabled.
                if ("04".equals(newV) || StringUtil.isEmpty(newV)) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{fieldKey});
                    this.getModel().setValue(fieldKey, "no", index);
                } else {
                    this.getModel().setValue(fieldKey, "yes", index);
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{fieldKey});
                }
            }
        }
    }

}
