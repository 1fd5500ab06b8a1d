/*
 * Pairs a key with a value for SdkComponent. writeBody adds the key and the subclass's JSON value
 * to the component's JSON. getValue returns that same value unless a subclass overrides it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that gives a value to the variable or code block named by its key.
 */
public abstract class VariantComponent extends SdkComponent {
    private final String key;
    private final boolean usesDefault;

    VariantComponent(String key, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(targeting, trigger);
        this.key = key;
        this.usesDefault = usesDefault;
    }

    public String getKey() {
        return key;
    }

    /**
     * Whether the variable keeps the default value that the app declared.
     */
    public boolean usesDefault() {
        return usesDefault;
    }

    /**
     * The value that the component gives to its key.
     */
    public Object getValue() {
        return getJsonValue();
    }

    /**
     * The value as it is written to JSON.
     */
    protected abstract Object getJsonValue();

    @Override
    protected void writeBody(JSONObject json) throws JSONException {
        // Both entries use keys from the inherited string table, and the value is computed again
        // on every write.
        json.put(stringTable[3], key);
        json.put(stringTable[12], getJsonValue());
    }
}
