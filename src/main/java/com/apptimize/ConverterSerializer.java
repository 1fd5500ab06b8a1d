/*
 * Turns SerializableValue objects into JSON: each value supplies its key and, given this
 * serializer, its payload, and the inherited write combines the two. Converters come from one of
 * two tables keyed by entries of the static serializerKeys array. The base table holds keys 1 to
 * 3, and the full table adds key 0 with an ImageConverter. Each DrawableCache-backed converter in
 * a table shares the cache passed to the factory method. The static initializer fills
 * serializerKeys first and then builds the two payload binding formats.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConverterSerializer extends JsonSerializer<SerializableValue> {
    /**
     * Three bindings in the order TYPE, NAME, VALUE; assigned once by the static initializer.
     */
    public static BindingMode<JSONObject> firstPayload;
    /**
     * The same TYPE, NAME, VALUE bindings followed by a fourth that uses
     * ImageConverter.BINDING_MODE.
     */
    public static BindingMode<JSONObject> secondPayload;
    /**
     * Table for this instance; also handed to the superclass and used by getSerializer lookups.
     */
    private Map<String, Converter<?, ? extends SerializableValue>> serializers;
    /**
     * Four keys; index 0 appears only in the full table, indices 1 to 3 in both.
     */
    private static final String[] serializerKeys;

    /**
     * Returns a mutable HashMap so createAllSerializers can add its extra entry to it.
     */
    private static Map<String, Converter<?, ? extends SerializableValue>> createBaseSerializers(DrawableCache cache) {
        Map<String, Converter<?, ? extends SerializableValue>> serializers = new HashMap<String, Converter<?, ? extends SerializableValue>>();

        serializers.put(serializerKeys[3],
                ConverterFactory.wrap(new DrawableConverter(cache)));
        // The color entry combines RgbConverter and IntColorConverter through ConverterPair.pair
        // before wrapping.
        serializers.put(serializerKeys[2],
                ConverterFactory.wrap(ConverterPair.pair(new RgbConverter(), new IntColorConverter())));
        // Unlike the other entries, the default converter is stored without ConverterFactory.wrap.
        serializers.put(serializerKeys[1],
                new DefaultConverter());

        return serializers;
    }

    private static Map<String, Converter<?, ? extends SerializableValue>> createAllSerializers(DrawableCache cache) {
        Map<String, Converter<?, ? extends SerializableValue>> serializers =
                createBaseSerializers(cache);

        // Added on top of the base table, so a full instance has four entries and a base instance
        // three.
        serializers.put(serializerKeys[0],
                ConverterFactory.wrap(new ImageConverter(cache)));

        return serializers;
    }

    public static ConverterSerializer createWithAll(DrawableCache cache) {
        return new ConverterSerializer(createAllSerializers(cache));
    }

    public static ConverterSerializer createBase(DrawableCache cache) {
        return new ConverterSerializer(createBaseSerializers(cache));
    }

    private ConverterSerializer(Map<String, Converter<?, ? extends SerializableValue>> serializers) {
        super(serializers);
        this.serializers = serializers;
    }

    @Override
    public JSONObject serialize(SerializableValue value) {
        return write(value.getKey(), value.getPayload(this));
    }

    public Converter<?, ? extends SerializableValue> getSerializer(String type) {
        // Returns null for a key missing from this instance's table, for example the index 0 key
        // on an instance built by createBase.
        return serializers.get(type);
    }

    /**
     * The keys of every type of value the full table serializes.
     */
    static List<String> typeKeys() {
        // Fixed-size list backed by the static array; it lists all four keys even for a base
        // instance.
        return Arrays.asList(serializerKeys);
    }

    static {
        // decodes the key table, then builds both payload formats
        String[] strings0 = new String[4];
        String[] strings1 = strings0;
        int index = 0;
        // Each pass of this loop XORs the current string against a key that repeats every five
        // characters, interns the result, then stores it in the next slot.
        String string = "";
        int rotation = -1;
        keys:
        while (true) {
            char[] array0 = string.toCharArray();
            for (int i = 0, length1 = array0.length; i < length1; i++) {
                int key;
                // The key depends on position modulo 5; for example, the character at position 7
                // uses case 2, key 127.
                switch (i % 5) {
                    case 0:
                        key = 58;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 81;
                        break;
                    default:
                        key = 30;
                        break;
                }
                array0[i] = (char) (array0[i] ^ key);
            }
            string = new String(array0).intern();
            // Rotation drives the slot order: -1 writes slot 0, then 0 writes slot 1, 1 writes
            // slot 2, and 2 writes slot 3 and leaves the loop, giving four passes in all.
            switch (rotation) {
                case 0:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 2;
                    string = "";
                    rotation = 1;
                    break;
                case 1:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 3;
                    string = "";
                    rotation = 2;
                    break;
                case 2:
                    strings1[index] = string;
                    break keys;
                default:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 1;
                    string = "";
                    rotation = 0;
                    break;
            }
        }
        serializerKeys = strings0;

        // Same decoding, but the seven passes (rotation -1 then 0 to 5) add bindings instead of
        // filling slots; each with call returns the builder that is used next.
        BindingModeBuilder builder = new BindingModeBuilder();
        string = "";
        rotation = -1;
        fields:
        while (true) {
            char[] array1 = string.toCharArray();
            for (int i = 0, length1 = array1.length; i < length1; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 58;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 81;
                        break;
                    default:
                        key = 30;
                        break;
                }
                array1[i] = (char) (array1[i] ^ key);
            }
            string = new String(array1).intern();
            switch (rotation) {
                case 0:
                    builder = builder.with(string, BindingMode.NAME);
                    string = "";
                    rotation = 1;
                    break;
                case 1:
                    // The third pass finishes the first format.
                    firstPayload = builder.with(string, BindingMode.VALUE).build();
                    // A fresh builder keeps the first format's three bindings out of the second
                    // format.
                    builder = new BindingModeBuilder();
                    string = "";
                    rotation = 2;
                    break;
                case 2:
                    builder = builder.with(string, BindingMode.TYPE);
                    string = "";
                    rotation = 3;
                    break;
                case 3:
                    builder = builder.with(string, BindingMode.NAME);
                    string = "";
                    rotation = 4;
                    break;
                case 4:
                    builder = builder.with(string, BindingMode.VALUE);
                    string = "";
                    rotation = 5;
                    break;
                case 5:
                    // The seventh pass adds the image binding and builds the four-binding second
                    // format.
                    secondPayload = builder.with(string, ImageConverter.BINDING_MODE).build();
                    break fields;
                default:
                    builder = builder.with(string, BindingMode.TYPE);
                    string = "";
                    rotation = 0;
                    break;
            }
        }
    }
}
