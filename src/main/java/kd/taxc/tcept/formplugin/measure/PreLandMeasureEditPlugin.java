/*
 * Drives the entry grid of a prepaid land value added tax measurement bill, rebuilding its rows
 * from service calculations and keeping derived cells consistent as users edit. Header changes
 * cascade from org to project to scheme and version, and a scheme or version change rebuilds the
 * grid through calcData and loadBizData. Editing a sale tax income cell recomputes that row's
 * prepaid tax for the period, rebalances the first-stage row of the same tax state and refreshes
 * the "count" subtotal rows of the stage. After every rebuild or edit, setLockRow and setSumRow
 * run in that order; they read stage, taxstate, seq and maxclearperiod from the model.
 */
package kd.taxc.tcept.formplugin.measure;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.measure.PreLandCalcDto;
import kd.taxc.tcept.business.measure.PreLandMeasureService;
import kd.taxc.tcept.formplugin.draft.CommonBillFormPlugin;

/**
 * @\Description 预缴土增值测算明细单
 **/
public class PreLandMeasureEditPlugin extends CommonBillFormPlugin {

    public static final String ORG = "org";
    public static final String PROJECT = "project";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";
    public static final String TAXSTATE = "taxstate";
    public static final String CLEARPERIOD = "clearperiod";

    /**
     * The next three keys are prefixes completed by a period number; propertyChanged takes the
     * period from the text after the last underscore, so "sale_tax_income_3" gives "3".
     */
    public static final String SALE_TAX_INCOME_ = "sale_tax_income_";
    public static final String PRE_LANDTAX_AMOUNT = "pre_landtax_amount_";
    public static final String PRE_RATE = "pre_rate_";
    private static final String RESET = "reset";

    /**
     * Each plugin instance creates its own service objects, and every method below uses them.
     */
    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    private PreLandMeasureService preLandMeasureService = new PreLandMeasureService();

    @Override
    public void initialize() {
        super.initialize();
        // Registering packageData here means it runs for every cell the grid renders.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * Blanks only the displayed text of rate cells on "count" subtotal rows; the stored value in
     * the row stays as it is.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit)e.getSource();
        String key = columnDesc.getKey();
        DynamicObject d = e.getRowData();
        String taxstate = d.getString("taxstate");

        if (key.startsWith(PRE_RATE) && "count".equals(taxstate)) {
            e.setFormatValue("");
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String swqsytfl = getModelString("swqsytfl");
        // The cast unboxes the model value, so a null maxclearperiod would throw a
        // NullPointerException here.
        int maxclearperiod = (int) getModel().getValue("maxclearperiod");//清算阶段 这里已经是int
        loadBizData(swqsytfl, maxclearperiod);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject project = (DynamicObject) getModel().getValue(PROJECT);
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);

        //如果控制某一个字段为false.那么就把他相关的分组都设置为false
        int maxClearPeriods = 0;
        // Without a scheme, maxClearPeriods stays 0 and setVisibleList is called with zero
        // periods.
        if (scheme != null) {
            setVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
            // A new bill takes its clear period from the scheme; a saved bill uses the stored
            // maxclearperiod, which calcData and the reset operation keep in step.
            String clearperiod = status == OperationStatus.ADDNEW? scheme.getString("clearperiod") :
                    getModel().getValue("maxclearperiod").toString();
            maxClearPeriods = Integer.parseInt(clearperiod);
        }
        int finalMaxClearPeriods = maxClearPeriods;
        setVisibleList(finalMaxClearPeriods);
        setLockRow(); //锁单元格
        setSumRow(); //合计行
        // The stage column is shown only when the rows hold more than one distinct stage value.
        this.getView().setVisible(
                getModel().getEntryEntity("entryentity").stream().map(s -> s.getString("stage")).distinct().count() > 1,
                "stage"
        );
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Both ids are read once, after the change has been applied, so the PROJECT branch queries
        // the default scheme with the newly chosen project.
        Long orgId = getModelObjLongId(ORG);
        Long projectId = getModelObjLongId(PROJECT);

        if (ORG.equals(name)) {
            Long defaultProjectId = incomeDraftService.getDefaultProject(orgId);
            getModel().setValue("project", defaultProjectId);
        }
        if (PROJECT.equals(name)) {
            Long defaultSchemeId = incomeDraftService.getDefaultScheme(orgId, projectId);
            getModel().setValue("swqsytfl", getModelObjString(PROJECT, "swqsytfl"));
            getModel().setValue(SCHEME, defaultSchemeId);
        }

