/*
 * Both methods wrap an ActivityInfoMap in a ParamMap; find is buildParams with no position.
 */
package com.apptimize;

/**
 * Builds the parameter map that describes a screen or a view: its class, the class of the
 * activity that holds it and its position, each where known.
 */
final class ViewFinder {
    static ParamMap find(String classKey, Class<?> type, Class<?> parentType) {
        // A null position means the map describes the class alone.
        return buildParams(classKey, type, parentType, null);
    }

    static ParamMap buildParams(String classKey, Class<?> type, Class<?> parentType, Integer position) {
        return new ParamMap(new ActivityInfoMap(classKey, type, parentType, position));
    }
}
