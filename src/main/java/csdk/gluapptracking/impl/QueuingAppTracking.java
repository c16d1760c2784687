/*
 * Buffers tracking calls as closures and hands them to a delegate once one is set. The lock guards
 * only the state changes and is never held while a call or destroy runs on the delegate. Each
 * public method wraps its arguments in an IAction1 and passes it to call, which drops it after
 * destroy, queues it while no delegate exists, or runs it at once. delegateTo drains the queue in
 * batches and publishes the delegate only when it finds the queue empty, so calls reach the
 * delegate in the order they were made.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.IAction1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Returned at once by the factory while the real tracker is built on another thread. Every call
 * is queued until delegateTo, which replays the queue in order and then forwards each call.
 * Destroying it before a delegate arrives drops the queue, and the delegate that arrives later is
 * destroyed.
 */
public class QueuingAppTracking implements IGluAppTracking
{
    /**
     * Guarded by this; holds the calls made before mDelegate is set, in arrival order.
     */
    private final List<IAction1<IGluAppTracking>> mQueue = new ArrayList<>();
    /**
     * Set only by delegateTo, once the queue is empty; while it is non-null, calls go straight
     * through.
     */
    private IGluAppTracking mDelegate;
    /**
     * Once true it stays true; later calls are dropped and a later delegateTo destroys its
     * delegate.
     */
    private boolean mDestroyed;

    public void delegateTo(IGluAppTracking delegate)
    {
        // Loops because calls can arrive while a batch replays; each pass takes what is queued,
        // and the loop ends only when a pass finds the queue empty or the object destroyed.
        while(true)
        {
            List<IAction1<IGluAppTracking>> pending;
            synchronized(this)
            {
                if(mDestroyed)
                {
                    // mDelegate is still null here, so destroy could not reach this delegate; the
                    // break leads to destroying it below.
                    break;
                }
                if(mQueue.isEmpty())
                {
                    // Published under the lock with the queue empty, so any call that sees it
                    // comes after every queued call.
                    mDelegate = delegate;
                    return;
                }
                // Copied and cleared under the lock so the replay can run without holding it.
                pending = new ArrayList<>(mQueue);
                mQueue.clear();
            }

            // Replayed outside the lock; calls made meanwhile are queued behind these and
            // replayed by the next pass.
            for(IAction1<IGluAppTracking> call : pending)
            {
                call.apply(delegate);
            }
        }

        // Reached only through the break, after destroy.
        delegate.destroy();
    }

    /**
     * Decides under the lock and applies outside it, so a slow delegate does not block other
     * threads or destroy.
     */
    private void call(IAction1<IGluAppTracking> call)
    {
        IGluAppTracking delegate;
        synchronized(this)
        {
            if(mDestroyed)
            {
                return;
            }
            if(mDelegate == null)
            {
                mQueue.add(call);
                return;
            }
            // Captured under the lock and applied after the lock is released.
            delegate = mDelegate;
        }
        call.apply(delegate);
    }

    @Override
    public void destroy()
    {
        IGluAppTracking delegate;
        synchronized(this)
        {
            if(mDestroyed)
            {
                // A second destroy does nothing, so a delegate is destroyed at most once by this
                // method.
                return;
            }
            mDestroyed = true;
            // Queued calls are dropped and never replayed, even if a delegate arrives later.
            mQueue.clear();
            delegate = mDelegate;
        }
        if(delegate != null)
        {
            // Null when no delegate has arrived; delegateTo then destroys the delegate itself when
            // it comes.
            delegate.destroy();
        }
    }

    @Override
    public void logEvent(final String event, final Map<String, Object> eventAttributes)
    {
        // The arguments are captured as finals, so the map reference, not a copy, is what the
        // delegate gets at replay.
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.logEvent(event, eventAttributes);
            }
        });
    }

    @Override
    public void logEvent(final String event)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.logEvent(event);
            }
        });
    }

    @Override
    public void internal_logAdRevenueInUSD(final double usd)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.internal_logAdRevenueInUSD(usd);
            }
        });
    }

    @Override
    public void internal_SetRevID(final String revId)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.internal_SetRevID(revId);
            }
        });
    }

    @Override
    public void setPushToken(final String pushToken)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.setPushToken(pushToken);
            }
        });
    }

    @Override
    public void onResume()
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.onResume();
            }
        });
    }

    @Override
    public void onPause()
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.onPause();
            }
        });
    }

    @Override
    public void trackRevenue(final String currencyType, final double amount, final Map<String, Object> extraParams)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.trackRevenue(currencyType, amount, extraParams);
            }
        });
    }

    @Override
    public void trackRevenueInUsd(final String event, final double usd, final Map<String, Object> extraParams)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.trackRevenueInUsd(event, usd, extraParams);
            }
        });
    }

    @Override
    public void setCustomProperties(final Map<String, Object> userParams)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.setCustomProperties(userParams);
            }
        });
    }

    @Override
    public void setGlobalProperty(final String key, final String value, final boolean overwrite)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.setGlobalProperty(key, value, overwrite);
            }
        });
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus)
    {
        call(new IAction1<IGluAppTracking>()
        {
            @Override
            public void apply(IGluAppTracking t)
            {
                t.internal_updatePrivacyStatus(privacyStatus);
            }
        });
    }
}
