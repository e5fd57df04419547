/*
 * Wraps Google Analytics with three trackers chosen by index, created lazily, and sends event,
 * exception, screen-view and timing hits through them. The tracker array is static, so every
 * instance reuses trackers already built. The constructor turns dry run off and creates the app
 * tracker at once with advertising-id collection enabled. Each send method looks up its tracker,
 * builds a hit and sends it.
 */
package com.miverix.ga_tracking;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GA_Tracker {

    /**
     * These values index both the tracker cache and the XML configuration ids, so they must stay
     * within 0 to 2 and in matching order.
     */
    public final static int APP_TRACKER = 0;
    public final static int GLOBAL_TRACKER = 1;
    public final static int ECOMMERCE_TRACKER = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackerName { }

    // Indexed by the tracker constants above
    final static int[] mXMLIds = new int[] {
            R.xml.app_tracker, R.xml.global_tracker, R.xml.ecommerce_tracker};

    static Tracker[] mTrackers = new Tracker[3];

    private final GoogleAnalytics GAInstance;

    public GA_Tracker(Context pContext) {
        GAInstance = GoogleAnalytics.getInstance(pContext);
        GAInstance.setDryRun(false);
        getTracker(APP_TRACKER).enableAdvertisingIdCollection(true);
    }

    /**
     * Creates a tracker from its XML configuration on the first request and caches it. An index
     * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    private synchronized Tracker getTracker(int pTracker) {
        Tracker tracker = mTrackers[pTracker];
        if (tracker == null) {
            tracker = GAInstance.newTracker(mXMLIds[pTracker]);
            mTrackers[pTracker] = tracker;
        }
        return tracker;
    }

    public void sendEvent(int pTracker, String pCategory, String pAction ) {
        sendEvent(pTracker, pCategory, pAction, null);
    }

    public void sendEvent(int pTracker, String pCategory, String pAction, String pLabel) {
        Tracker tracker = getTracker(pTracker);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // A null or empty category, action or label is left off the hit rather than sent as an
        // empty string.
        if (pCategory != null && pCategory.length() > 0) {
            builder.setCategory(pCategory);
        }
        if (pAction != null && pAction.length() > 0) {
            builder.setAction(pAction);
        }
        if (pLabel != null && pLabel.length() > 0) {
            builder.setLabel(pLabel);
        }
        tracker.send(builder.build());
    }

    public void sendEvent(int pTracker, String pCategory, String pAction, String pLabel, long pValue) {
        Tracker tracker = getTracker(pTracker);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if (pCategory != null && pCategory.length() > 0) {
            builder.setCategory(pCategory);
        }
        if (pAction != null && pAction.length() > 0) {
            builder.setAction(pAction);
        }
        if (pLabel!= null && pLabel.length() > 0) {
            builder.setLabel(pLabel);
        }
        // The value is written as the raw "&ev" event-value parameter in decimal form, so 42 is
        // sent as "42".
        builder.set("&ev", Long.toString(pValue));
        tracker.send(builder.build());
    }


    /**
     * Exception hits always go to the app tracker and are marked fatal. The description joins the
     * throwable's toString and its message with a colon.
     */
    public void sendException( Throwable pException ) {
        // Build and send exception.
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                .setFatal(true)
                .setDescription(pException.toString() + ":" + pException.getMessage());
        Tracker tracker = getTracker(APP_TRACKER);
        tracker.send(builder.build());
    }


    public void sendScreenName( int pTracker, String pName) {
        Tracker tracker = getTracker(pTracker);
        // The screen name is set on the tracker itself, so later hits from this tracker also carry
        // it, not only this screen view.
        tracker.set("&cd", pName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendTiming( int pTracker, String pCategory, String pVariableName, String pEventName, long pValue ) {
        // The event name goes into the "&utl" timing-label parameter. The category, variable name
        // and value come from the builder's constructor.
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder(pCategory, pVariableName, pValue).set("&utl", pEventName);
        getTracker(pTracker).send(builder.build());
    }

}
