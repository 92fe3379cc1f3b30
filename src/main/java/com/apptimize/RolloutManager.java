/*
 * Decides the rollout state on each initialize call and exposes it through static queries.
 * initialize resets to DEFAULT and loads any state persisted in a file. If the app key parses as a
 * UUID, it then picks a state from the policy, the persisted state and a hash of the key compared
 * against each state's fraction. All state is static and process-wide, so the query methods report
 * NONE until initialize runs.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Rollout Manager
 */
public class RolloutManager {

    /**
     * File path parts and log message prefixes, built by decode at class load.
     */
    private static final String[] stringTable = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private static final String TAG = RolloutManager.class.getSimpleName();

    private static RolloutState currentState = RolloutState.NONE;

    /**
     * The state read from disk by loadPersistedState; NONE when no file was read or no value
     * matched.
     */
    private static RolloutState cachedState = RolloutState.NONE;

    public static void initialize(Context context, final String appKey, RolloutPolicy rolloutPolicy) {
        // When Apptimize.controlFlag is false, the first rule that assigns a state ends the
        // decision; when it is true, later rules keep running and may overwrite it.
        boolean flag = Apptimize.controlFlag;
        currentState = RolloutState.DEFAULT;
        // Runs before the UUID check, so cachedState is refreshed even for a key that is not a
        // UUID.
        loadPersistedState(context);
        UUID appKeyUUID;
        // A key that is not a UUID leaves DEFAULT in place and skips the final log.
        try {
            appKeyUUID = UUID.fromString(appKey);
        } catch (Exception e) {
            // not a UUID: keep the default state
            return;
        }
        decide: {
            // With an overridden policy, the order is persisted state, then the enabled flag, then
            // DEFAULT. When the flag is false this branch always ends the decision, so the hash
            // rules never apply.
            if (rolloutPolicy.isOverridden()) {
                if (cachedState != RolloutState.NONE) {
                    currentState = cachedState;
                    if (!flag) {
                        break decide;
                    }
                }
                if (rolloutPolicy.isEnabled()) {
                    currentState = RolloutState.ENABLED;
                    if (!flag) {
                        break decide;
                    }
                }
                currentState = RolloutState.DEFAULT;
                if (!flag) {
                    break decide;
                }
            }
            if (cachedState != RolloutState.NONE) {
                currentState = cachedState;
                if (!flag) {
                    break decide;
                }
            }
            if (rolloutPolicy.isEnabled()) {
                // If the key hash is not under the ENABLED fraction, the result is EXCLUDED and
                // the decision ends whatever the flag. An ENABLED key that is also under the
                // SUSPENDED fraction becomes SUSPENDED.
                currentState = (matchesRollout(appKeyUUID, RolloutState.ENABLED) ? RolloutState.ENABLED : RolloutState.EXCLUDED);
                if (currentState != RolloutState.ENABLED || !matchesRollout(appKeyUUID, RolloutState.SUSPENDED)) {
                    break decide;
                }
                currentState = RolloutState.SUSPENDED;
                if (!flag) {
                    break decide;
                }
            }
            // Reached only when the policy is not enabled, or when the flag is set.
            if (matchesRollout(appKeyUUID, RolloutState.RESTRICTED)) {
                currentState = RolloutState.RESTRICTED;
                if (!flag) {
                    break decide;
                }
            }
            // SUSPENDED can also be reached here without the policy being enabled.
            if (matchesRollout(appKeyUUID, RolloutState.SUSPENDED)) {
                currentState = RolloutState.SUSPENDED;
            }
        }
        // Logged only for a key that parsed as a UUID.
        Logger.logMessage(TAG, stringTable[4] + currentState.getValue());
    }

    /**
     * @return the value of the current state
     */
    public static int getStateValue() {
        return currentState.getValue();
    }

    /**
     * @return true if the current state is ENABLED or SUSPENDED
     */
    public static boolean isEnabled() {
        return (currentState == RolloutState.ENABLED || currentState == RolloutState.SUSPENDED);
    }

    /**
     * @return true if the current state is RESTRICTED
     */
    public static boolean isRestricted() {
        return currentState == RolloutState.RESTRICTED;
    }

    /**
     * @return true if the current state is SUSPENDED
     */
    public static boolean isSuspended() {
        return currentState == RolloutState.SUSPENDED;
    }

    private static boolean matchesRollout(final UUID appKeyUUID, final RolloutState r) {
        // a persisted state always matches itself
        if (cachedState == r) {
            return true;
        }
        // Takes the low 28 bits of the key and divides by 2^28 - 1 = 268435455, giving 0.0 to 1.0.
        // For example, low bits 0x8000000 (134217728) give about 0.5, which matches any state
        // whose fraction is above 0.5.
        long lower28Bits = appKeyUUID.getLeastSignificantBits() & 0xFFFFFFFL;
        double hash = lower28Bits / 2.68435455E08;
        return (hash < r.getFraction());
    }

    private static void loadPersistedState(Context context) {
        boolean flag = Apptimize.controlFlag;
        // Reset first, so a missing or unreadable file leaves NONE.
        cachedState = RolloutState.NONE;
        long storedRolloutState = cachedState.getValue();
        String rolloutStateString = DeviceIdentifier.readFile(new File(stringTable[1], stringTable[2]));
        if (rolloutStateString != null) {
            try {
                // On a non-numeric file the text is logged and NONE's value is kept, so no stored
                // state is adopted.
                storedRolloutState = Long.parseLong(rolloutStateString);
            } catch (Exception exception) {
                Logger.logException(TAG, stringTable[3] + rolloutStateString, exception);
            }
        }
        // Maps the number back to a constant by value; an unknown number leaves NONE. With the
        // flag set, the loop stops after the first constant, so only that one is compared.
        for (RolloutState rolloutState : RolloutState.values()) {
            if (rolloutState.getValue() == storedRolloutState) {
                cachedState = rolloutState;
                if (!flag) {
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        if (rolloutStateString != null) {
            // Logged whenever a file was read, even if its content matched no state.
            Logger.logMessage(TAG, stringTable[0] + cachedState.getValue());
        }
    }

    // XOR each character with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
