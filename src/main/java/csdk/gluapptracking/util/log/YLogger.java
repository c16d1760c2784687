package csdk.gluapptracking.util.log;

import android.util.Log;

/**
 * Writes structured lines to android.util.Log under one tag: the event name, then each non-null
 * key with its value, as "EVENT key=value key=value".
 */
public class YLogger {
    private final String mTag;

    YLogger(String tag) {
        mTag = tag;
    }

    public void d(String event, Object... keyValues) {
        Log.d(mTag, format(event, keyValues));
    }

    public void i(String event, Object... keyValues) {
        Log.i(mTag, format(event, keyValues));
    }

    public void e(String event, Object... keyValues) {
        Log.e(mTag, format(event, keyValues));
    }

    private static String format(String event, Object[] keyValues) {
        StringBuilder sb = new StringBuilder(String.valueOf(event));
        if (keyValues != null) {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (keyValues[i] != null) {
                    sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
                }
            }
        }
        return sb.toString();
    }
}
