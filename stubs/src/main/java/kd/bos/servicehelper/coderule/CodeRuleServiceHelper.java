// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers bills from a counter per entity: "<ENTITY KEY>-000001", ... */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    /**
     * The data and orgId are ignored here, so each entity has one counter; platform code rules are
     * configured per entity and may vary with org and bill fields.
     */
    public static CodeRuleInfo getCodeRule(String entityKey, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entityKey);
    }

    public static synchronized String readNumber(CodeRuleInfo rule, DynamicObject data) {
        return format(rule.getEntityKey(), COUNTERS.getOrDefault(rule.getEntityKey(), 0) + 1);
    }

    public static String readNumber(String entityKey, DynamicObject data, String orgId) {
        return readNumber(new CodeRuleInfo(entityKey), data);
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return format(rule.getEntityKey(), COUNTERS.merge(rule.getEntityKey(), 1, Integer::sum));
    }

    public static String getNumber(String entityKey, DynamicObject data, String orgId) {
        return getNumber(new CodeRuleInfo(entityKey), data);
    }

    /** Saving a bill with the number read last uses that number up, so the next read gives the one after it. */
    public static synchronized void numberUsed(String entityKey, String number) {
        int next = COUNTERS.getOrDefault(entityKey, 0) + 1;
        if (format(entityKey, next).equals(number)) {
            COUNTERS.put(entityKey, next);
        }
    }

    /** Restarts the counters (with DataStore.reset). */
    public static synchronized void reset() {
        COUNTERS.clear();
    }

    private static String format(String entityKey, int n) {
        return String.format("%s-%06d", entityKey.toUpperCase(), n);
    }
}
