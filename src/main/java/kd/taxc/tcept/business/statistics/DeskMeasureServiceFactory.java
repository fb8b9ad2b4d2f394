/*
 * Resolves the desk service of a bill type in two steps: registered plugins are checked first, and
 * otherwise a map of built-in services keyed by their bill numbers is used. The map is filled
 * once, in the private constructor of the eagerly created singleton. Plugins are fetched anew on
 * every lookup rather than stored in the map.
 */
package kd.taxc.tcept.business.statistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.IncomeAdjustDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.measure.LandValueTaxLiquCalcService;
import kd.taxc.tcept.business.measure.PreLandMeasureService;

/**
 * Singleton that finds the desk service of a bill type by its bill number. Plugins registered
 * under TCEPT_DESK_SERVICE_EXTPLUGIN are consulted first, then the built-in services.
 */
public class DeskMeasureServiceFactory {

    /**
     * The instance is created when the class loads, so the built-in map exists before the first
     * getFactory call.
     */
    private static DeskMeasureServiceFactory factory = new DeskMeasureServiceFactory();

    private final Map<String, IDeskMeasureService> services = new HashMap<>();

    private DeskMeasureServiceFactory() {
        IDeskMeasureService[] builtIn = new IDeskMeasureService[]{
                new IncomeDraftService(),
                new IncomeAdjustDraftService(),
                new CostAdjustDraftService(),
                new CostSplitDraftService(),
                new QiTaAdjustDraftService(),
                new PreLandMeasureService(),
                new LandValueTaxLiquCalcService()};
        for (IDeskMeasureService service : builtIn) {
            // A built-in service reporting a bill number already present replaces the earlier one.
            services.put(service.getBillNumber(), service);
        }
    }

    public static DeskMeasureServiceFactory getFactory() {
        return factory;
    }

    /**
     * The service of the bill type, or null when none handles it.
     */
    public IDeskMeasureService getService(String billmetanumber) {
        // Plugins are looked up on each call, so the map holds only built-in services.
        List<IDeskMeasureService> plugins = PluginProxy.create(IDeskMeasureService.class,
                DeskService.TCEPT_DESK_SERVICE_EXTPLUGIN).getPlugins();
        for (IDeskMeasureService plugin : plugins) {
            // The first plugin with a matching bill number wins. A null bill number matches no
            // plugin.
            if (billmetanumber != null && billmetanumber.equals(plugin.getBillNumber())) {
                return plugin;
            }
        }
        return services.get(billmetanumber);
    }
}
