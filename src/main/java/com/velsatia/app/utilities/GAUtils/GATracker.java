/*
 * Sends Google Analytics events and screen views, and Crashlytics Answers custom events, each
 * carrying the values from a GACustomVariables as custom dimensions or attributes.
 * sendTrackerEvent creates the shared instance on first use, and its constructor stores the app
 * tracker in a static field. The category-specific send methods only fix the category string and
 * delegate to sendTrackerEvent. sendScreenView fetches the tracker itself and does not depend on
 * that instance. The recipient and sender ids are sent Base64-encoded, while the product, uid and
 * thread ids are sent as stored.
 */
package com.velsatia.app.utilities.GAUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velsatia.app.BaseApplication;

public class GATracker {
    /**
     * Created by the first sendTrackerEvent call; its constructor is what fills tracker.
     */
    private static GATracker instance;
    /**
     * This field is static, so each new GATracker replaces it, and instance.tracker below reads
     * this same field.
     */
    private static Tracker tracker;

    //google ids to find out the mapping to the custom key
    public static int DIM_TO_ID = 2;
    /**
     * These are the custom dimension indexes the hits use. Each must match the index of the
     * dimension defined in the Analytics property, so changing one sends that value under a
     * different dimension.
     */
    public static int DIM_FROM_ID = 1;
    public static int DIM_PID = 3;
    public static int DIM_PINFO = 4;
    public static int DIM_UID = 5;
    public static int DIM_THREAD_ID = 6;
    public static int DIM_INSTALL_REF = 7;
    public static int DIM_COUNTRY_ID = 8;

    /**
     * Each construction overwrites the static tracker with the application's APP_TRACKER.
     */
    public GATracker() {
        tracker = BaseApplication.getInstance().getTracker(BaseApplication.TrackerName.APP_TRACKER);
    }

    /**
     * Builds one event hit with the given category, action, label and value, attaches seven custom
     * dimensions and sends it. Event hits carry the install referrer in dimension 7 but not the
     * country id, which only sendScreenView sends. The first send for a given GACustomVariables
     * also triggers its preferences read for the install referrer.
     */
    public static void sendTrackerEvent(String category, String action, String label, long value, GACustomVariables customVars) {
        if (instance == null) {
            instance = new GATracker();
        }

        HitBuilders.EventBuilder mev = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value);

        //setting the custom variables, in same order as the google ids defined above
        mev.setCustomDimension(DIM_TO_ID, customVars.getmStrToIdBase64Encrypted())
            .setCustomDimension(DIM_FROM_ID, customVars.getmStrFromIdBase64Encrypted())
            .setCustomDimension(DIM_PID, customVars.getmStrPId())
            .setCustomDimension(DIM_PINFO, customVars.getmStrPinfoAsCommaSeparatedString())
            .setCustomDimension(DIM_UID, customVars.getmStrUid())
            .setCustomDimension(DIM_THREAD_ID, customVars.getmStrThreadId())
            .setCustomDimension(DIM_INSTALL_REF, customVars.getInstallRefValue());

        // tracker is static, so this sends through the tracker stored by whichever constructor ran
        // last.
        instance.tracker.send(mev.build());
    }

    public static void sendAppEvent(String action, String label, long value, GACustomVariables customVars) {
        // The category wrappers from here down differ only in the fixed category string they pass.
        sendTrackerEvent("APP_EVENT", action, label, value, customVars);
    }

    public static void sendChatEvent(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("CHAT_EVENT", action, label, value, customVars);
    }

    public static void sendJoinFunnel(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("JOIN_FUNNEL", action, label, value, customVars);
    }

    public static void sendInviteFunnel(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("INVITE_FUNNEL", action, label, value, customVars);
    }

    public static void sendBrowseFunnel(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("BROWSE_FUNNEL", action, label, value, customVars);
    }

    public static void sendBuyFunnel(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("BUY_FUNNEL", action, label, value, customVars);
    }

    public static void sendSearchFunnel(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("SEARCH_FUNNEL", action, label, value, customVars);
    }

    public static void sendFeedbackFunnel(String action, String label, long value, GACustomVariables customVars) {
        sendTrackerEvent("FEEDBACK_FUNNEL", action, label, value, customVars);
    }

    /**
     * Logs to Answers under the action name, with the category as an attribute. The ids use the
     * same encodings as the GA hits, but neither the install referrer nor the country id is sent.
     */
    public static void logCustomAnswersEvent(String category, String action, GACustomVariables customVars) {
        CustomEvent customEvent = new CustomEvent(action);
        customEvent.putCustomAttribute("CATEGORY", category);
        customEvent.putCustomAttribute("TO_ID", customVars.getmStrToIdBase64Encrypted());
        customEvent.putCustomAttribute("FROM_ID", customVars.getmStrFromIdBase64Encrypted());
        customEvent.putCustomAttribute("PID", customVars.getmStrPId());
        customEvent.putCustomAttribute("P_INFO", customVars.getmStrPinfoAsCommaSeparatedString());
        customEvent.putCustomAttribute("UID", customVars.getmStrUid());
        customEvent.putCustomAttribute("THREAD_ID", customVars.getmStrThreadId());
        Answers.getInstance().logCustom(customEvent);
    }

    public static void sendScreenView(GACustomVariables customVars, String screenName) {
        Tracker mTrack;
        // Fetched on each call rather than through instance, so screen views work before any event
        // has been sent.
        mTrack = BaseApplication.getInstance().getTracker(BaseApplication.TrackerName.APP_TRACKER);

        // The screen name is set on the tracker itself, so later hits from this tracker keep it
        // until it is set again.
        mTrack.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder mViewEvent = new HitBuilders.ScreenViewBuilder();
        // Same dimensions as the event hits, except that dimension 8 carries the country id and
        // dimension 7, the install referrer, is left out.
        mViewEvent.setCustomDimension(GATracker.DIM_TO_ID, customVars.getmStrToIdBase64Encrypted())
                .setCustomDimension(GATracker.DIM_FROM_ID, customVars.getmStrFromIdBase64Encrypted())
                .setCustomDimension(GATracker.DIM_PID, customVars.getmStrPId())
                .setCustomDimension(GATracker.DIM_PINFO, customVars.getmStrPinfoAsCommaSeparatedString())
                .setCustomDimension(GATracker.DIM_UID, customVars.getmStrUid())
                .setCustomDimension(GATracker.DIM_THREAD_ID, customVars.getmStrThreadId())
                .setCustomDimension(GATracker.DIM_COUNTRY_ID, customVars.getmStrCountryId());
        mTrack.send(mViewEvent.build());
    }
}
