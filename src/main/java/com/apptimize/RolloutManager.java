/*
 * Decides which rollout state this device is in and keeps it in static fields that the query
 * methods read. initialize first marks the state PENDING, loads a state number cached in a file,
 * then combines the conditions, the cached state and a bucket taken from the device UUID.
 * getStateValue, isEnabled, isActive and isReady only read the result, and before initialize they
 * see UNKNOWN.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {
    private static final String TAG = RolloutManager.class.getSimpleName();
    private static RolloutState currentState = RolloutState.UNKNOWN;
    private static RolloutState cachedState = RolloutState.UNKNOWN;

    public static void initialize(Context context, String deviceIdText, RolloutConditions conditions) {
        boolean flag = Apptimize.controlFlowFlag;
        currentState = RolloutState.PENDING;

        loadCachedState(context);

        UUID deviceId;
        try {
            deviceId = UUID.fromString(deviceIdText);
        } catch (Exception e) {
            // A missing or malformed device id leaves the state PENDING and skips the final log.
            return;
        }

        decide:
        {
            // With the flag false, overridden conditions settle on the cached state if one was
            // loaded, else ENABLED if expired, else PENDING, without consulting the device bucket.
            if (conditions.isOverridden()) {
                if (cachedState != RolloutState.UNKNOWN) {
                    currentState = cachedState;
                    if (!flag) {
                        break decide;
                    }
                }
                if (conditions.isExpired()) {
                    currentState = RolloutState.ENABLED;
                    if (!flag) {
                        break decide;
                    }
                }
                currentState = RolloutState.PENDING;
                if (!flag) {
                    break decide;
                }
            }

            if (cachedState != RolloutState.UNKNOWN) {
                currentState = cachedState;
                if (!flag) {
                    break decide;
                }
            }

            // Expired conditions choose ENABLED or DISABLED by bucket, and an ENABLED device also
            // inside the ACTIVE fraction moves up to ACTIVE; with the flag false this ends the
            // decision.
            if (conditions.isExpired()) {
                if (isInRollout(deviceId, RolloutState.ENABLED)) {
                    currentState = RolloutState.ENABLED;
                } else {
                    currentState = RolloutState.DISABLED;
                }
                if (currentState != RolloutState.ENABLED || !isInRollout(deviceId, RolloutState.ACTIVE)) {
                    break decide;
                }
                currentState = RolloutState.ACTIVE;
                if (!flag) {
                    break decide;
                }
            }

            // Unexpired conditions give TESTING when the bucket falls in that fraction, else
            // ACTIVE when it falls in the ACTIVE fraction, else the state stays PENDING.
            if (isInRollout(deviceId, RolloutState.TESTING)) {
                currentState = RolloutState.TESTING;
                if (!flag) {
                    break decide;
                }
            }

            if (isInRollout(deviceId, RolloutState.ACTIVE)) {
                currentState = RolloutState.ACTIVE;
            }
        }

        ApptimizeLog.debugLocal(TAG, LOG_TAG_ROLLOUT_DEBUG_PREFIX[0] + currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isEnabled() {
        return currentState == RolloutState.ENABLED
                || currentState == RolloutState.ACTIVE;
    }

    public static boolean isActive() {
        return currentState == RolloutState.TESTING;
    }

    public static boolean isReady() {
        return currentState == RolloutState.ACTIVE;
    }

    private static boolean isInRollout(UUID deviceId, RolloutState state) {
        // A cached state counts as a match for itself, so a device keeps the state it was cached
        // in regardless of its bucket.
        if (cachedState == state) {
            return true;
        }
        // The low 28 bits of the UUID give a fixed bucket per device: for example 0x8000000 is
        // 134217728, about 0.5 of 0xFFFFFFF, so that device qualifies only when the state's
        // fraction is above 0.5.
        long value = deviceId.getLeastSignificantBits() & 0xFFFFFFFL;

        double user_is_one_of = value / (double) 0xFFFFFFF;
        return user_is_one_of < state.getFraction();
    }

    private static void loadCachedState(Context context) {
        boolean flag = Apptimize.controlFlowFlag;
        cachedState = RolloutState.UNKNOWN;

        long value = cachedState.getValue();
        final File rolloutFile = new File(LOG_TAG_ROLLOUT_DEBUG_PREFIX[2], LOG_TAG_ROLLOUT_DEBUG_PREFIX[1]);
        String stateToken = ReflectionUtils.readFirstToken(rolloutFile);
        if (stateToken != null) {
            try {
                // An unparsable token is logged and leaves the UNKNOWN value in place, so the
                // cached state stays UNKNOWN.
                value = Long.parseLong(stateToken);
            } catch (Exception e) {
                ApptimizeLog.debugLocal(TAG, LOG_TAG_ROLLOUT_DEBUG_PREFIX[3] + stateToken, e);
            }
        }

        // The parsed number is matched against each state's value; a number no state uses leaves
        // the cached state UNKNOWN.
        for (RolloutState state : RolloutState.values()) {
            try {
                if (state.getValue() == value) {
                    cachedState = state;
                    if (!flag) {
                        break;
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            if (flag) {
                break;
            }
        }

        try {
            if (stateToken != null) {
                ApptimizeLog.debugLocal(TAG, LOG_TAG_ROLLOUT_DEBUG_PREFIX[4] + cachedState.getValue());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private static final String[] LOG_TAG_ROLLOUT_DEBUG_PREFIX = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        int[] key = {81, 71, 68, 1, 80};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }
}
