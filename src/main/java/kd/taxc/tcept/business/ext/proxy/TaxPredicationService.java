/*
 * Serves as the single access point for the common tax-estimation extension service. Each
 * overriding method looks up the registered extension plugins and delegates to the first one. When
 * no plugin is found, it falls back to built-in defaults. Callers reach it through getInstance,
 * since the constructor is private.
 */
package kd.taxc.tcept.business.ext.proxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcept.business.extpoint.ITaxPredicationExtService;

public class TaxPredicationService implements ITaxPredicationExtService {
    /**
     * 税务-公共处理
     */
    public static final String TCEPT_COMMON_EXTPLUGIN = "TAXC_TCEPT_COMMON_EXTPLUGIN";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static TaxPredicationService instance = new TaxPredicationService();

    private TaxPredicationService() {

    }

    public static TaxPredicationService getInstance() {
        return instance;
    }

    public List<ITaxPredicationExtService> getCommonExtServices() {
        // A new PluginProxy is built on every call, so each delegating method repeats the plugin
        // lookup instead of reusing an earlier result.
        PluginProxy<ITaxPredicationExtService> pluginProxy = PluginProxy
                .create(ITaxPredicationExtService.class, TCEPT_COMMON_EXTPLUGIN);
        return pluginProxy.getPlugins();
    }

    /**
     * 是否需要订阅独立土增土地增值公式清算-计算土增行次
     *
     * @return
     */
    @Override
    public Boolean isNeedDjdjmethodRow() {
        List<ITaxPredicationExtService> extServices = getCommonExtServices();
        if (EmptyCheckUtils.isNotEmpty(extServices)) {
            // Only the first plugin is consulted and any further ones are ignored; a null returned
            // by that plugin is passed through unchanged.
            return extServices.get(0).isNeedDjdjmethodRow();
        }
        return Boolean.FALSE;
    }

    /**
     * 来源单据可扫描的最大成本层级
     *
     * @return
     */
    @Override
    @Deprecated
    public int getMaxCostLevel() {
        List<ITaxPredicationExtService> extServices = getCommonExtServices();
        if (EmptyCheckUtils.isNotEmpty(extServices)) {
            return extServices.get(0).getMaxCostLevel();
        }
        // With no plugin registered, the inherited DEFAULT_LEVEL of 3 is returned.
        return DEFAULT_LEVEL;
    }

    @Override
    public Map<String, String> getSchemeRefRangeMap() {
        // A fresh map is built on each call, so a caller changing it does not affect later calls.
        Map<String, String> map = new HashMap<>();
        map.put("tcept_income_book", "scheme");//收入台账
        map.put("tcept_inco_adj_draft", "scheme");//收入调整进项

        map.put("tcept_cost_adj_draft", "scheme");//成本调整进项
        map.put("tcept_cost_split_draft", "scheme");//成本分摊进项
        map.put("tcept_qita_draft_bill", "scheme");//其它进项

        map.put("tcept_pre_land_measure", "scheme");//增值税预缴
        map.put("tcept_liquida_calc", "scheme");//增值税清算
        List<ITaxPredicationExtService> extServices = getCommonExtServices();
        if (EmptyCheckUtils.isNotEmpty(extServices)) {
            Map<String, String> schemeRefRangeMap = extServices.get(0).getSchemeRefRangeMap();
            if (schemeRefRangeMap != null) {
                // putAll lets the extension override a default: if it returns tcept_income_book
                // mapped to myscheme, the result holds myscheme for that key. Keys the extension
                // adds are appended, and a null map from it is skipped.
                map.putAll(schemeRefRangeMap);
            }
        }
        return map;
    }
}
