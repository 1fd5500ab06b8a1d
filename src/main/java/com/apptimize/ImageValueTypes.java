/*
 * A set filled at construction with every type key that ConverterSerializer.typeKeys returns.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The property types whose values are typed values that may hold images: the types of the
 * full converter table.
 */
class ImageValueTypes extends HashSet<String> {
    ImageValueTypes() {
        addAll(ConverterSerializer.typeKeys());
    }
}
