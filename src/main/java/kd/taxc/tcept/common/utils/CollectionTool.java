/*
 * Groups lists of DynamicObject rows by one, two or three property values and returns nested
 * HashMaps of BigDecimal figures, taken either from the first row of each group or summed over all
 * rows of a group. The stream-based methods rely on Collectors.groupingBy, which rejects a null
 * grouping key with a NullPointerException. listGroupTwiceSumReduceKeys instead builds its maps by
 * hand in a single pass, and HashMap accepts a null key. The methods share no state, and each call
 * returns newly built maps.
 */
package kd.taxc.tcept.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class CollectionTool {

    /**
     * 集合单层分组，取第一项，再转Map，principal为分组条件，sunk为需要塞入map的值
     *
     * @param entryentity 组装的原始集合
     * @param principal   分组条件
     * @param sunk        需要塞入map的值
     * @return map的一层结构
     */
    public static Map<Object, Map<String, BigDecimal>> listGroupOnceGetOneToGroup(List<DynamicObject> entryentity, String principal, String... sunk) {
        // groupingBy keeps input order inside each group, so get(0) below is the earliest row
        // carrying that key.
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(a -> a.get(principal)));
        HashMap<Object, Map<String, BigDecimal>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            // Later rows of the same group are ignored: rows (key 1, amt 5) and (key 1, amt 7)
            // give {1: {amt: 5}}.
            DynamicObject value = entry.getValue().get(0);
            Map<String, BigDecimal> values = new HashMap<>(8);
            // With no sunk names, each group maps to an empty inner map.
            for (String k : sunk) {
                values.put(k, value.getBigDecimal(k));
            }
            hashMap.put(key, values);
        }
        return hashMap;
    }


    /**
     * 集合单层分组，取全部数据求和，再转Map，principal为分组条件，sunk为需要塞入map的值
     *
     * @param entryentity 组装的原始集合
     * @param principal   分组条件
     * @param sunk        需要塞入map的值
     * @return map的一层结构
     */
    public static Map<Object, Map<String, BigDecimal>> listGroupOnceGetSumToGroup(List<DynamicObject> entryentity, String principal, String... sunk) {
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(a -> a.get(principal)));
        HashMap<Object, Map<String, BigDecimal>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // Each group gets its own sums map, so totals never leak between groups.
            Map<String, BigDecimal> sums = new HashMap<>();
            for (DynamicObject dynamicObject : value) {
                for (String k : sunk) {
                    // A name not yet summed starts at ZERO: rows (key "x", a 2) and (key "x", a 3)
                    // give {"x": {a: 5}}.
                    BigDecimal sum = sums.getOrDefault(k, BigDecimal.ZERO);
                    sums.put(k, sum.add(dynamicObject.getBigDecimal(k)));
                }
            }
            hashMap.put(key, sums);
        }
        return hashMap;
    }

    /**
     * 集合两层分组，规约求和，再转Map，principal为分组条件，sunk为需要塞入map的值
     *
     * @param entryentity 组装的原始集合
     * @param principal0  第一个分组条件
     * @param principal1  第二个分组条件
     * @param sunk        需要塞入map的值
     * @return map的两层结构
     */
    public static Map<Object, Map<Object, BigDecimal>> listGroupTwiceSumReduceOneKey(List<DynamicObject> entryentity, String principal0, String principal1, String sunk) {
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(a -> a.get(principal0)));
        HashMap<Object, Map<Object, BigDecimal>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // For each principal1 value inside the group, the sunk amounts are folded with add
            // starting from ZERO: rows (p0 A, p1 B, v 1) and (A, B, 4) give {A: {B: 5}}.
            Map<Object, BigDecimal> secondGroup = value.stream().collect(Collectors.groupingBy(a -> a.get(principal1), Collectors.mapping(b -> b.getBigDecimal(sunk), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
            hashMap.put(key, secondGroup);
        }
        return hashMap;
    }

    /**
     * 集合三层分组，规约求和，再转Map，principal为分组条件，sunk为需要塞入map的值
     * （先分组再按条件规约合并）
     *
     * @param entryentity 组装的原始集合
     * @param principal0  第一个分组条件
     * @param principal1  第二个分组条件
     * @param principal2  第三个分组条件
     * @param sunk        需要塞入map的值
     * @return map的三层结构
     */
    public static Map<Object, Map<Object, Map<Object, BigDecimal>>> listGroupThriceSumReduceOneKey(List<DynamicObject> entryentity, String principal0, String principal1, String principal2, String sunk) {
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(a -> a.get(principal0)));
        HashMap<Object, Map<Object, Map<Object, BigDecimal>>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            Map<Object, Map<Object, BigDecimal>> secondMap = new HashMap<>(16);
            Map<Object, List<DynamicObject>> secondGroup = value.stream().collect(Collectors.groupingBy(a -> a.get(principal1)));
            for (Map.Entry<Object, List<DynamicObject>> seentry : secondGroup.entrySet()) {
                // The third level repeats the same fold keyed by principal2, so each leaf is the
                // sum over rows sharing all three keys.
                Map<Object, BigDecimal> thirdGroup = seentry.getValue().stream().collect(Collectors.groupingBy(a -> a.get(principal2), Collectors.mapping(b -> b.getBigDecimal(sunk), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
                secondMap.put(seentry.getKey(), thirdGroup);
            }
            hashMap.put(key, secondMap);
        }
        return hashMap;
    }

    /**
     * 集合两层分组，规约求和，再转Map，principal为分组条件，sunk为需要塞入map的值
     *
     * @param entryentity 组装的原始集合
     * @param principal0  第一个分组条件
     * @param principal1  第二个分组条件
     * @param sunks       需要塞入map的值
     * @return map的三层结构
     */
    public static Map<Object, Map<Object, Map<String, BigDecimal>>> listGroupTwiceSumReduceKeys(List<DynamicObject> entryentity, String principal0, String principal1, String... sunks) {
        HashMap<Object, Map<Object, Map<String, BigDecimal>>> firstLevelMap = new HashMap<>();
        for (DynamicObject object : entryentity) {
            Object firstGroupK = object.get(principal0);
            Object secondGroupK = object.get(principal1);
            // getOrDefault hands back a fresh map when the key is absent; it only becomes part of
            // the result through the put calls at the end of the loop body, which must stay or new
            // groups would be lost.
            Map<Object, Map<String, BigDecimal>> secondLevelMap = firstLevelMap.getOrDefault(firstGroupK, new HashMap<>());
            Map<String, BigDecimal> threeLevelMap = secondLevelMap.getOrDefault(secondGroupK, new HashMap<>());
            for (String k : sunks) {
                BigDecimal orDefault = threeLevelMap.getOrDefault(k, BigDecimal.ZERO);
                // Adds this row's amount to the running total for the same (principal0,
                // principal1, name) cell, so (A, B, x 2) followed by (A, B, x 3) leaves x at 5.
                threeLevelMap.put(k, orDefault.add(object.getBigDecimal(k)));
            }
            secondLevelMap.put(secondGroupK, threeLevelMap);
            firstLevelMap.put(firstGroupK, secondLevelMap);
        }
        return firstLevelMap;
    }
}
