/*
 * Turns a JSON object into a concrete action definition by reading an integer type field and
 * handing the object to the matching parser. Subclasses supply serialization, type, names and
 * steps. Its string keys and messages come from a table built in the static initializer at class
 * load.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionDefinition {

    static final String[] strings;

    public static ActionDefinition fromJson(JSONObject json, AgentContext appContext) {
        try {
            // Type 4 yields an Experiment and type 3 a SimpleActionDefinition; a missing or
            // non-integer field makes getInt throw JSONException.
            int type = json.getInt(strings[1]);
            if (type == 4) {
                return Experiment.fromJson(json, appContext);
            } else if (type == 3) {
                return SimpleActionDefinition.fromJson(json, appContext);
            } else {
                throw new SdkException(strings[0]);
            }
        } catch (Throwable t) {
            // Every throwable, including checked ones, leaves unchanged and undeclared through
            // sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    protected abstract JSONObject toJson() throws JSONException;

    public abstract int getType();

    public abstract List<String> getNames();

    public abstract List<Action> getSteps();

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is converted and the original
        // throwable propagates.
        throw (T) thrown;
    }

    // Decodes the string table.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XORed with one of five keys chosen by its position modulo 5.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 83;
                        break;
                    default:
                        key = 18;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
