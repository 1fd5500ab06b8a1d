/*
 * Base for components defined in JSON. It holds targeting and trigger, decodes a static string
 * table once when the class loads, and maps a JSON type string to a subclass in fromJson. toJson
 * reverses this by writing targeting, trigger, the type and the subclass body, except for raw
 * components, which return their stored JSON. An unknown type or a JSON error gives a RawComponent
 * that keeps the input. Components are leaves when visited: accept hands the component to the
 * visitor, and getChildren is empty.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the components read from JSON.
 */
public abstract class Component implements Container, Visitable {
    static final String[] stringTable;

    static {
        // Each entry is decoded in place in its own char array and interned into the same index of
        // stringTable; other classes read entries by fixed index, so their order matters.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            // With one char, the first char is decoded before the length is checked
            boolean decodeNext = length == 1;
            while (true) {
                if (decodeNext) {
                    int key;
                    // The XOR key cycles through five values by position mod 5, so characters 0
                    // and 5 use the same key.
                    switch (position % 5) {
                        case 0:
                            key = 98;
                            break;
                        case 1:
                            key = 87;
                            break;
                        case 2:
                            key = 8;
                            break;
                        case 3:
                            key = 80;
                            break;
                        default:
                            key = 110;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ key);
                    position++;
                }
                // The loop ends once position reaches the length, so a zero-length entry leaves at
                // once with nothing changed.
                if (length <= position) {
                    break;
                }
                decodeNext = true;
            }
            decoded[index] = new String(chars).intern();
        }
        stringTable = decoded;
    }

    private Trigger metadata;
    private Targeting targeting;
    static final String logTag = Component.class.getSimpleName();
    public static boolean loggingEnabled = false;

    Component(Targeting targeting, Trigger metadata) {
        this.targeting = targeting;
        this.metadata = metadata;
    }

    /**
     * Subclasses write their own fields here; toJson calls it after the shared fields and the
     * type, all put into the same object.
     */
    protected abstract void writeBody(JSONObject json) throws JSONException;

    @Override
    public List<Condition> getConditions() {
        return targeting.getConditions();
    }

    @Override
    public List<Condition> getExclusions() {
        return metadata.getConditions();
    }

    /**
     * Serializes the shared fields, the type and the subclass body.
     */
    public JSONObject toJson() throws JSONException {
        // Raw components return the JSON they were created from
        if (this instanceof RawComponent) {
            return ((RawComponent) this).json;
        } else {
            JSONObject json = new JSONObject();
            targeting.writeTo(json);
            metadata.writeTo(json);
            json.put(stringTable[13], getType());
            writeBody(json);
            return json;
        }
    }

    /**
     * Creates the matching subclass from JSON; falls back to a raw component.
     */
    public static Component fromJson(JSONObject json, final AgentContext appContext) {
        try {
            // getString throws JSONException when the type key is missing, which leads to the
            // catch and a RawComponent.
            String type = json.getString(stringTable[6]);
            Targeting targeting = Targeting.fromJson(json, appContext);
            Trigger metadata = Trigger.fromJson(json, appContext);

            // The type is compared against fixed table entries in this order, and the first match
            // wins; for example, a type equal to entry 9 builds a SimpleVariantComponent from
            // entries 3 and 12 with usesDefault false.
            if (stringTable[9].equals(type)) {
                return new SimpleVariantComponent(
                        json.getString(stringTable[3]),
                        json.getString(stringTable[12]),
                        false,
                        targeting,
                        metadata
                );
            } else if (stringTable[1].equals(type)) {
                return PropertyComponent.fromJson(json, targeting, metadata);
            } else if (stringTable[8].equals(type)) {
                return FunctionComponent.fromJson(json, targeting, metadata);
            } else if (stringTable[11].equals(type)) {
                return CollectionComponent.fromJson(json, targeting, metadata);
            } else if (stringTable[10].equals(type)) {
                return StyleComponent.fromJson(json, targeting, metadata);
            } else if (stringTable[5].equals(type)) {
                return LayoutComponent.fromJson(json, targeting, metadata);
            } else if (stringTable[7].equals(type)) {
                return BlockComponent.fromJson(json, targeting, metadata);
            } else if (stringTable[0].equals(type)) {
                // The action is parsed from the whole component JSON, not from a nested field.
                return new ActionComponent(Action.fromJson(json), targeting, metadata);
            } else {
                // The unknown type is logged with the full JSON even when logging is off, and the
                // component is kept as raw so the input is not dropped.
                ApptimizeLog.warningForced(logTag, stringTable[4] + json);
                return new RawComponent(json, null);
            }

        } catch (JSONException e) {
            // Any JSONException from the type, the targeting, the trigger or a subclass parser
            // ends here.
            ApptimizeLog.warningForced(logTag, stringTable[2] + json + " " + e);
            return new RawComponent(json, null);
        }
    }

    /**
     * Joins the parts, leaving out a null middle part.
     */
    public static String joinParts(String firstHalf, String enteredValue, String secondHalf) {

        // A null middle part is left out; for example ("a", null, "b") gives "ab", and ("a", "x",
        // "b") gives "axb".
        if (enteredValue != null) {
            return firstHalf + "" + enteredValue + "" + secondHalf;
        } else {
            return firstHalf + "" + secondHalf;
        }
    }

    /**
     * Builds a readable form of a key for log messages.
     */
    public static String reorderName(String ffNameOrGlobalKey) {
        // Splits into at most two parts; when only one part comes back, the name is logged as a
        // warning and returned unchanged.
        String[] splitName = ffNameOrGlobalKey.split("", 2);

        if (splitName.length > 1) {
            String mainKey = splitName[0];
            String[] ab = mainKey.split("", 2);

            // A main key that does not split in two is placed after the second part, with entry 18
            // between them.
            if (ab.length < 2) {
                return "" + splitName[1] + stringTable[18] + mainKey;
            }
            // When the main key's first part equals entry 14, only its second part is shown;
            // otherwise both parts appear, joined by entries 16 and 15.
            if (ab[0].equals(stringTable[14])) {
                return "" + splitName[1] + stringTable[17] + ab[1] + "";
            } else {
                return "" + splitName[1] + stringTable[16] + ab[0] + stringTable[15] + ab[1] + "";
            }
        } else {
            ApptimizeLog.warning(logTag, stringTable[19]);
            return ffNameOrGlobalKey;
        }
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor's answer is returned as it is; with no children there is nothing below to
        // walk.
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }

    public abstract String getType();

    /**
     * Does nothing by default; a subclass may override it to take the actions.
     */
    public void attachRules(List<Action> actions) {}
}
