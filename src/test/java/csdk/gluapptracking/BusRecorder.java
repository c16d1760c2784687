package csdk.gluapptracking;

import static org.junit.Assert.fail;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import csdk.gluapptracking.eventbus.GluEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: records what the shared bus delivers on some channels, publishes commands, and
 * waits for bus events and log lines that other threads may still be producing.
 */
public class BusRecorder implements GluEventBus.IEventHandler {
    private static final long WAIT_MS = 5000;

    private final List<GluEventBus.Event> mEvents = new CopyOnWriteArrayList<>();
    private final Object mToken;

    public BusRecorder(String... channels) {
        mToken = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test", Arrays.asList(channels), this);
    }

    @Override
    public void handleEvent(GluEventBus eb, Object token, String id, GluEventBus.Event e) {
        mEvents.add(e);
    }

    public void close() {
        GluEventBus.SHARED.unsubscribe(mToken);
    }

    public List<GluEventBus.Event> all(String action) {
        List<GluEventBus.Event> ret = new ArrayList<>();
        for (GluEventBus.Event e : mEvents) {
            if (action.equals(e.action)) {
                ret.add(e);
            }
        }
        return ret;
    }

    /** The latest event with this action, waiting for the first one if none came yet. */
    public GluEventBus.Event await(String action) {
        return await(action, "");
    }

    /** The latest event with this action whose data, as text, holds the fragment. */
    public GluEventBus.Event await(String action, String dataFragment) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            GluEventBus.Event found = null;
            for (GluEventBus.Event e : all(action)) {
                if (String.valueOf(e.data).contains(dataFragment)) {
                    found = e;
                }
            }
            if (found != null) {
                return found;
            }
            pause(end, "no bus event " + action + " with " + dataFragment);
        }
    }

    public static void publish(String channel, String action, Object... keyValues) {
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, null, CollectionUtil.createMap(keyValues)));
    }

    /** The last log line under the tag that holds every fragment, or null. */
    public static String findLog(String tag, String... fragments) {
        String ret = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String fragment : fragments) {
                all &= item.msg.contains(fragment);
            }
            if (all) {
                ret = item.msg;
            }
        }
        return ret;
    }

    public static String awaitLog(String tag, String... fragments) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (findLog(tag, fragments) == null) {
            pause(end, "no " + tag + " log with " + Arrays.toString(fragments));
        }
        return findLog(tag, fragments);
    }

    private static void pause(long end, String failure) {
        if (System.currentTimeMillis() > end) {
            fail(failure);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
