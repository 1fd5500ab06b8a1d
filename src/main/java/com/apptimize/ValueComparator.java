/*
 * Equality checks for loosely typed values such as parsed JSON: numbers of any type match when
 * within 0.0001 of each other, deepEquals recurses through maps and lists, and mapsEqual compares
 * one level of a string-keyed map.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparator
{

    private static double tolerance = 0.0001;

    /**
     * Recursively compare two objects.
     */
    public static boolean deepEquals(Object source, Object target) {
        if (source == target)
            return true;
        if (source == null || target == null)
            return false;

        if ((source instanceof Number) && (target instanceof Number))
            return numbersEqual((Number) source, (Number) target);

        // Keys come from both maps and are looked up with get, so a key mapped to null in one map
        // and absent from the other counts as equal.
        if ((source instanceof Map<?, ?>) && (target instanceof Map<?, ?>)) {
            Map<Object, Object> sourceMap = (Map<Object, Object>) source;
            Map<Object, Object> targetMap = (Map<Object, Object>) target;
            Set<Object> set = new HashSet<Object>();
            set.addAll(sourceMap.keySet());
            set.addAll(targetMap.keySet());
            for (Object key : set) {
                if (!deepEquals(sourceMap.get(key), targetMap.get(key)))
                    return false;
            }
            return true;
        }

        if ((source instanceof List<?>) && (target instanceof List<?>)) {
            List<Object> sourceList = (List<Object>) source;
            List<Object> targetList = (List<Object>) target;
            // Lists must match in size and then element by element in order.
            if (sourceList.size() != targetList.size())
                return false;
            for (int i = 0; i < sourceList.size(); ++i) {
                if (!deepEquals(sourceList.get(i), targetList.get(i)))
                    return false;
            }
            return true;
        }

        return source.equals(target);
    }

    public static boolean equalsNullSafe(Object b1, Object b2) {
        if (b1 == b2)
            return true;

        return (b1 != null && b1.equals(b2));
    }

    public static boolean mapsEqual(Map<String, Object> values, Map<String, Object> comparison) {

        // Returns true if the maps are identical.

        // Check that maps have the same keys.

        if (!values.keySet().equals(comparison.keySet())) {
            return false;
        }

        for (String key : values.keySet()) {
            Object lhs = values.get(key);
            Object rhs = comparison.get(key);

            if (lhs == null || rhs == null) {
                if (lhs != rhs) {
                    return false;
                }
                continue;
            }

            if ((lhs instanceof Number) && (rhs instanceof Number)) {
                if (!numbersEqual((Number) lhs, (Number) rhs)) {
                    return false;
                }
            } else if (!lhs.equals(rhs)) {
                return false;
            }
        }

        return true;
    }

    public static boolean numbersEqual(Number a, Number b) {
        // Both sides are widened to double, so 2 and 2.00005 match but 2 and 2.001 do not; NaN
        // never matches, and longs beyond 2^53 can match their neighbours after rounding.
        return (Math.abs(a.doubleValue() - b.doubleValue())) < tolerance;
    }
}
