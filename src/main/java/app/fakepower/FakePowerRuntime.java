/*
 * Keeps the process-wide power state in a volatile static field and mirrors every change to a
 * private preferences file. restoreState must run first: it opens the preferences and loads the
 * saved state, and until then setState changes memory only. The query methods read the field
 * without locking. The command helpers normalise a command word before deciding whether it may run
 * in the current state.
 */
package app.fakepower;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The persisted soft-standby state. FAKE_POWER_OFF keeps the process running behind a black
 * screen; FAKE_BOOTING is the short way back; NORMAL plays. Outside NORMAL only the wake, status
 * and sync-mode commands pass.
 */
public final class FakePowerRuntime {
    public enum PowerState { NORMAL, FAKE_POWER_OFF, FAKE_BOOTING }

    private static final String PREFS = "fake_power_runtime";
    private static final String KEY_STATE = "state";

    /**
     * Volatile so the unsynchronized query methods see a change made by setState on another
     * thread.
     */
    public static volatile PowerState powerState = PowerState.NORMAL;
    private static SharedPreferences prefs;

    private FakePowerRuntime() {
    }

    public static synchronized void restoreState(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // A stored name that matches no constant falls back to NORMAL instead of failing the
            // restore.
            powerState = PowerState.valueOf(prefs.getString(KEY_STATE, PowerState.NORMAL.name()));
        } catch (IllegalArgumentException e) {
            powerState = PowerState.NORMAL;
        }
    }

    public static synchronized void setState(PowerState state) {
        powerState = state;
        if (prefs != null) {
            // commit writes synchronously, so the new state is on disk before setState returns.
            prefs.edit().putString(KEY_STATE, state.name()).commit();
        }
    }

    public static boolean isNormal() {
        return powerState == PowerState.NORMAL;
    }

    /** The screen is on or coming on: anything but FAKE_POWER_OFF. */
    public static boolean isAwake() {
        return powerState != PowerState.FAKE_POWER_OFF;
    }

    public static boolean isPoweredOff() {
        return powerState == PowerState.FAKE_POWER_OFF;
    }

    public static String getStateName() {
        return powerState.name();
    }

    /** The reason key that blocked work carries, e.g. "fake_power_off". */
    public static String getStateKey() {
        return powerState.name().toLowerCase(Locale.US);
    }

    /** The command word without its terminator, lower case. */
    public static String powerCommandOf(String command) {
        String word = command == null ? "" : command.trim().toLowerCase(Locale.US);
        // Example: "  WAKE ; " is trimmed and lowercased to "wake ;", loses the ";" and is trimmed
        // again to "wake"; null becomes "".
        return word.endsWith(";") ? word.substring(0, word.length() - 1).trim() : word;
    }

    public static boolean isWakeCommand(String command) {
        String word = powerCommandOf(command);
        return "poweron".equals(word) || "power_on".equals(word) || "wake".equals(word);
    }

    public static boolean isCommandAllowed(String command) {
        if (isNormal()) {
            return true;
        }
        String word = powerCommandOf(command);
        // Example in FAKE_POWER_OFF: "Power_On;" and "sync_status" pass, while "reboot" and null,
        // which normalises to "", are refused.
        return isWakeCommand(word) || "status".equals(word) || word.startsWith("sync_");
    }
}
