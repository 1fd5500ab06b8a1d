package com.apptimize;

import java.util.HashSet;

/**
 * The property types whose values are typed values that may hold images: the types of the
 * full converter table.
 */
class CacheFactory extends HashSet<String> {
    CacheFactory() {
        addAll(ConverterSerializer.typeKeys());
    }
}
