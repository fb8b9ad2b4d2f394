/*
 * Builds, recalculates, saves and copies a draft bill of entity tcept_qita_draft_bill, kept unique
 * by org, project, scheme and version. The two settings djdjmethod and jjkcadjust choose a list of
 * steps (djdj, sjjjkc, jjkc), and STEP_ENTITY_MAPPING ties each step to the entry collections that
 * a save may overwrite. calcDjdjList spreads the first entryentity1 row's total over the clear
 * periods using cost split rates, then fills entryentity2 from those period amounts, so
 * entryentity1 must be computed first. calcData derives one entryentity4 row per clear period and
 * tax state from cost split data and the entryentity3 adjustments, and setEntry4Value writes those
 * rows. setEntry4Sums then copies the count-row totals into the header. doRecalc runs this chain
 * in that order on a stored bill and saves it, firing a bill change only when the save succeeds.
 */
package kd.taxc.tcept.business.draft;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 其他调整底稿服务
 */
public class QiTaAdjustDraftService implements AbstractDeskMeasureService {


	/**
	 * Step keys returned by getListBanners and used as keys of STEP_ENTITY_MAPPING.
	 */
	public static final String DJDJ = "djdj";
	public static final String SJJJKC = "sjjjkc";
	public static final String JJKC = "jjkc";
	/**
	 * Field-name prefixes that get a period index from 1 to 10 appended; splitting such a name on
	 * "_" gives the index as the fourth token, for example "entity1_amount_p_3" gives "3".
	 */
	public static final String ENTITY_1_AMOUNT_P_ = "entity1_amount_p_";
	public static final String ENTITY_1_GROUP_P_ = "entity1_group_p_";
	public static final String ENTITY_1_BASE_P_ = "entity1_base_p_";
	public static final String ENTITY_1_RATE_P_ = "entity1_rate_p_";
	/**
	 * Entry4 row keys for clear period and tax state; a clear period of "count" marks the total
	 * row.
	 */
	public static final String JJKCTAXSTATE = "jjkctaxstate";
	public static final String JJKCCLEARPERIOD = "jjkcclearperiod";
	public static final String ENTRYENTITY_1 = "entryentity1";
	public static final String ENTRYENTITY_2 = "entryentity2";
	public static final String ENTRYENTITY_3 = "entryentity3";
	public static final String ENTRYENTITY_4 = "entryentity4";
	public static final String ENTITY_1_FTFF = "entity1_ftff";
	public static final String ENTITY_2_FTFF = "entity2_ftff";
	public static final String TCEPT_QITA_DRAFT_BILL = "tcept_qita_draft_bill";
	public static final String DEDUCTBYCOST = "deductbycost";
	/**
	 * Supplies the per-cost-item fetch mapping (including or excluding tax) used by calcData.
	 */
	private RuleConfigService ruleConfigService = new RuleConfigService();

	/**
	 * djdj owns entryentity1 and entryentity2, sjjjkc owns entryentity3 and jjkc owns
	 * entryentity4; the setValueFromSource methods write a collection only when some step in the
	 * banner list maps to it.
	 */
	private Map<String, List<String>> STEP_ENTITY_MAPPING = new HashMap<String, List<String>>() {
		{
			put(DJDJ, Lists.newArrayList(ENTRYENTITY_1, ENTRYENTITY_2));
			put(SJJJKC, Collections.singletonList(ENTRYENTITY_3));
			put(JJKC, Collections.singletonList(ENTRYENTITY_4));
		}
	};

	/**
	 * A light query on id finds the bill by its four-field key, then loadSingle loads the full
	 * object with its entries; returns null when no bill matches.
	 */
	public static DynamicObject queryDraftByUniq(Long org, Long project, Long scheme, String version) {
		QFilter orgFilter = new QFilter("org", "=", org);
		QFilter projectFilter = new QFilter("project", "=", project);
		QFilter schemeFilter = new QFilter("scheme", "=", scheme);
		QFilter versionFilter = new QFilter("version", "=", version);
		DynamicObject draft = QueryServiceHelper.queryOne(TCEPT_QITA_DRAFT_BILL, "id", new QFilter[] { orgFilter, projectFilter, schemeFilter, versionFilter });
		if (draft != null) {
			return BusinessDataServiceHelper.loadSingle(draft.get("id"), TCEPT_QITA_DRAFT_BILL);
		}
		return null;
	}

	/**
	 * Hands the entryentity2 rows to CollectionTool, grouped by period, with the four tax-state
	 * amount fields; returns an empty map when no bill exists for the key.
	 */
	public static Map<Object, Map<String, BigDecimal>> getPeriodSplitTaxTypeTableGroup(Long orgid, Long projectId,
			Long schemeId, String version) {
		DynamicObject incomeAdjDraft = queryDraftByUniq(orgid, projectId, schemeId, version);
		if (incomeAdjDraft != null) {
			DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection(ENTRYENTITY_2);
			return CollectionTool.listGroupOnceGetSumToGroup(
					entryentity, "period", "entity2_ptzz_amount", "entity2_fptzz_amount", "entity2_qtlx_amount",
							"entity2_fqsyt_amount");
		}
		return new HashMap<>();
	}

	/**
	 * Hands the entryentity4 rows to CollectionTool, grouped first by clear period and then by tax
	 * state, with five amount fields; returns an empty map when no bill exists.
	 */
	public static Map<Object, Map<Object, Map<String, BigDecimal>>> getAddDecutPeriodSplitTaxTypeGroup(Long orgid, Long projectId,
			Long schemeId, String version) {
		DynamicObject incomeAdjDraft = queryDraftByUniq(orgid, projectId, schemeId, version);
		if (incomeAdjDraft != null) {
			DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection(ENTRYENTITY_4);
			return CollectionTool
					.listGroupTwiceSumReduceKeys(entryentity,
							JJKCCLEARPERIOD, JJKCTAXSTATE, "tdcb", "fdcdevcb", "qtfdcdevfy",
									"qtkcxm", "cwfy");
		}
		return new HashMap<>();
	}

