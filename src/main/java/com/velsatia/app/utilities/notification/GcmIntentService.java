/*
 * Receives GCM intents as queued JobIntentService work and turns data messages into system
 * notifications. onHandleWork drops messages addressed to another uuid or tuid, branches on the
 * ntype extra, and hands off to notifyOnlineContact, notifyPriceDrop or notifyDefault, which all
 * build through buildNotification. Online and price-drop notifications share a saved set of feed
 * ids, so a feed item is shown at most once. Notification ids come from a static counter, except
 * online-contact notifications, which always use id 1.
 */
package com.velsatia.app.utilities.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.ActivityRouter;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.feed.FeedDB;
import com.velsatia.app.mothership.feed.FeedLoadAsyncTask;
import com.velsatia.app.mothership.feed.FeedModel;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.prefetch.IntentServicePrefetch;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;

/**
 * Handles incoming GCM messages and posts the matching notifications.
 */
public class GcmIntentService extends JobIntentService {

    /**
     * Next id for price-drop and default notifications, starting at 2000 and increasing by one per
     * post, so those notifications stack instead of replacing each other. It is static, so it
     * restarts at 2000 when the process starts again.
     */
    public static int notificationId = 2000;
    static void enqueueIntent(Context context, Intent intent) {
        // JobIntentService needs the same job id for every enqueue of this service class.
        enqueueWork(context, GcmIntentService.class, 1004, intent);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Notification channels exist only from API 26, so they are created here before any
        // notification can be posted.
        if (Build.VERSION.SDK_INT >= 26) {
            createChannels(this);
        }
        // Each path out of this method, including the early returns, calls completeIntent so the
        // receiver's wakeful intent is finished.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i("XMPP_GCM", "Send error:");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i("XMPP_GCM", "Deleted messages on server");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String message = extras.getString("message");

                HomerLogger.debug("GCM Message : " + extras.toString());

                // notify only to this uuid/tuid
                if(extras.containsKey("uuid"))
                {
                    String uuid = extras.getString("uuid");
                    String mySelfUuid = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", "");

                    if(uuid != null && !uuid.equals(mySelfUuid)) {
                        completeIntent(intent);
                        return;
                    }
                }else if(extras.containsKey("tuid"))
                {
                    String tuid = extras.getString("tuid");
                    String mySelfUuid = ApiHelper.getTempUuid();

                    if(tuid != null && !tuid.equals(mySelfUuid)) {
                        completeIntent(intent);
                        return;
                    }

                }

                if(extras.containsKey("ntype")) {
                    String ntype = extras.getString("ntype");
                    boolean isSilent = extras.containsKey("silent");
                    String silentValue = extras.getString("silent");
                    boolean silent;

                    // Silent only when the extra is exactly "1"; any other value or a missing key
                    // plays sound and vibration.
                    if(isSilent && silentValue != null && silentValue.equals("1")) {
                        silent = true;
                    }else {
                        silent = false;
                    }
                    if(ntype != null && (ntype.equals("joined") || ntype.equals("online"))) {
                        String mobileNo = extras.getString("mobile");
                        String fid = extras.getString("fid");
                        AddressBookModel contact = null;

                        if(mobileNo != null && !mobileNo.isEmpty()) {
                            // "joined" and "online" use different address-book lookups; without a
                            // usable mobile number the contact stays null and no notification is
                            // posted.
                            if(ntype.equals("joined"))
                                contact = AddressBookDB.getContactByMobile(mobileNo);
                            else
                                contact = AddressBookDB.findByMobile(mobileNo);

                        }

                        // No notification for an unknown contact, or for a "joined" contact
                        // already marked as a VelsaTia user; the feed below is refreshed in every
                        // case.
                        if(contact == null || (ntype.equals("joined") && contact.isVelsaTiaUser())) {

                        }else if(fid != null && !fid.isEmpty() && message != null && !message.isEmpty()) {

                            if(ntype.equals("online")) {
                                notifyOnlineContact(fid, message, silent, contact);
                            }else {
                                // A join notice goes through the price-drop path with <name>
                                // replaced by the contact's name, so it uses the price_drop
                                // channel and the shared dedup set.
                                notifyPriceDrop(this, fid, message.replace("<name>", contact.getContactName()), silent);
                            }
                        }
                        FeedLoadAsyncTask.refreshFeed();
                    }else if(ntype != null && (ntype.equals("pricedrop") || ntype.equals("collection"))) {
                        String fid = extras.getString("fid");
                        // The refresh runs even when the message is empty and nothing is posted.
                        FeedLoadAsyncTask.refreshFeed();
                        if(message != null && !message.isEmpty()) {
                            notifyPriceDrop(this, fid, message, silent);
                        }
                    }else {
                        String type = extras.getString("ntype");
                        // Any other ntype, including "joined" or "online" arriving without a fid
                        // or message, is not routed here; only unknown types reach notifyDefault,
                        // with nid as the deep-link id.
                        notifyDefault(message, extras.getString("nid"), type);
                    }
                }
            }
        }

        completeIntent(intent);
    }

    private void completeIntent(Intent intent) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public static void cancelNotification() {
        try {
            // Id 1 is the fixed id used by notifyOnlineContact, so this removes the online-contact
            // notification and none of the counter-numbered ones.
            int notifyId = 1;

            NotificationManager mNMgr = (NotificationManager)BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mNMgr.cancel(notifyId);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyOnlineContact(String fid, String message, boolean isSilent, AddressBookModel contact) {

        // Copied into a new set before editing, because the set returned by getStringSet should
        // not be changed in place.
        HashSet<String> receivedNotifications = new HashSet<String>(SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getStringSet("mStrPrefKeyStrSetReceivedNotifications", new HashSet<>()));

        // Each fid triggers at most one online or price-drop notification, since both methods
        // check and update the same saved set.
        if(!receivedNotifications.contains(fid)) {

            receivedNotifications.add(fid);
            SharedPrefrenceHelper.putStringSet(BaseApplication.getInstance(), "mStrPrefKeyStrSetReceivedNotifications", receivedNotifications);

            // Tracks mobile numbers already seen so a contact who appears in several unread online
            // feeds is counted once.
            HashSet<String> checkedContacts = new HashSet<String>();
            ArrayList<AddressBookModel> contacts = new ArrayList<AddressBookModel>();

            checkedContacts.add(contact.getMobile());
            contacts.add(contact);

            for(FeedModel feed: FeedDB.getUnreadOnlineFeeds()) {
                if(feed != null && feed.getData() != null && feed.getData().has("mobile_no")) {
                    try {
                        String cNo = feed.getData().getString("mobile_no");

                        if(!checkedContacts.contains(cNo)) {
                            AddressBookModel cmpContact = AddressBookDB.findByMobile(cNo);
                            checkedContacts.add(cNo);
                            if(cmpContact != null) {
                                contacts.add(cmpContact);
                            }
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            StringBuilder notificationText = new StringBuilder("");

            // Wording depends on how many distinct known contacts are online. With message "<name>
            // is shopping" and three contacts, the text becomes "Alice and 2 others are shopping";
            // with two it becomes "Alice and Bob are shopping".
            switch(contacts.size()) {
                case 0:
                    return;
                case 1:
                    notificationText.append(message.replace("<name>", contacts.get(0).getContactName()));
                    break;
                case 2:
                    notificationText.append(contacts.get(0).getContactName()).append(" and ").append(contacts.get(1).getContactName()).append(message.replace("<name> is", " are"));
                    break;
                default:
                    notificationText.append(contacts.get(0).getContactName()).append(" and ").append(contacts.size() - 1).append(" others").append(message.replace("<name> is", " are"));
                    break;
            }

            Intent notificationIntent = ActivityMotherShip.createIntent(this, ActivityMotherShip.PAGE.FEED, "", "", fid, 14, 5, null);
            // Using the current time as the request code gives each PendingIntent its own
            // identity, so a new one does not reuse an earlier one's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(BaseApplication.getInstance(), (int)System.currentTimeMillis(), notificationIntent, 0);
            //------notifications
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);    //getting notification manager (system service)
            Notification n = buildNotification(this, "", "Cozy Corner", notificationText.toString(), contentIntent, "is_shopping");//notification itself
            //notification sound, vibration

            if (isSilent) {
                // A silent notification also clears sound and vibration, so the channel's defaults
                // are not applied here.
                n.sound = null;
                n.vibrate = new long[]{0, 0};
            } else {
                n.defaults |= Notification.DEFAULT_VIBRATE;
                n.defaults |= Notification.DEFAULT_SOUND;
            }

            n.flags |= Notification.FLAG_AUTO_CANCEL;

            // The fixed id makes each new online notification replace the previous one rather than
            // add another.
            notificationManager.notify(1, n);
        }
    }

    /**
     * Static so it can be called with any Context; the fid is both the dedup key and the feed item
     * the notification opens.
     */
    public static void notifyPriceDrop(Context context, String fid, String message, boolean isSilent)
    {

        HashSet<String> receivedNotifications = new HashSet<String>(SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getStringSet("mStrPrefKeyStrSetReceivedNotifications", new HashSet<>()));

        if(!receivedNotifications.contains(fid)) {

            receivedNotifications.add(fid);
            SharedPrefrenceHelper.putStringSet(BaseApplication.getInstance(), "mStrPrefKeyStrSetReceivedNotifications", receivedNotifications);


            // Open the feed page
            Intent notificationIntent = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.FEED, "", "", fid, 14, 5, null);
            PendingIntent contentIntent = PendingIntent.getActivity(BaseApplication.getInstance(), (int) System.currentTimeMillis(), notificationIntent, 0);
            HomerLogger.debug("time while notif == " + (int) System.currentTimeMillis());
            //------notifications
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);    //getting notification manager (system service)
            Notification n = buildNotification(context, "", "Cozy Corner", message, contentIntent, "price_drop");//notification itself
            //notification sound, vibration

            if (isSilent) {
                n.sound = null;
                n.vibrate = new long[]{0, 0};
            } else {
                n.defaults |= Notification.DEFAULT_VIBRATE;
                n.defaults |= Notification.DEFAULT_SOUND;
            }

            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // Read before increment so this notification takes the current counter value and the
            // next one gets a new id.
            int id = notificationId;
            notificationManager.notify(id, n);
            HomerLogger.debug("notification id ==" + id);
            notificationId++;
        }


    }

    /**
     * Starts a prefetch for the deep-link target before posting, so the content may already be
     * loading when the user taps. It has no dedup and no silent option: every call posts with
     * sound and vibration.
     */
    public void notifyDefault(String message, String deepLinkId, String deepLinkType) {

        IntentServicePrefetch.enqueueCustomNotifPrefetch(BaseApplication.getInstance(), deepLinkId);

        Intent notificationIntent = ActivityRouter.createCustomNotifIntent(this, message, deepLinkId, deepLinkType);
        PendingIntent contentIntent = PendingIntent.getActivity(BaseApplication.getInstance(), (int)System.currentTimeMillis(), notificationIntent, 0);
        HomerLogger.debug("time while notif == " + (int) System.currentTimeMillis());
        //------notifications
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);    //getting notification manager (system service)
        Notification n = buildNotification(this, "", "Cozy Corner", message, contentIntent, "default");//notification itself
        //notification sound, vibration
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        int id = notificationId;
        notificationManager.notify(id, n);
        HomerLogger.debug("notification id ==" + id);
        notificationId++;

    }

    public static Notification buildNotification(Context context, String text, String title, String message, PendingIntent intent, String type) {
        // API 21 and later use the white couch icon; older versions fall back to the full app
        // icon.
        int icon = android.os.Build.VERSION.SDK_INT >= 21 ? R.drawable.ico_couch_whiteog : R.drawable.ic_app_icon;
        return new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(icon)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setTicker(text) // for status bar
                .setColor(context.getResources().getColor(R.color.color_light_orange))

                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setChannelId(type)
                .build();
    }

    /**
     * Each of the three channel ids used in this class (is_shopping, price_drop, default) is
     * created here; the call repeats on every handled message.
     */
    public static void createChannels(Context context) {
        NotificationHelper helper = new NotificationHelper();
        helper.createChannel(context, "is_shopping");
        helper.createChannel(context, "new_collecion");
        helper.createChannel(context, "earnings");
        helper.createChannel(context, "price_drop");
        helper.createChannel(context, "default");
        helper.createChannel(context, "chat");
    }
}
