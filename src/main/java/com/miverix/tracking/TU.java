/*
 * Static front for tracking: init creates one GA_Tracker held in a shared static field, and each
 * send method forwards to it. Until init has run, every send call does nothing, so events sent
 * earlier are dropped rather than failing.
 */
package com.miverix.tracking;

import android.content.Context;

import com.miverix.ga_tracking.GA_Tracker;

/**
 * Уровень абстракции для класса трекинга.
 *
 */
public class TU {

    /**
     * Null until init runs; each later init replaces the previous instance.
     */
    private static GA_Tracker ga_tracker = null;

    /**
     * Инициализирует трекер.
     * @param context - контекст.
     */
    public static void init(Context context) {
        ga_tracker = new GA_Tracker(context);
    }

    public static void sendAEvent(String category, String action) {
        sendAEvent(category, action, null);
    }

    public static void sendAEvent(String category, String action, String label) {
        if (ga_tracker != null)
            ga_tracker.sendEvent(GA_Tracker.APP_TRACKER, category, action, label);
    }

    public static void sendAEvent(String category, String action, String label, long value) {
        if (ga_tracker != null)
            ga_tracker.sendEvent(GA_Tracker.APP_TRACKER, category, action, label, value);
    }

    /**
     * Only this method targets the ecommerce tracker; the other event and screen calls go to the
     * app tracker.
     */
    public static void sendEcommEvent(String category , String action, String label) {
        if (ga_tracker != null)
            ga_tracker.sendEvent(GA_Tracker.ECOMMERCE_TRACKER, category, action, label);
    }

    public static void sendAScreen(String screenName) {
        if (ga_tracker != null)
            ga_tracker.sendScreenName(GA_Tracker.APP_TRACKER, screenName);
    }

    /**
     * Отправляет исключение в трекер.
     * @param ex - исключение.
     */
    public static void sendException(Throwable ex) {
        if (ga_tracker != null)
            ga_tracker.sendException(ex);
    }
}