	/**
	 * True when a bill with the same org, project, scheme and version exists under a different
	 * billno, so the caller can detect a second bill for one key.
	 */
	public boolean isExists(String number, Long orgId, Long projectId, Long schemeId, String version) {
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter projectFilter = new QFilter("project", "=", projectId);
		QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
		QFilter versionFilter = new QFilter("version", "=", version);
		QFilter billnoFilter = new QFilter("billno", "!=", number);
		return QueryServiceHelper.exists(TCEPT_QITA_DRAFT_BILL, new QFilter[] { orgFilter, projectFilter, schemeFilter, versionFilter, billnoFilter });
	}

	public List<String> getEntity1GroupList() {
		// Yields entity1_group_p_1 through entity1_group_p_10 in order.
		return IntStream.rangeClosed(1, 10).boxed().map(index -> ENTITY_1_GROUP_P_ + index)
				.collect(Collectors.toList());
	}

	public List<String> getEntity1List() {
		// Yields 30 names, grouped by prefix: base 1..10, then rate 1..10, then amount 1..10.
		return Lists.newArrayList(ENTITY_1_BASE_P_, ENTITY_1_RATE_P_, ENTITY_1_AMOUNT_P_).stream()
				.flatMap(prefix -> IntStream.rangeClosed(1, 10).boxed().map(index -> prefix + index))
				.collect(Collectors.toList());
	}

	public List<String> getVisibleEntity1List(int maxClearPeriods) {
		// Keeps names whose index is at most maxClearPeriods; with 3 the result is base_p_1..3,
		// rate_p_1..3, amount_p_1..3, so the last element is always the highest amount field,
		// which calcDjdjList relies on.
		return getEntity1List().stream().filter(s -> Integer.parseInt(s.split("_")[3]) <= maxClearPeriods)
				.collect(Collectors.toList());
	}

	public List<String> getVisibleEntity1GroupList(int maxClearPeriods) {
		return getEntity1GroupList().stream().filter(s -> Integer.parseInt(s.split("_")[3]) <= maxClearPeriods)
				.collect(Collectors.toList());
	}

	/**
	 * djdjmethod 1 or 2 with jjkcadjust 1 gives all three steps; 3 with 0 gives only jjkc; 1 or 2
	 * with 0 gives djdj and jjkc; 3 with 1 gives sjjjkc and jjkc; any other pair gives an empty
	 * list.
	 */
	public List<String> getListBanners(String djdjmethod, String jjkcadjust) {
		if (Lists.newArrayList("1", "2").contains(djdjmethod) && "1".equals(jjkcadjust)) {
			return Lists.newArrayList(DJDJ, SJJJKC,JJKC);
		} else if (Lists.newArrayList("3").contains(djdjmethod) && "0".equals(jjkcadjust)) {
			return Lists.newArrayList(JJKC);
		} else if (Lists.newArrayList("1", "2").contains(djdjmethod) && "0".equals(jjkcadjust)) {
			return Lists.newArrayList(DJDJ, JJKC);
		} else if (Lists.newArrayList("3").contains(djdjmethod) && "1".equals(jjkcadjust)) {
			return Lists.newArrayList(SJJJKC, JJKC);
		}
		return Lists.newArrayList();
	}

	/**
	 * A step not in the list has indexOf -1, so the first step is returned; at the last step get
	 * throws and the current step is returned. For example, [djdj, jjkc] with jjkc gives jjkc.
	 */
	public String getNextPageStep(List<String> listBanners, String currentStep) {
		if (listBanners.isEmpty()) {
			return null;
		}
		String nextStep = null;
		try {
			nextStep = listBanners.get(listBanners.indexOf(currentStep) + 1);
		} catch (Exception e) {
			nextStep = currentStep;
		}
		return nextStep;
	}

	/**
	 * At the first step, or for a step not in the list (index -2), get throws and the current step
	 * is returned; an empty list gives null.
	 */
	public String getPreviousPageStep(List<String> listBanners, String currentStep) {
		if (listBanners.isEmpty()) {
			return null;
		}
		String previousStep = null;
		try {
			previousStep = listBanners.get(listBanners.indexOf(currentStep) - 1);
		} catch (Exception e) {
			previousStep = currentStep;
		}
		return previousStep;
	}

	/**
	 * Reads entryentity3 of the cost split draft for the same key, which holds per-period amounts
	 * by tax state; returns an empty collection when no such draft exists.
	 */
	public DynamicObjectCollection getCostSplitTaxStateData(Long orgId, Long projectId, Long schemeId, String version) {
		DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
		if (object != null) {
			return object.getDynamicObjectCollection("entryentity3");
		}
		return new DynamicObjectCollection();
	}

