package csdk.gluapptracking.util;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small helpers shared by the SDK.
 */
public class Common {
    private Common() {
    }

    /**
     * Throws IllegalArgumentException with the message when the condition does not hold.
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Returns a RuntimeException to throw: the throwable itself when it is unchecked, else a
     * wrapper around it. An Error is rethrown at once.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    /**
     * A new mutable map that keeps its insertion order.
     */
    public static <K, V> Map<K, V> createMap() {
        return new LinkedHashMap<>();
    }

    /**
     * Runs the runnable on the main looper after the delay.
     */
    public static void runOnUIThreadDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