        if (SCHEME.equals(name)) {
            //版本默认选择当前最新一条的版本
            List<ComboItem> comboItems =  getVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
            // The first combo item is taken as the latest version; with no items the version is
            // cleared before the rows are recalculated.
            getModel().setValue(VERSION, comboItems.isEmpty()? null: comboItems.get(0).getValue());
            setVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));

            calcData();
        }

        if (VERSION.equals(name)) {
            calcData();
        }

        // Handles edits to any period's sale tax income cell; only the first entry of the change
        // set is used.
        if (name.startsWith(SALE_TAX_INCOME_)) {
            Long schemeId = getModelObjLongId(SCHEME);
            String version = getModelString(VERSION);

            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject currentRow = getModel().getEntryRowEntity("entryentity", rowIndex);
            String currentStage = currentRow.getString("stage"); //当前的阶段
            String taxstate = currentRow.getString("taxstate"); //当前税务状态
            int currentSeq = currentRow.getInt("seq"); //当前seq

            // The period suffix is later padded to two digits, so "3" becomes "03" when asking the
            // service for the split income.
            String [] split = name.split("_");
            String period = split[split.length - 1];


            // A cleared cell counts as zero income.
            BigDecimal taxIncome = Optional.ofNullable((BigDecimal) changeData.getNewValue()).orElseGet(()->BigDecimal.ZERO);
            Map<String, BigDecimal> incomeDraftGoodValueMap = preLandMeasureService.getIncomeDraftGoodValueMap(orgId, projectId, schemeId,version);
            Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = preLandMeasureService.getIncomeDraftAdjustTaxGoodValueMap(orgId, projectId, schemeId, version, true);
            Integer maxClearPeriod =  Integer.parseInt(getModelObjStringWithDefault(SCHEME, "clearperiod", "0"));

            PreLandCalcDto preLandCalcDto = new PreLandCalcDto(orgId, projectId, schemeId, version, maxClearPeriod);
            // firstOneIncome is the service's after-split income for this tax state and period,
            // the total that the stage rows share.
            BigDecimal firstOneIncome = preLandMeasureService.getAfterSplitTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap,
                    taxstate, String.format("%02d",Integer.parseInt(period)), preLandCalcDto);

            // Finds the seq of the stage 1 row with the same tax state, falling back to 1 when no
            // such row exists.
            Integer firstStageSeq = getModel().getEntryEntity("entryentity").stream()
                    .filter(s -> s.getInt("stage") == 1 && s.getString("taxstate").equals(currentRow.getString("taxstate")))
                    .map(s -> s.getInt("seq")).findFirst().orElseGet(() -> 1);
            // Editing a later-stage row rewrites the stage 1 row's cell with the remainder; seq is
            // 1-based, hence firstStageSeq - 1. For example, a total of 1000 with 300 entered
            // leaves 700 in the stage 1 row.
            if (currentSeq != firstStageSeq) {
                getModel().setValue(SALE_TAX_INCOME_ + period, firstOneIncome.subtract(taxIncome), firstStageSeq - 1);
            }



            // The prepaid rate comes from the same period column of the edited row.
            BigDecimal yzl = (BigDecimal) getModel().getValue(PRE_RATE + period, rowIndex);

            BigDecimal landtaxAmount = BigDecimal.ZERO;
            DynamicObject projectInfo = BusinessDataServiceHelper.loadSingle(getModelObjLongId(PROJECT),
                    "bastax_taxproject");
            if (projectInfo != null) {
                BigDecimal zzszsl = projectInfo.get("syslzsl") != null ? projectInfo.getBigDecimal("syslzsl"): BigDecimal.ZERO;
                String yzjsqdff = projectInfo.getString("yzjsqdff");//预征计算前的分摊方法
                // zsfs "0" selects the normal tax method; every other value selects simple.
                String taxMethod = "0".equals(projectInfo.getString("zsfs")) ? "normal" : "simple";
                BigDecimal zzsjzl = preLandMeasureService.getRate(new Date(), new Date(),
                        ResManager.loadKDString("销售自行开发房地产", "PreLandMeasureEditPlugin_0", "taxc-tcept", new Object[0]), taxMethod);
                // Method "1" deducts VAT: income / (1 + zzszsl), rounded up to 4 places, times
                // zzsjzl, is subtracted from income, then multiplied by the rate and rounded
                // half-up to 2 places. With income 1090, zzszsl 0.09, zzsjzl 0.03 and rate 0.02:
                // 1000 × 0.03 = 30, 1060 × 0.02 = 21.20.
                if ("1".equals(yzjsqdff)) {
                    landtaxAmount = taxIncome.subtract(taxIncome.divide(BigDecimal.ONE.add(zzszsl), 4, BigDecimal.ROUND_CEILING).multiply(zzsjzl)).multiply(yzl).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else if ("2".equals(yzjsqdff)) {
                    landtaxAmount = taxIncome.divide(BigDecimal.ONE.add(zzszsl), 4, BigDecimal.ROUND_CEILING).multiply(yzl).setScale(2, BigDecimal.ROUND_HALF_UP);
                }

                getModel().setValue(PRE_LANDTAX_AMOUNT + period, landtaxAmount, rowIndex);
                //如果是合计行的话，则更新合计。如果不是则需要更新合计行。
                DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
                // The property list comes from row 0, which exists because a row was just edited.
                DataEntityPropertyCollection properties = entity.get(0).getDynamicObjectType().getProperties();
                // Subtotal rows of the edited stage are written with object.set rather than
                // through the model, so updateView is needed afterwards to show the new sums.
                entity
                    .stream()
                    .filter(s -> currentStage.equals(s.getString("stage")) && "count".equals(s.getString("taxstate")))
                    .forEach(object -> {
                        for (IDataEntityProperty property : properties) {
                            String prop = property.getName();
                            if (prop.startsWith(SALE_TAX_INCOME_) || prop.startsWith(PRE_LANDTAX_AMOUNT)) {
                                object.set(prop, getCountSum(currentStage, entity, prop));
                            }
                        }
                    });
                this.getView().updateView("entryentity");
                setLockRow(); //锁单元格
                setSumRow(); //合计行

            }
        }
    }

    /**
     * Reads the scheme's clear period, defaulting to "0", shows the matching columns, stores the
     * value as maxclearperiod so setSumRow and later reloads see it, then rebuilds the rows.
     */
    public void calcData() {
        String clearPeriod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
        int maxclearperiod = Integer.parseInt(clearPeriod);
        setVisibleList(maxclearperiod);
        getModel().setValue("maxclearperiod", maxclearperiod); // 测算后同步
        String swqsytfl = getModelString("swqsytfl");
        loadBizData(swqsytfl, maxclearperiod);
    }

    /**
     * Adds up one column over the rows of a stage, leaving out its "count" rows, which yields the
     * subtotal those rows hold.
     */
    public BigDecimal getCountSum(String currentStage, DynamicObjectCollection entity, String prop) {
        return entity
                .stream()
                .filter(a -> a.getString("stage").equals(currentStage) )
                .filter(a -> !a.getString("taxstate").equals("count"))
                .map(a -> a.getBigDecimal(prop))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    /**
     * The four header totals are refreshed before every operation, including ones that are
     * cancelled below.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        getModel().setValue("sumprelandamount", getCountByTaxState("count"));
        getModel().setValue("sumptzz", getCountByTaxState("normal_house"));
        getModel().setValue("sumfptzz", getCountByTaxState("un_normal_house"));
        getModel().setValue("sumqtlxfdc", getCountByTaxState("un_house"));
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
            // Saving is refused when the entry has no rows.
            if (CollectionUtils.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("预缴土增值税测算明细不能为空。",
                        "PreLandMeasureEditPlugin_6", "taxc-tcept",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        else if (RESET.equals(operateKey)) {
            ;
        }
        else if ("recalc".equals(operateKey)) {
            // Recalculation requires an org, project and scheme with nonzero ids, and only a bill
            // whose billstatus is "A".
            Long orgId = getModelObjLongId(ORG);
            Long projectId = getModelObjLongId(PROJECT);
            Long schemeId = getModelObjLongId(SCHEME);
            if (orgId == 0 || projectId == 0 || schemeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。",
                        "PreLandMeasureEditPlugin_2", "taxc-tcept",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            if (!"A".equals(getModel().getValue("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。",
                        "PreLandMeasureEditPlugin_3", "taxc-tcept",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Rows are reloaded only after the operation has run; the checks for these operations are in
     * beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("recalc".equals(operateKey)) {
            // Recalculation keeps the stored clear period and tax classification and only fetches
            // the figures again.
            String swqsytfl = getModelString("swqsytfl");
            int maxclearperiod = (int) getModel().getValue("maxclearperiod");//清算阶段 这里已经是int
            loadBizData(swqsytfl, maxclearperiod);
            this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。",
                    "PreLandMeasureEditPlugin_4", "taxc-tcept",
                    new Object[0]));
        }
        else if (RESET.equals(operateKey)) {
            // Reset takes the classification from the project and the clear period from the
            // scheme, stores both, then rebuilds; success is shown only when loadBizData returns
            // true.
            Long schemeId = getModelObjLongId(SCHEME);
            String swqsytfl = getModelObjString(PROJECT, "swqsytfl");
            int maxclearperiod = SchemaDataService.querySchemeClearperiod(schemeId);//清算阶段 这里已经是int
            getModel().setValue("swqsytfl", swqsytfl);
            getModel().setValue("maxclearperiod", maxclearperiod);
            boolean b = loadBizData(swqsytfl, maxclearperiod);
            if (RESET.equals(operateKey) && b) {
                this.getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。",
                        "PreLandMeasureEditPlugin_5", "taxc-tcept",
                        new Object[0]));
            }
        }
    }

    /**
     * Returns false, leaving the grid empty, when an org, project or scheme id is missing or zero,
     * the project info is missing, or extension fields are absent. The rows are deleted first, so
     * every call starts from an empty grid.
     */
    private boolean loadBizData(String swqsytfl, int maxclearperiod) {
        //加载收入明细数据
        Long orgId = getModelObjLongId(ORG);
        Long projectId = getModelObjLongId(PROJECT);
        Long schemeId = getModelObjLongId(SCHEME);
        String version = getModelString(VERSION);
        Integer maxClearPeriod = maxclearperiod;

        getModel().deleteEntryData("entryentity");
        if (orgId == null || orgId == 0 || projectId == null || projectId == 0 || schemeId== null|| schemeId == 0) {
            return false;
        }
        // 收入草稿表按商品编码分组
        Map<String, BigDecimal> incomeDraftGoodValueMap = preLandMeasureService.getIncomeDraftGoodValueMap(orgId, projectId, schemeId, version);
        // 收入草稿表调整按商品编码，税种分组(土地增值税)
        Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = preLandMeasureService.getIncomeDraftAdjustTaxGoodValueMap(orgId, projectId, schemeId, version, true);
        //获取显示的字段范围
        List<String> visibleFieldList = preLandMeasureService.getVisibleEntityList(maxClearPeriod);

        DynamicObject projectInfo = preLandMeasureService.getProjectInfo(projectId);
        if (projectInfo == null) return false;

        //获取扩展插件内自定义的字段
        List<String> extendPluginSaleStateFieldList = preLandMeasureService.getExtendPluginSaleStateFieldList();
        // Each extension field the service reports must exist on the entry; the missing names are
        // joined into one error message and the load stops.
        List<String> notExists = checkExtendFieldExists(getModel().getDataEntity(), extendPluginSaleStateFieldList);
        if (notExists.size() > 0) {
            String msg = ResManager.loadKDString("扩展的字段%s，当前页面不存在，请检查。",
                    "PreLandMeasureEditPlugin_1", "taxc-tcept",
                    new Object[0]);
            String params = notExists.stream().collect(Collectors.joining("，"));
            this.getView().showErrorNotification(String.format(msg, params));
            return false;
        }

        // A missing syslzsl is treated as zero; the method, rate and tax method are derived here
        // as in propertyChanged and passed to the service.
        BigDecimal zzszsl = projectInfo.get("syslzsl") != null ? projectInfo.getBigDecimal("syslzsl"): BigDecimal.ZERO;
        Boolean syjhjsff = projectInfo.getBoolean("syjhjsff"); //所有的预缴都是按照简易征收计税方法么
        String yzjsqdff = projectInfo.getString("yzjsqdff");//预征计算前的分摊方法
        String taxMethod = "0".equals(projectInfo.getString("zsfs")) ? "normal" : "simple";
        // 获取税率/征收率
        BigDecimal zzsjzl = preLandMeasureService.getRate(new Date(), new Date(),
                ResManager.loadKDString("销售自行开发房地产", "PreLandMeasureEditPlugin_0", "taxc-tcept",
                        new Object[0]), taxMethod);
        PreLandCalcDto preLandCalcDto = new PreLandCalcDto(orgId, projectId, schemeId, version, maxClearPeriod);
        List<Map<String, Object>> list = preLandMeasureService.calcData(preLandCalcDto, swqsytfl, incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap,
                visibleFieldList, projectInfo, zzszsl, yzjsqdff, zzsjzl, extendPluginSaleStateFieldList);
        // Each map from the service becomes one new row; its "seq" key is skipped, so the row
        // keeps the seq that createNewEntryRow gave it. The writes happen between beginInit and
        // endInit, in the model's init mode.
        getModel().beginInit();
        for(Map<String, Object> map: list) {
            int index = getModel().createNewEntryRow("entryentity");
            for (Map.Entry<String, Object> entry: map.entrySet()) {
                if (entry.getKey().equals("seq")) continue;
                getModel().setValue(entry.getKey(), entry.getValue(), index);
            }
        }
        getModel().endInit();
        // The same stage column rule as in afterBindData is applied again after the rows change.
        this.getView().setVisible(
                getModel().getEntryEntity("entryentity").stream().map(s -> s.getString("stage")).distinct().count() > 1,
                "stage"
        );
        this.getView().updateView("entryentity");
        setLockRow(); //锁单元格
        setSumRow(); //合计行


        return true;
    }


    /**
     * Returns the names of configured extension fields that the entry type lacks, or an empty list
     * when none are configured.
     */
    private List<String> checkExtendFieldExists(DynamicObject dataEntity, List<String> extendPluginSaleStateFieldList) {
        DataEntityPropertyCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity").getDynamicObjectType()
                .getProperties();
        if (extendPluginSaleStateFieldList.isEmpty()) {
            return  new ArrayList<>();
        }
        List<String> notExists = extendPluginSaleStateFieldList.stream()
                .filter(s -> !entryentity.containsKey(s)).collect(Collectors.toList());

        return notExists;
    }

    /**
     * Only sale tax income cells of non-"count" rows in stage 2 or later are enabled; every other
     * cell is locked. Stage 1 and subtotal values are derived in propertyChanged. The row index is
     * seq - 1, which assumes seq runs from 1 with no gaps.
     */
    private void setLockRow() {
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entity)) return;
        entity
                .stream().forEach(s -> {
                    DataEntityPropertyCollection properties = s.getDynamicObjectType().getProperties();
                    for(IDataEntityProperty property: properties) {
                        String name = property.getName();
                        int stage = s.getInt("stage");
                        String taxstate = s.getString("taxstate");
                        int index = s.getInt("seq") - 1;
                        this.getView().setEnable(
                            stage > 1 && !"count".equals(taxstate) && name.startsWith(SALE_TAX_INCOME_),
                            index,
                            name
                        );
                    }
                });
    }

    /**
     * For each group and field the service knows, visibility is set to whether it is in the
     * service's visible list for that number of clear periods.
     */
    public void setVisibleList(final int finalMaxClearPeriods) {
        preLandMeasureService.getEntityGroupList().stream()
                .forEach(s -> this.getView().setVisible(preLandMeasureService.getVisibleEntityGroupList(finalMaxClearPeriods).contains(s), s));

        preLandMeasureService.getEntityList().stream()
                .forEach(s -> this.getView().setVisible(preLandMeasureService.getVisibleEntityList(finalMaxClearPeriods).contains(s), s));
    }

    /**
     * Adds up pre_landtax_amount_1 to pre_landtax_amount_10 over all rows with the given tax
     * state; beforeDoOperation uses it for the header totals, with "count" giving the total of the
     * stage subtotals.
     */
    public BigDecimal getCountByTaxState(String taxstate) {
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        return entity.stream()
                    .filter(s -> taxstate.equals(s.getString("taxstate")))
                    .flatMap(s -> IntStream.rangeClosed(1, 10).boxed().map(a -> s.getBigDecimal(PRE_LANDTAX_AMOUNT+a)))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

    }

    /**
     * Builds the grid's floating bottom row from the "count" rows alone, since they already hold
     * each stage's subtotal, for each visible income and tax column.
     */
    public void setSumRow() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        Map<String, String> floatButtomData = new HashMap<>(16);
        List<DynamicObject> collect = this.getModel().getEntryEntity("entryentity").stream()
                .filter(row -> row.getString("taxstate").equals("count"))
                .collect(Collectors.toList());
        int maxClearPeriods = (int) getModel().getValue("maxclearperiod");
        List<String> visibleEntityList = preLandMeasureService.getVisibleEntityList(maxClearPeriods);
        for(String s: visibleEntityList) {
            if (s.startsWith(SALE_TAX_INCOME_) || s.startsWith(PRE_LANDTAX_AMOUNT)) {
                BigDecimal sum = collect.stream().map(a -> a.getBigDecimal(s)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The pattern prints thousands separators and two decimals, so 1234567.5 shows as
                // "1,234,567.50".
                DecimalFormat df = new DecimalFormat("###,##0.00");
                floatButtomData.put(s, df.format(sum));
            }
        }
        entryGrid.setFloatButtomData(floatButtomData);

    }


}