	/**
	 * Sums only rows already in list with this tax state, skipping count rows, so the total covers
	 * the period rows built before the count entry is reached in calcData's loop; the cast holds
	 * because calcData stores every amount as BigDecimal.
	 */
	private Object getCountAmount(String field, String taxstate, List<Map<String, Object>> list) {
		BigDecimal reduce = list.stream()
				.filter(s -> taxstate.equals(s.get(JJKCTAXSTATE)) && !"count".equals(s.get(JJKCCLEARPERIOD)))
				.map(s -> (BigDecimal) s.get(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
		return reduce;
	}

	/**
	 * Rows are grouped by the concatenation of clearperiod, taxstate and the flag field's string,
	 * and adjustamount is summed per group; for example "01", "normal_house" and "1" give the key
	 * "01normal_house1", which calcData looks up with a "0" or "1" suffix.
	 */
	public Map<String, BigDecimal> getAdjustAmount(DynamicObjectCollection entity, String field) {
		Map<String, List<DynamicObject>> collect = entity.stream()
				.collect(Collectors.groupingBy(s -> s.getString("clearperiod") + s.getString("taxstate")
						+ s.getString(field)));
		Map<String, BigDecimal> adjustamount = collect.entrySet().stream().collect(
				Collectors.toMap(s -> s.getKey(), s -> s.getValue().stream()
						.map(item -> item.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO,
								BigDecimal::add)));
		return adjustamount;
	}

	/**
	 * Row key is the fetch type, column key is the tax state, and the value is the amount column
	 * to read from a cost split entryentity3 row.
	 */
	private HashBasedTable<String, String, String> getMappingTable() {
		HashBasedTable<String, String, String> table = HashBasedTable.create();
		table.put("includingtax", "normal_house", "ptzztaxamount");
		table.put("includingtax", "un_normal_house", "fptzztaxamount");
		table.put("includingtax", "un_house", "qtlxfctaxamount");
		table.put("includingtax", "un_calc_state", "fqsyttaxamount");
		table.put("excludingtax", "normal_house", "ptzznotaxamount");
		table.put("excludingtax", "un_normal_house", "fptzznotaxamount");
		table.put("excludingtax", "un_house", "qtlxfcnotaxamount");
		table.put("excludingtax", "un_calc_state", "fqsytnotaxamount");
		return table;
	}

	/**
	 * Only the first cost split row whose costitem3 name and period3 match is read. The result is
	 * zero when no row matches or when the fetch type and tax state pair has no column, for
	 * example a null fetchtype.
	 */
	private BigDecimal getAmount(DynamicObjectCollection costSplitTaxStateData, String period, String taxstate,
			String fetchtype, String name) {
		HashBasedTable<String, String, String> mappingTable = getMappingTable();
		BigDecimal result = BigDecimal.ZERO;
		List<DynamicObject> collect = costSplitTaxStateData.stream()
				.filter(s -> s != null && s.getDynamicObject("costitem3") != null
						&& s.getDynamicObject("costitem3").getString("name").equals(name)
						&& s.getString("period3").equals(period))
				.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(collect)) {
			String field = mappingTable.get(fetchtype, taxstate);
			if (StringUtil.isNotEmpty(field)) {
				result = collect.get(0).getBigDecimal(field);
			}
		}
		return result;
	}

	/**
	 * @param field
	 * @param period                清算期
	 * @param taxstate              应税状态
	 * @param fetchMapping          成本项目取数口径（含税/不含税）
	 * @param costSplitTaxStateData 成本分摊底稿应税状态数据
	 * @param adjustAmount          调整金额
	 * @return
	 */
	private BigDecimal getAmount(String field, String period, String taxstate, Map<String, String> fetchMapping,
								 DynamicObjectCollection costSplitTaxStateData, Map<String, BigDecimal> adjustAmount) {
		// Picks the amount by field name; an unknown field stays zero.
		BigDecimal amount = BigDecimal.ZERO;
		// 1. 土地成本
		if ("tdcb".equals(field)) {
			// The fetch type is looked up by the localized cost item name, so fetchMapping keys
			// must match that name.
			String name = ResManager.loadKDString("土地成本", "QiTaAdjustDraftService_0", "taxc-tcept", new Object[0]);
			String fetchtype = fetchMapping.get(name);
			amount = getAmount(costSplitTaxStateData, period, taxstate, fetchtype, name);
		}
		// 2. 房地产开发成本
		if ("fdcdevcb".equals(field)) {
			String name = ResManager.loadKDString("房地产开发成本", "QiTaAdjustDraftService_1", "taxc-tcept", new Object[0]);
			String fetchtype = fetchMapping.get(name);
			amount = getAmount(costSplitTaxStateData, period, taxstate, fetchtype, name);
		}
		// 3. 调整金额合计
		if ("sgtzsxamount".equals(field)) {
			// Adds the groups flagged "0" and "1" for this period and tax state, which together
			// cover the adjustments grouped by the isdevbase flag.
			BigDecimal amount0 = Optional.ofNullable(adjustAmount.get(period + taxstate + "0")).orElseGet(() -> BigDecimal.ZERO);
			BigDecimal amount1 = Optional.ofNullable(adjustAmount.get(period + taxstate + "1")).orElseGet(() -> BigDecimal.ZERO);
			return BigDecimalUtil.addObject(amount0, amount1);
		}
		// 财务费用，按含税金额取数
		if ("cwfy".equals(field)) {
			String name = ResManager.loadKDString("财务费用", "QiTaAdjustDraftService_2", "taxc-tcept", new Object[0]);
			// Always reads the including-tax column, whatever fetchMapping says for this item.
			amount = getAmount(costSplitTaxStateData, period, taxstate, "includingtax", name);
		}
		return amount;
	}

	/**
	 * 按分类类型获取应税状态选择项
	 * 
	 * @param type
	 * @return
	 */
	public static List<ComboItem> getComboItem(String type) {
		// "0" and "2" each pick their own two-state list; any other value, including null, picks
		// the three-state list.
		return "0".equals(type) ? TaxStateEnum.getTwoMethod(false) :
				"2".equals(type)? TaxStateEnum.getTwoMethodTwo(false): TaxStateEnum.getThreeMethod(false);
	}

	/**
	 * Returns one row map for each clear period and tax state pair in loop order. Each count entry
	 * is built from the period rows added before it, so period rows must come first for its totals
	 * to be complete.
	 */
	public List<Map<String, Object>> calcData(Long orgId, Long projectId, Long schemeId, String version,
											  String swqsytfl, String deductbycost, DynamicObjectCollection entryentity3) {
		// 清算期数
		int maxClearPeriods = SchemaDataService.querySchemeClearperiod(orgId, projectId, schemeId);
		// 成本项目取数口径（含税/不含税）
		Map<String, String> fetchMapping = ruleConfigService.getFetchMapping(orgId, projectId);
		// 成本分摊底稿应税状态数据
		DynamicObjectCollection costSplitTaxStateData = getCostSplitTaxStateData(orgId, projectId, schemeId, version);
		// 应税状态选项
		List<ComboItem> taxStateItems = getComboItem(swqsytfl);
		// 清算期选项（含合计）
		List<ComboItem> clearPeriodItems = ClearPeriodEnum.getClearPeriodsWithCount(maxClearPeriods);
		// 按清算期、应税状态及标识汇总的调整金额
		Map<String, BigDecimal> devBaseAdjustAmount = getAdjustAmount(entryentity3, "isdevbase");
		Map<String, BigDecimal> qtBaseAdjustAmount = getAdjustAmount(entryentity3, "isqitajjkcbase");
		List<Map<String, Object>> list = new ArrayList<>();
		for (ComboItem clearPeriod : clearPeriodItems) {
			for (ComboItem taxState : taxStateItems) {
				Map<String, Object> rowMap = new HashMap<>(32);
				String clearPeriodCode = clearPeriod.getValue();
				String taxStateCode = taxState.getValue();
				rowMap.put(JJKCCLEARPERIOD, clearPeriodCode);
				rowMap.put(JJKCTAXSTATE, taxStateCode);
				// Count rows hold column totals of the earlier period rows of the same tax state
				// instead of computed amounts.
				if ("count".equals(clearPeriod.getValue())) {
					rowMap.put("tdcb", getCountAmount("tdcb", taxStateCode, list));
					rowMap.put("fdcdevcb", getCountAmount("fdcdevcb", taxStateCode, list));
					rowMap.put("sgtzsxamount", getCountAmount("sgtzsxamount", taxStateCode, list));
					rowMap.put("tzhfdcdevfybase", getCountAmount("tzhfdcdevfybase", taxStateCode, list));
					rowMap.put("cwfy", getCountAmount("cwfy", taxStateCode, list));
					rowMap.put("qtfdcdevfy", getCountAmount("qtfdcdevfy", taxStateCode, list));
					rowMap.put("fdcdevfy", getCountAmount("fdcdevfy", taxStateCode, list));
					rowMap.put("tzhqtkcbase", getCountAmount("tzhqtkcbase", taxStateCode, list));
					rowMap.put("qtkcxm", getCountAmount("qtkcxm", taxStateCode, list));
					list.add(rowMap);
					continue;
				}

				// 1. 土地成本
				BigDecimal tdcbAmount = getAmount("tdcb", clearPeriodCode, taxStateCode, fetchMapping,
						costSplitTaxStateData, devBaseAdjustAmount);
				rowMap.put("tdcb", tdcbAmount);
				// 2. 房地产开发成本
				BigDecimal fdcdevcbAmount = getAmount("fdcdevcb", clearPeriodCode, taxStateCode, fetchMapping,
						costSplitTaxStateData, devBaseAdjustAmount);
				rowMap.put("fdcdevcb", fdcdevcbAmount);
				// 3. 调整金额合计
				BigDecimal sgtzsxAmount = getAmount("sgtzsxamount", clearPeriodCode, taxStateCode,  fetchMapping,
						costSplitTaxStateData, devBaseAdjustAmount);
				rowMap.put("sgtzsxamount", sgtzsxAmount);
				// 4. 调整后房地产开发费用基数 = 土地成本+房地产开发成本+调整金额合计-开发费用基数调整金额
				BigDecimal devAdjust = Optional.ofNullable(devBaseAdjustAmount.get(clearPeriodCode + taxStateCode + "1"))
						.orElseGet(() -> BigDecimal.ZERO);
				// The adjustment total includes the flag-1 adjustments and they are subtracted
				// again here, so only the remaining adjustments stay in the base. Example: land
				// 1000, development cost 2000, adjustment total 300, of which 100 is flagged,
				// gives 3200.
				BigDecimal tzhfdcdevfyBase = tdcbAmount.add(fdcdevcbAmount).add(sgtzsxAmount).subtract(devAdjust);
				rowMap.put("tzhfdcdevfybase", tzhfdcdevfyBase);
				// 5. 财务费用：按实际发生额扣除时取成本分摊数据，否则为基数*0.05
				BigDecimal cwfyAmount = "1".equals(deductbycost)
						? getAmount("cwfy", clearPeriodCode, taxStateCode, fetchMapping, costSplitTaxStateData, devBaseAdjustAmount)
						: tzhfdcdevfyBase.multiply(new BigDecimal("0.05"))
						.setScale(2, RoundingMode.HALF_UP);
				rowMap.put("cwfy", cwfyAmount);
				// 6. 其他房地产开发费用 = 基数*0.05
				BigDecimal qtfdcdevfyAmount = tzhfdcdevfyBase.multiply(new BigDecimal("0.05"));
				rowMap.put("qtfdcdevfy", qtfdcdevfyAmount);
				// 7. 扣除的房地产开发费用=财务费用+其他房地产开发费用
				BigDecimal fdcdevfyAmount = cwfyAmount.add(qtfdcdevfyAmount);
				rowMap.put("fdcdevfy", fdcdevfyAmount);
				// 8. 加计扣除基数 = 土地成本+房地产开发成本+调整金额合计-加计扣除基数调整金额
				BigDecimal qtAdjust = Optional.ofNullable(qtBaseAdjustAmount.get(clearPeriodCode + taxStateCode + "1"))
						.orElseGet(() -> BigDecimal.ZERO);
				// Works like the development fee base but subtracts the adjustments flagged by
				// isqitajjkcbase; with no flagged ones the example gives 3300, and 20% of it gives
				// 660 below.
				BigDecimal tzhqtkcBase = tdcbAmount.add(fdcdevcbAmount).add(sgtzsxAmount).subtract(qtAdjust);
				rowMap.put("tzhqtkcbase", tzhqtkcBase);
				// 9. 其他扣除项目=加计扣除基数*加计扣除比例(0.2)
				BigDecimal qtkcxmAmount = tzhqtkcBase.multiply(new BigDecimal("0.20"));
				rowMap.put("qtkcxm", qtkcxmAmount);
				list.add(rowMap);
			}
		}
		return list;
	}

	/**
	 * For entryentity1 every row is summed; for entryentity4 only count rows are summed, so the
	 * header gets the grand total over all tax states. Any other type, or an empty collection,
	 * gives zero.
	 */
	public BigDecimal getSumSum(String type, DynamicObjectCollection entity, String field) {
		if (CollectionUtils.isEmpty(entity)) {
			return BigDecimal.ZERO;
		}
		if ("entryentity1".equals(type)) {
			return entity.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		if (ENTRYENTITY_4.equals(type)) {
			return entity.stream().filter(s -> "count".equals(s.getString(JJKCCLEARPERIOD)))
					.map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * The header totals of the bill that come from entryentity4.
	 */
	private void setEntry4Sums(DynamicObject bill, DynamicObjectCollection entity4) {
		bill.set("tdcbsum", getSumSum(ENTRYENTITY_4, entity4, "tdcb"));
		bill.set("fdcdevcbsum", getSumSum(ENTRYENTITY_4, entity4, "fdcdevcb"));
		bill.set("cwfysum", getSumSum(ENTRYENTITY_4, entity4, "cwfy"));
		bill.set("qtfdcdevsum", getSumSum(ENTRYENTITY_4, entity4, "qtfdcdevfy"));
		bill.set("fdcdevfysum", getSumSum(ENTRYENTITY_4, entity4, "fdcdevfy"));
		bill.set("qtkcxmsum", getSumSum(ENTRYENTITY_4, entity4, "qtkcxm"));
	}

	/**
	 * An existing bill for the key keeps its stored billno, so number is used only when a new bill
	 * is created.
	 */
	public OperationResult createOrUpdate(String number, Long orgId, Long projectId, Long schemeId, String version,
			String swqsytfl, String deductbycost, int maxClearPeriods, String focusstep, String djdjmethod,
			String jjkcadjust, DynamicObjectCollection entity1, DynamicObjectCollection entity2,
			DynamicObjectCollection entity3, DynamicObjectCollection entity4) {
		DynamicObject queriedOne = QueryServiceHelper.queryOne(TCEPT_QITA_DRAFT_BILL, "id",
				new QFilter[] { new QFilter("org", "=", orgId).and("scheme", "=", schemeId)
						.and("version", "=", version).and("project", "=", projectId) });
		DynamicObject object;
		if (queriedOne == null) {
			object = BusinessDataServiceHelper.newDynamicObject(TCEPT_QITA_DRAFT_BILL);
			object.set("billno", number);
			object.set("org", orgId);
			object.set("project", projectId);
			object.set("scheme", schemeId);
			object.set("version", version);
		} else {
			object = BusinessDataServiceHelper.loadSingle(queriedOne.get("id"), TCEPT_QITA_DRAFT_BILL);
		}
		// Status A is the only status that doRecalc will accept.
		object.set("billstatus", "A");
		object.set("modifier", RequestContext.get().getUserId());
		object.set("modifytime", new Date());
		object.set(DEDUCTBYCOST, deductbycost);
		object.set("maxclearperiod", maxClearPeriods);
		// A blank tax-state classification is stored as "1".
		object.set("swqsytfl", StringUtil.isBlank(swqsytfl)?"1":swqsytfl);

		// Header totals come from the passed collections even when the step list means the stored
		// entries are not replaced.
		setEntry4Sums(object, entity4);
		object.set("djdjxxsum", getSumSum(ENTRYENTITY_1, entity1, "entity1_djdjsum"));
		
		
		object.set("focusstep", focusstep);
		object.set("djdjmethod", djdjmethod);
		object.set("jjkcadjust", jjkcadjust);
		List<String> listBanners = getListBanners(djdjmethod, jjkcadjust);
		// Stores the chosen steps as a comma-joined string, for example "djdj,jjkc".
		object.set("menulist", listBanners.stream().collect(Collectors.joining(",")));
		// Only collections owned by a listed step are replaced; the others keep their stored rows,
		// or stay empty on a new bill.
		setValueFromSourceToTarget(ENTRYENTITY_1, listBanners, entity1, object);
		setValueFromSourceToDynTarget(ENTRYENTITY_2, listBanners,maxClearPeriods, entity2, object);
		setValueFromSourceToTarget(ENTRYENTITY_3, listBanners, entity3, object);
		setValueFromSourceToTarget(ENTRYENTITY_4, listBanners, entity4, object);
		// The result of the save operation is returned as is; any validation failures come back
		// inside it.
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", TCEPT_QITA_DRAFT_BILL,
				new DynamicObject[] { object }, OperateOption.create());
		return operationResult;
	}

	/**
	 * Unlike the general copy, this clears the stored rows even when entity2 is empty, and it
	 * copies a fixed set of fields.
	 */
	private void setValueFromSourceToDynTarget(String type, List<String> listBanners, int maxClearPeriod,
			DynamicObjectCollection entity2, DynamicObject object) {
		DynamicObjectCollection list = object.getDynamicObjectCollection(type);
		boolean anyMatch = listBanners.stream().anyMatch(s -> STEP_ENTITY_MAPPING.get(s).contains(type));
		if (!anyMatch) {
			return;
		}
		list.clear();
		if (ENTRYENTITY_2.equals(type)) {
			for (DynamicObject row : entity2) {
				DynamicObject target = list.addNew();
				target.set(ENTITY_2_FTFF,
						Optional.ofNullable(row.getDynamicObject(ENTITY_2_FTFF)).map(s -> s.getLong("id")).orElseGet(() ->  0L));
				target.set("entity2_ptzz_amount", row.get("entity2_ptzz_amount"));
				target.set("entity2_ptzz_base", row.get("entity2_ptzz_base"));
				target.set("entity2_ptzz_rate", row.get("entity2_ptzz_rate"));

				target.set("entity2_fptzz_amount", row.get("entity2_fptzz_amount"));
				target.set("entity2_fptzz_base", row.get("entity2_fptzz_base"));
				target.set("entity2_fptzz_rate", row.get("entity2_fptzz_rate"));

				target.set("entity2_qtlx_amount", row.get("entity2_qtlx_amount"));
				target.set("entity2_qtlx_base", row.get("entity2_qtlx_base"));
				target.set("entity2_qtlx_rate", row.get("entity2_qtlx_rate"));

				target.set("entity2_fqsyt_amount", row.get("entity2_fqsyt_amount"));
				target.set("entity2_fqsyt_base", row.get("entity2_fqsyt_base"));
				target.set("entity2_fqsyt_rate", row.get("entity2_fqsyt_rate"));

				target.set("period", row.getString("period"));
				// Each saved row gets a fresh id drawn for the detail table, so row ids are never
				// carried over from the source rows.
				target.set("rowid", DBUtils.getLongId("t_tcept_qita_draft_det2"));

			}
		}
	}

	/**
	 * An empty source returns before the clear, so stored rows stay in place. Otherwise each
	 * property of the target row type is copied by name when the source type has a property of
	 * that name.
	 */
	public void setValueFromSourceToTarget(String type, List<String> listBanners, DynamicObjectCollection entity,
			DynamicObject object) {
		if (CollectionUtils.isEmpty(entity)) {
			return;
		}
		boolean anyMatch = listBanners.stream().anyMatch(s -> STEP_ENTITY_MAPPING.get(s).contains(type));
		if (!anyMatch) {
			return;
		}
		DynamicObjectCollection list = object.getDynamicObjectCollection(type);
		list.clear();
		for (DynamicObject source : entity) {
			DynamicObject target = list.addNew();
			DataEntityPropertyCollection properties = target.getDynamicObjectType().getProperties();
			for (IDataEntityProperty property : properties) {
				if (source.getDynamicObjectType().getProperties().containsKey(property.getName())) {
					target.set(property.getName(), source.get(property.getName()));
				}
			}
		}
	}

	@Override
	public String getBillNumber() {
		return TCEPT_QITA_DRAFT_BILL;
	}

	@Override
	public String getFormNumber() {
		return "tcept_qita_adjust_draft";
	}

	@Override
	public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version,
			String newVersion) {
		// The clone gets a null id so the save inserts a new bill, and a new version and billno;
		// the billno is built from the source bill's org.
		DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_QITA_DRAFT_BILL);
		DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
		newObj.set("id", null);
		newObj.set("version", newVersion);
		Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
		newObj.set("billno", billno);
		newObj.set("billstatus", "A");
		// The scheme is set to the loaded scheme object, not to the bare id.
		newObj.set("scheme", BusinessDataServiceHelper.loadSingle(scheme, "tcept_scheme"));
		// Saves directly through SaveServiceHelper and wraps the first saved object as the result.
		Object[] save = SaveServiceHelper.save(new DynamicObject[] { newObj });
		return ServiceResultUtils.returnResultHandler(save[0]);
	}

	public String getKeyWord(String methodId, String clearPeriod, String rate) {
		// For example ("7", "01", "0.5") gives "7_01_0.5".
		return String.format("%1$s_%2$s_%3$s", methodId, clearPeriod, rate);
	}

	/**
	 * Does nothing unless the step list has djdj. Only the first entryentity1 row is recalculated,
	 * and its period amounts then feed every entryentity2 row.
	 */
	public void calcDjdjList(Long orgId, Long projectId, Long schemeId, String version, int clearPeriods,
			String swqsytfl, String djdjmethod, String jjkcadjust, DynamicObjectCollection entryentity1,
			DynamicObjectCollection entryentity2) {
		List<String> listBanners = getListBanners(djdjmethod, jjkcadjust);
		if (listBanners.contains(DJDJ)) {
			if (entryentity1.size() > 0) {
				List<Map<String, Object>> rowDatas = CostSplitDraftService.getCbxmFqjRowFtbl(orgId, projectId, schemeId,
						version);
				DynamicObject rowEntity = entryentity1.get(0);
				List<String> entity1List = getVisibleEntity1List(clearPeriods);
				BigDecimal sum = BigDecimal.ZERO;
				BigDecimal djdjsum = rowEntity.getBigDecimal("entity1_djdjsum");
				String lastPeriod = entity1List.get(entity1List.size() - 1);
				// Picks the first cost split row whose costsplitmethod equals the row's allocation
				// method id; a row with no method finds nothing, and all visible fields are set to
				// zero.
				Optional<Map<String, Object>> first = rowDatas.stream()
						.filter(s -> rowEntity.getDynamicObject(ENTITY_1_FTFF) != null)
						.filter(s -> ((Long) s.get("costsplitmethod")).longValue() == rowEntity.getDynamicObject(ENTITY_1_FTFF).getLong("id"))
						.findFirst();
				if (first.isPresent()) {
					for (String field : entity1List) {
						Map<String, Object> map = first.get();
						if (field.startsWith("entity1_amount_p")) {
							// The rate is read from the matching rate field of the cost split row,
							// and a missing rate counts as 0.
							BigDecimal rate = new BigDecimal(map.getOrDefault(ENTITY_1_RATE_P_ + field.split("_")[3], "0").toString());
							BigDecimal amount = djdjsum.multiply(rate).setScale(2, RoundingMode.HALF_UP);
							// 最后一期取差额，避免分摊尾差
							if (field.equals(lastPeriod) && !rowDatas.isEmpty()) {
								// The last period takes the remainder so the periods add up to the
								// total. Example: 100 with rates 0.3333 each over three periods
								// gives 33.33, 33.33 and 100 - 66.66 = 33.34.
								rowEntity.set(field, djdjsum.subtract(sum));
							} else {
								rowEntity.set(field, amount);
							}
							sum = sum.add(amount);
						} else {
							// Base and rate fields are copied from the cost split row under the
							// same field name, with 0 when the name is missing.
							BigDecimal value = new BigDecimal(map.getOrDefault(field, "0").toString());
							rowEntity.set(field, value);
						}
					}
				} else {
					// 清空
					for (String field : entity1List) {
						rowEntity.set(field, BigDecimal.ZERO);
					}
				}
			}

			// Runs after entryentity1 is updated because each row reads its period amount from
			// there; rows are recalculated only when a cost split draft exists.
			if (entryentity2.size() > 0) {
				DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
				if (object != null) {
					for (DynamicObject row : entryentity2) {
						loadEntity2ByEachRow(orgId, projectId, schemeId, version, row, entryentity1);
					}
				}

			}
		}
	}

	/**
	 * The period amount comes from entity1 keyed by a two-digit period, so a period string in
	 * another format gets zero. The four tax-state groups read base and rate from the cost split
	 * entryentity1 row with the same clear term and method id.
	 */
	public void loadEntity2ByEachRow(Long orgId, Long projectId, Long schemeId, String version,
			DynamicObject rowEntity, DynamicObjectCollection entity1) {
		String period = rowEntity.getString("period");

		DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
		BigDecimal amount = getfqjAmount(rowEntity.getLong("entity2_ftff.id"), period, getSpiltPeriodMapping(entity1));
		if (object != null) {
			DynamicObjectCollection entryentity1 = object.getDynamicObjectCollection("entryentity1");
			Optional<DynamicObject> first = entryentity1.stream().filter(s -> period.equals(s.getString("clearterm1")))
					.filter(s -> rowEntity.getLong("entity2_ftff.id") == (s.getLong("costsplitmethod1.id"))).findFirst();
			rowEntity.set("entity2_ptzz_base", getDestValue(first, "basenum1"));
			rowEntity.set("entity2_ptzz_rate", getDestValue(first, "splitrate1"));
			// Example: period amount 33.34 with rate 0.6 gives 20.004, rounded HALF_UP to 20.00;
			// with no matching row, base, rate and amount are all zero.
			rowEntity.set("entity2_ptzz_amount",
					amount.multiply(getDestValue(first, "splitrate1")).setScale(2, RoundingMode.HALF_UP));

			rowEntity.set("entity2_fptzz_base", getDestValue(first, "basenum2"));
			rowEntity.set("entity2_fptzz_rate", getDestValue(first, "splitrate2"));
			rowEntity.set("entity2_fptzz_amount",
					amount.multiply(getDestValue(first, "splitrate2")).setScale(2, RoundingMode.HALF_UP));

			rowEntity.set("entity2_qtlx_base", getDestValue(first, "basenum3"));
			rowEntity.set("entity2_qtlx_rate", getDestValue(first, "splitrate3"));
			rowEntity.set("entity2_qtlx_amount",
					amount.multiply(getDestValue(first, "splitrate3")).setScale(2, RoundingMode.HALF_UP));

			rowEntity.set("entity2_fqsyt_base", getDestValue(first, "basenum4"));
			rowEntity.set("entity2_fqsyt_rate", getDestValue(first, "splitrate4"));
			rowEntity.set("entity2_fqsyt_amount",
					amount.multiply(getDestValue(first, "splitrate4")).setScale(2, RoundingMode.HALF_UP));
		}
	}

	public BigDecimal getDestValue(Optional<DynamicObject> first, String dest) {
		// Zero when no cost split row was found.
		return first.isPresent() ? first.get().getBigDecimal(dest) : BigDecimal.ZERO;
	}

	public BigDecimal getfqjAmount(Long methodId, String clearPeriod, Map<String, BigDecimal> spiltPeriodMapping) {
		// Only the period is used for the lookup; the result is zero when entity1 has no amount
		// for that period.
		return spiltPeriodMapping.getOrDefault(clearPeriod, BigDecimal.ZERO);
	}

	/**
	 * 各分配期金额
	 * 
	 * @param entity1
	 * @return
	 */
	public Map<String, BigDecimal> getSpiltPeriodMapping(DynamicObjectCollection entity1) {
		Map<String, BigDecimal> map = new HashMap<>(16);
		entity1.stream().forEach(row -> row.getDataEntityType().getProperties().stream().forEach(property -> {
			String name = property.getName();
			if (name.startsWith(ENTITY_1_AMOUNT_P_)) {
				String clearPeriod = String.format("%02d", Integer.parseInt(name.split("_")[3]));
				map.put(clearPeriod, row.getBigDecimal(property));
			}
		}));
		return map;
	}

	/**
	 * Always clears the rows first. Computed rows are copied in order; when no list is given, zero
	 * rows are written for each clear period and tax state from the enum helpers.
	 */
	public void setEntry4Value(String swqsytfl, int maxclearperiod, DynamicObjectCollection entryentity4,
			List<Map<String, Object>> list) {
		entryentity4.clear();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				DynamicObject dynamicObject = entryentity4.addNew();
				dynamicObject.set(JJKCCLEARPERIOD, map.get(JJKCCLEARPERIOD));
				dynamicObject.set(JJKCTAXSTATE, map.get(JJKCTAXSTATE));
				dynamicObject.set("tdcb", map.get("tdcb"));
				dynamicObject.set("fdcdevcb", map.get("fdcdevcb"));
				dynamicObject.set("sgtzsxamount", map.get("sgtzsxamount"));
				dynamicObject.set("tzhfdcdevfybase", map.get("tzhfdcdevfybase"));
				dynamicObject.set("cwfy", map.get("cwfy"));
				dynamicObject.set("qtfdcdevfy", map.get("qtfdcdevfy"));
				dynamicObject.set("fdcdevfy", map.get("fdcdevfy"));
				dynamicObject.set("tzhqtkcbase", map.get("tzhqtkcbase"));
				dynamicObject.set("qtkcxm", map.get("qtkcxm"));
			}
		} else {
			// Uses TaxStateEnum.getComboItem, not this class's getComboItem, to choose the tax
			// states.
			List<ComboItem> taxStateItems = TaxStateEnum.getComboItem(swqsytfl, false);
			List<ComboItem> clearPeriodItems = ClearPeriodEnum.getClearPeriodsWithCount(maxclearperiod);
			for (ComboItem clearPeriod : clearPeriodItems) {
				for (ComboItem taxState : taxStateItems) {
					DynamicObject dynamicObject = entryentity4.addNew();
					String clearPeriodCode = clearPeriod.getValue();
					String taxStateCode = taxState.getValue();
					dynamicObject.set(JJKCCLEARPERIOD, clearPeriodCode);
					dynamicObject.set(JJKCTAXSTATE, taxStateCode);
					dynamicObject.set("tdcb", BigDecimal.ZERO);
					dynamicObject.set("fdcdevcb", BigDecimal.ZERO);
					dynamicObject.set("sgtzsxamount", BigDecimal.ZERO);
					dynamicObject.set("tzhfdcdevfybase", BigDecimal.ZERO);
					dynamicObject.set("cwfy", BigDecimal.ZERO);
					dynamicObject.set("qtfdcdevfy", BigDecimal.ZERO);
					dynamicObject.set("fdcdevfy", BigDecimal.ZERO);
					dynamicObject.set("tzhqtkcbase", BigDecimal.ZERO);
					dynamicObject.set("qtkcxm", BigDecimal.ZERO);
				}
			}
		}
	}

	@Override
	public boolean isSupportRecalc() {
		// Tells the caller that this bill supports recalc.
		return true;
	}

	@Override
	public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
		// Recalculates only a bill that exists; otherwise it returns a failure result with code
		// "-1" and a message.
		boolean exists = QueryServiceHelper.exists(this.getBillNumber(), billpk);
		if (exists) {
			OperationResult save = doRecalc(billpk);
			return AbstractDeskMeasureService.getResultMapFormOpRe(null, save);
		}
		return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1",
				ResManager.loadKDString("数据不存在，无需操作。", "QiTaAdjustDraftService_3", "taxc-tcept", new Object[0]), null);

	}

	/**
	 * Refuses any bill whose status is not A, returning a fatal error result. Otherwise the
	 * entries are rebuilt in dependency order and the bill is saved.
	 */
	public OperationResult doRecalc(Long billpk) {
		DynamicObject draft = BusinessDataServiceHelper.loadSingle(billpk, TCEPT_QITA_DRAFT_BILL);
		DynamicObject scheme = draft.getDynamicObject("scheme");
		long schemeId = scheme.getLong("id");
		long projectId = draft.getLong("project.id");
		long orgId = draft.getLong("org.id");
		String billStatus = draft.getString("billstatus");
		if (!"A".equals(billStatus)) {
			return OperationResultHelper.getFatalErrorOperateResult("reclac",
					Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。", "QiTaAdjustDraftService_4", "taxc-tcept", new Object[0])), "", 1,
					new ArrayList<>());
		}

		String version = draft.getString("version");
		String swqsytfl = draft.getString("swqsytfl");
		String deductbycost = draft.getString(DEDUCTBYCOST);
		int maxclearperiod = draft.getInt("maxclearperiod");
		String djdjmethod = draft.getString("djdjmethod");
		String jjkcadjust = draft.getString("jjkcadjust");
		DynamicObjectCollection entryentity1 = draft.getDynamicObjectCollection(ENTRYENTITY_1);
		DynamicObjectCollection entryentity2 = draft.getDynamicObjectCollection(ENTRYENTITY_2);
		DynamicObjectCollection entryentity3 = draft.getDynamicObjectCollection(ENTRYENTITY_3);
		DynamicObjectCollection entryentity4 = draft.getDynamicObjectCollection(ENTRYENTITY_4);

		// Must run before calcData because it updates entryentity1 and entryentity2 in place on
		// the loaded draft.
		calcDjdjList(orgId, projectId, schemeId, version, maxclearperiod, swqsytfl, djdjmethod, jjkcadjust, entryentity1, entryentity2);
		// Reads the entryentity3 adjustments already stored on the bill, so the sjjjkc rows are
		// not recalculated here.
		List<Map<String, Object>> list = calcData(orgId, projectId, schemeId, version, swqsytfl, deductbycost, entryentity3);
		setEntry4Value(swqsytfl, maxclearperiod, entryentity4, list);
		// Recomputes the header totals from the rebuilt entryentity4 count rows before the save.
		setEntry4Sums(draft, entryentity4);
		OperationResult save = OperationServiceHelper.executeOperate("save", TCEPT_QITA_DRAFT_BILL,
				new DynamicObject[] { draft }, OperateOption.create());
		if (save.isSuccess()) {
			// Other dependent measures are told about the change only after a successful save.
			DeskServiceMediator.fireBillChange(this.getBillNumber(), billpk);
		}
		return save;
	}
}
