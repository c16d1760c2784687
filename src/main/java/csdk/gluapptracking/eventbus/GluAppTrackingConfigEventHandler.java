/*
 * Fetches a JSON config over the event bus and runs the init callback at most once with it.
 * subscribe builds the handler and registers it on the SDK channel; requestConfig then announces
 * "configRequested" carrying the default config and, given a positive timeout, schedules a
 * fallback. Whichever comes first, a "reconfigure" event or the timeout, calls initOnce. Its
 * shared flag makes the later call a no-op, and both paths unsubscribe afterwards.
 */
package csdk.gluapptracking.eventbus;

import android.text.TextUtils;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction2;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GluAppTrackingConfigEventHandler implements GluEventBus.IEventHandler {
    private final GluEventBus mEventBus;
    private final IAction2<String, String> mInitFn;
    private final String mDefaultConfig;
    /**
     * Set under the instance lock by the first initOnce call and never reset.
     */
    private boolean mut_initialized;

    private Object mToken;

    private GluAppTrackingConfigEventHandler(
            GluEventBus eb, IAction2<String, String> initFn, String defaultConfig) {
        mEventBus = eb;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static GluAppTrackingConfigEventHandler subscribe(
            GluEventBus eb, Object token, IAction2<String, String> initFn, String defaultConfig) {
        GluAppTrackingConfigEventHandler handler = new GluAppTrackingConfigEventHandler(eb, initFn, defaultConfig);
        List<String> channels = Collections.singletonList(CHANNEL_SDK);
        // The token must be stored before requestConfig or onDestroy, which pass it to publish and
        // unsubscribe. On the disconnected bus it is null, and the handler is handed an "#me"
        // event at once, which handleEvent ignores because of its channel.
        handler.mToken = eb.subscribe(token, ID_HANDLER, channels, handler);
        return handler;
    }

    public void requestConfig(long timeoutMs) {
        Map<String, Object> data = Collections.singletonMap("jsonConfig", mDefaultConfig);
        GluEventBus.Event e = new GluEventBus.Event(CHANNEL_SDK_EVT, "configRequested", null, data);
        mEventBus.publish(mToken, e);
        // With timeoutMs of zero or less no fallback is scheduled, so init happens only if a
        // "reconfigure" event arrives.
        if (timeoutMs > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeoutMs);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eb, Object token, String id, GluEventBus.Event e)
            throws Exception {
        if (CHANNEL_SDK.equals(e.channel)) {
            if ("reconfigure".equals(e.action)) {
                String jsonConfig = ConfigUtil.getString(e.data, "jsonConfig");
                String source;
                // TextUtils.isEmpty is also true for null, so a missing or empty jsonConfig falls
                // back to the default with source "app", ignoring any source sent.
                if (!TextUtils.isEmpty(jsonConfig)) {
                    source = ConfigUtil.getString(e.data, "source");
                } else {
                    jsonConfig = mDefaultConfig;
                    source = "app";
                }
                initOnce(jsonConfig, source);
                eb.unsubscribe(token);
            }
        }
    }


    // Invokes the init callback only on the first call.
    private void initOnce(String config, String source) {
        boolean initialized;
        // Reading and setting the flag in one locked step lets only one caller see false; the
        // callback itself runs outside the lock.
        synchronized (this) {
            initialized = mut_initialized;
            mut_initialized = true;
        }
        if (!initialized) {
            mInitFn.apply(config, source);
        }
    }

    private static final String ID_HANDLER = "@csdk.gluAppTracking.configGetter";
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";
}
