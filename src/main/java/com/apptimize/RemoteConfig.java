/*
 * Holds a set of remote settings: four durations, several string lists, a string map and a hash,
 * and converts them to and from JSON. fromJson reads each field, turning absent or zero durations
 * and absent lists or maps into null, and passes them to the constructor. The constructor stores
 * unmodifiable copies of the collections and computes the hash from four of the lists. toJson
 * writes back only non-null fields. getEventTypes turns the allowedTypes keys into EventType
 * values through a static lookup table. DEFAULT and EMPTY are ready-made instances.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig implements Serializable {

    /**
     * The four durations are null when fromJson found the key missing or zero; toJson omits null
     * ones.
     */
    final Long syncIntervalMs;

    final Long retentionMs;

    final Long pollIntervalMs;

    final Long maxAgeMs;

    /**
     * The collection fields are unmodifiable copies made by the constructor, or null; only
     * enabledEvents, disabledEvents, testKeys and featureFlags feed the hash.
     */
    final List<String> enabledEvents;

    final List<String> disabledEvents;

    final List<String> testKeys;

    final List<String> featureFlags;

    final Map<String, String> settings;

    /**
     * Keys resolved by getEventTypes: null selects every mapped type, while an empty list selects
     * only REQUIRED. It has no getter, so equals reads the field directly.
     */
    final List<String> allowedTypes;

    final List<String> blockedTypes;

    private final String hash;

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] strings = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    /**
     * Used as the log tag when getEventTypes meets an unknown key.
     */
    private static final String className = RemoteConfig.class.getSimpleName();

    /* package */ static final List<String> defaultEnabledEvents = Collections.unmodifiableList(Collections.singletonList(decode(toChars(""))));

    /* package */ static final List<String> defaultDisabledEvents = Collections.unmodifiableList(Collections.singletonList(
            decode(toChars(""))));

    /* package */ static final List<String> defaultTestKeys = Collections.unmodifiableList(Collections.singletonList(decode(toChars(""))));

    /* package */ static final List<String> defaultFeatureFlags = Collections.unmodifiableList(Collections.singletonList(decode(toChars(""))));

    /* package */ static final Map<String, String> defaultSettings = Collections.unmodifiableMap(Collections.singletonMap(decode(toChars("")), decode(toChars(""))));

    /**
     * The (long) cast on the first factor makes each product long arithmetic: 60*1000*10 = 600,000
     * for sync, 24*60*60*1000 = 86,400,000 for retention, 60*1000*2 = 120,000 for poll and
     * 60*60*1000*2 = 7,200,000 for max age. The empty allowedTypes list limits getEventTypes to
     * REQUIRED.
     */
    public static final RemoteConfig DEFAULT
            = new RemoteConfig((long) 60 * 1000 * 10, (long) 24 * 60 * 60 * 1000,
            (long) 60 * 1000 * 2, (long) 60 * 60 * 1000 * 2, defaultEnabledEvents, defaultDisabledEvents,
            defaultTestKeys, defaultFeatureFlags, defaultSettings, new ArrayList<String>(), null);

    /**
     * All durations and allowedTypes are null, so getEventTypes returns REQUIRED plus every mapped
     * type. It is given the same four hashed lists as DEFAULT, so both hashes come from identical
     * inputs.
     */
    public static final RemoteConfig EMPTY = new RemoteConfig(null, null,
            null, null, defaultEnabledEvents, defaultDisabledEvents, defaultTestKeys,
            defaultFeatureFlags, defaultSettings, null, null);

    /* package */ RemoteConfig(Long syncIntervalMs,
                               Long retentionMs,
                               Long pollIntervalMs,
                               Long maxAgeMs,
                               List<String> enabledEvents,
                               List<String> disabledEvents,
                               List<String> testKeys,
                               List<String> featureFlags,
                               Map<String, String> settings,
                               List<String> allowedTypes,
                               List<String> blockedTypes) {
        this.syncIntervalMs = syncIntervalMs;
        this.retentionMs = retentionMs;
        this.pollIntervalMs = pollIntervalMs;
        this.maxAgeMs = maxAgeMs;
        this.enabledEvents = copyList(enabledEvents);
        this.disabledEvents = copyList(disabledEvents);
        this.testKeys = copyList(testKeys);
        this.featureFlags = copyList(featureFlags);
        this.settings = copyMap(settings);
        // Computed from the caller's lists rather than the copies, and it ignores durations,
        // settings and the type lists, so configs differing only there get the same hash.
        this.hash = CryptoUtils.computeHash(enabledEvents, disabledEvents, testKeys, featureFlags);
        this.allowedTypes = copyList(allowedTypes);
        this.blockedTypes = copyList(blockedTypes);
    }

    /**
     * Returns null for null input; otherwise it snapshots the list, so later changes to the
     * caller's list do not show through, and wraps the snapshot as read-only.
     */
    private static List<String> copyList(List<String> original) {
        if (original == null) {
            return null;
        }
        return Collections.unmodifiableList(new ArrayList<String>(original));
    }

    private static Map<String, String> copyMap(Map<String, String> original) {
        if (original == null) {
            return null;
        }
        return Collections.unmodifiableMap(new HashMap<String, String>(original));
    }

    public static RemoteConfig fromJson(JSONObject json) throws JSONException, SdkException {
        // optLong yields 0 both for a missing key and for a value it cannot read as a number, so 0
        // is mapped to null; an explicit 0 in the JSON is treated as absent too.
        Long syncIntervalMs = json.optLong(strings[32]);

        if (syncIntervalMs == 0) {
            syncIntervalMs = null;
        }

        Long retentionMs = json.optLong(strings[30]);

        if (retentionMs == 0) {
            retentionMs = null;
        }

        Long pollIntervalMs = json.optLong(strings[34]);

        if (pollIntervalMs == 0) {
            pollIntervalMs = null;
        }

        Long maxAgeMs = json.optLong(strings[29]);

        if (maxAgeMs == 0) {
            maxAgeMs = null;
        }

        // An absent array becomes null, but an array with an empty-string element throws
        // SdkException and aborts the whole parse.
        List<String> enabledEvents = readStringList(json, strings[26]);

        List<String> disabledEvents = readStringList(json, strings[28]);

        List<String> testKeys = readStringList(json, strings[35]);

        List<String> featureFlags = readStringList(json, strings[27]);

        List<String> allowedTypes = readStringList(json, strings[25]);

        List<String> blockedTypes = readStringList(json, strings[31]);

        // An absent object becomes null; otherwise JsonUtils.toTypedMap does the conversion.
        Map<String, String> settings = readStringMap(json, strings[33]);

        return new RemoteConfig(syncIntervalMs, retentionMs, pollIntervalMs, maxAgeMs,
                enabledEvents, disabledEvents, testKeys, featureFlags, settings, allowedTypes,
                blockedTypes);
    }

    /**
     * Returns a fresh mutable list; the constructor then takes its own unmodifiable copy.
     */
    private static List<String> readStringList(JSONObject json, String fieldName) throws JSONException, SdkException {
        JSONArray jsonArray = json.optJSONArray(fieldName);
        if (jsonArray == null) {
            return null;
        }

        final List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String value = jsonArray.getString(i);
            // Rejects the element instead of skipping it, so one bad entry fails the whole config.
            if (value == null || "".equals(value)) {
                throw new SdkException(strings[24]);
            }
            list.add(value);
        }
        return list;
    }

    private static Map<String, String> readStringMap(JSONObject json, String fieldName) {
        JSONObject jsonObject = json.optJSONObject(fieldName);
        if (jsonObject == null) {
            return null;
        }
        return JsonUtils.toTypedMap(jsonObject, String.class);
    }

    /**
     * Each field is written only when non-null, so a field that was absent in the parsed input is
     * left out again. The four hashed lists and settings are copied element by element, and the
     * two type lists go through the JSONArray collection constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (syncIntervalMs != null) {
            json.put(strings[9], syncIntervalMs);
        }

        if (retentionMs != null) {
            json.put(strings[0], retentionMs);
        }

        if (pollIntervalMs != null) {
            json.put(strings[2], pollIntervalMs);
        }

        if (maxAgeMs != null) {
            json.put(strings[4], maxAgeMs);
        }

        if (enabledEvents != null) {
            JSONArray jsonArray = new JSONArray();
            for (String event : enabledEvents) {
                jsonArray.put(event);
            }
            json.put(strings[8], jsonArray);
        }

        if (disabledEvents != null) {
            JSONArray jsonArray = new JSONArray();
            for (String event : disabledEvents) {
                jsonArray.put(event);
            }
            json.put(strings[7], jsonArray);
        }

        if (testKeys != null) {
            JSONArray jsonArray = new JSONArray();
            for (String t : testKeys) {
                jsonArray.put(t);
            }
            json.put(strings[6], jsonArray);
        }

        if (featureFlags != null) {
            JSONArray jsonArray = new JSONArray();
            for (String t : featureFlags) {
                jsonArray.put(t);
            }
            json.put(strings[1], jsonArray);
        }

        if (settings != null) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> e : settings.entrySet()) {
                jsonObject.put(e.getKey(), e.getValue());
            }
            json.put(strings[10], jsonObject);
        }

        if (allowedTypes != null) {
            json.put(strings[3], new JSONArray(allowedTypes));
        }

        if (blockedTypes != null) {
            json.put(strings[5], new JSONArray(blockedTypes));
        }

        return json;
    }

    public Long getSyncIntervalMs() {
        return syncIntervalMs;
    }

    public Long getRetentionMs() {
        return retentionMs;
    }

    public Long getPollIntervalMs() {
        return pollIntervalMs;
    }

    public Long getMaxAgeMs() {
        return maxAgeMs;
    }

    public List<String> getEnabledEvents() {
        return enabledEvents;
    }

    public List<String> getDisabledEvents() {
        return disabledEvents;
    }

    public List<String> getTestKeys() {
        return testKeys;
    }

    public List<String> getFeatureFlags() {
        return featureFlags;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public List<String> getBlockedTypes() {
        return blockedTypes;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Compares only the hash, so a config with other durations, settings or type lists still
     * counts as default if its four hashed lists match DEFAULT's.
     */
    public boolean isDefault() {
        return getHash().equals(DEFAULT.getHash());
    }

    @Override
    public boolean equals(Object other) {
        // Also returns false for null, since instanceof is false for null.
        if (!(other instanceof RemoteConfig)) {
            return false;
        }

        RemoteConfig remoteConfig = (RemoteConfig) other;

        // Every field except hash is compared, each through ValueComparator.deepEquals.
        return ValueComparator.deepEquals(this.syncIntervalMs, remoteConfig.getSyncIntervalMs())
                && ValueComparator.deepEquals(this.retentionMs, remoteConfig.getRetentionMs())
                && ValueComparator.deepEquals(this.pollIntervalMs, remoteConfig.getPollIntervalMs())
                && ValueComparator.deepEquals(this.maxAgeMs, remoteConfig.getMaxAgeMs())
                && ValueComparator.deepEquals(this.enabledEvents, remoteConfig.getEnabledEvents())
                && ValueComparator.deepEquals(this.disabledEvents, remoteConfig.getDisabledEvents())
                && ValueComparator.deepEquals(this.testKeys, remoteConfig.getTestKeys())
                && ValueComparator.deepEquals(this.featureFlags, remoteConfig.getFeatureFlags())
                && ValueComparator.deepEquals(this.settings, remoteConfig.getSettings())
                && ValueComparator.deepEquals(this.allowedTypes, remoteConfig.allowedTypes)
                && ValueComparator.deepEquals(this.blockedTypes, remoteConfig.getBlockedTypes());
    }

    @Override
    public String toString() {
        // Null fields are printed as the text "null" by string concatenation.
        return strings[12] +
                syncIntervalMs +
                strings[21] + retentionMs +
                strings[18] + pollIntervalMs +
                strings[16] + maxAgeMs +
                strings[14] + enabledEvents +
                strings[20] + disabledEvents +
                strings[11] + testKeys +
                strings[13] + featureFlags +
                strings[15] + settings +
                strings[19] + allowedTypes +
                strings[17] + blockedTypes +
                strings[22] + hash + '\'' +
                '}';
    }

    /**
     * Maps each allowedTypes key to one or more EventType values; two keys expand to several
     * types, two or three.
     */
    private static final Map<String, EventType[]> eventTypesByKey = new HashMap<>();

    static {
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.PRIMARY});
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.SECONDARY});
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.AUXILIARY});
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.COMBINED_MAIN, EventType.COMBINED_EXTRA});
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.SUPPLEMENTARY});
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.OPTIONAL});
        eventTypesByKey.put(decode(toChars("")), new EventType[]{EventType.BUNDLE_MAIN, EventType.BUNDLE_EXTRA, EventType.BUNDLE_LAST});
    }

    /**
     * Builds a new set on each call, so callers may change it without affecting this object.
     */
    public Set<EventType> getEventTypes() {
        Set<EventType> types = new HashSet<>();
        // REQUIRED is added before any lookup, so the result is never empty, even for an empty
        // allowedTypes list.
        types.add(EventType.REQUIRED);

        // A null list means no filter, giving REQUIRED plus the union of all seven mapped arrays.
        if (allowedTypes == null) {
            for (EventType[] eventTypes : eventTypesByKey.values()) {
                types.addAll(Arrays.asList(eventTypes));
            }
        } else {
            for (String key : allowedTypes) {
                EventType[] eventTypes = eventTypesByKey.get(key);
                if (eventTypes == null) {
                    // An unknown key is logged and skipped rather than thrown, so the remaining
                    // keys still apply; repeated keys collapse in the set.
                    ApptimizeLog.warning(className, strings[23] + key);
                } else {
                    types.addAll(Arrays.asList(eventTypes));
                }
            }
        }
        return types;
    }

    // First decoding step: a single-character string gets an extra mask on its only character.
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        int length;
        // The body runs once: any length other than 1 returns the array unchanged, and length 1
        // exits the loop and gets masked.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x3e;
        return chars;
    }

    // Second decoding step: each character is masked with a repeating five-value key.
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 62;
                    break;
            }
            // A one-character input was already XORed with 0x3e in toChars, so its character ends
            // up masked first with 0x3e and then with 59.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
