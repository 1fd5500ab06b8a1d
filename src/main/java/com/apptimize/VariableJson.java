/*
 * Builds the JSON description of one declared variable: its name, its type, its nested type when
 * one is set, and its default value shaped by that type. The JSON keys and the type names it
 * compares against come from a string table decoded once when the class loads. The channel,
 * definition, type and default are also kept as fields next to the JSON content.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VariableJson extends JSONObject {

    private static final String[] strings;

    static {
        String[] masked = {
                "", "", "", "", "", "", "", "", ""
        };
        String[] $ = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            $[index] = unmask(masked[index]);
        }

        strings = $;
    }

    // Reverses the XOR masking applied to the string table.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask index is the position modulo 5, and positions 0 and 4 use the same value,
            // so position 7 takes the case-2 mask; XOR-ing again with the same cycle restores the
            // input.
            switch (index % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    final Object defaultValue;
    final SyncChannel syncChannel;
    final ApptimizeVar apptimizeVar;
    final String type;

    VariableJson(SyncChannel syncChannel, ApptimizeVar definition, String type, Object defaultValue)
            throws JSONException {
        this.syncChannel = syncChannel;
        this.apptimizeVar = definition;
        this.type = type;
        this.defaultValue = defaultValue;

        // Name and type are always written, before any default handling can return early.
        put(strings[7], VariableAccessors.getName(apptimizeVar));
        put(strings[3], this.type);
        if (VariableAccessors.getNestedType(apptimizeVar) != null) {
            put(strings[0], VariableAccessors.getNestedType(apptimizeVar));
        }

        // A null default is stored as JSONObject.NULL because org.json drops a key that is put
        // with a Java null.
        if (defaultValue == null) {
            put(strings[6], JSONObject.NULL);
            return;
        }


        if (strings[2].equals(this.type)) {
            // For this type the default must be a List, or the cast throws ClassCastException.
            JSONArray array = new JSONArray((List<String>) defaultValue);
            put(strings[8], array);
            return;
        }
        if (strings[1].equals(this.type)) {
            Map<String, Object> map = (Map<String, Object>) defaultValue;
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Null map values become JSONObject.NULL, so their keys stay in the object instead
                // of being dropped.
                if (entry.getValue() != null) {
                    object.put(entry.getKey(), entry.getValue());
                } else {
                    object.put(entry.getKey(), JSONObject.NULL);
                }
            }
            put(strings[5], object);
            return;
        }

        // Any other type stores the default unchanged.
        put(strings[4], this.defaultValue);
    }
}
