package com.velsatia.app.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.notification.GcmIntentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class SWNotificationService extends Service {

    private static LocalBroadcastManager broadcastManager;
    private static BroadcastReceiver receiver;
    //manager
    private static NotificationManager notificationManager = null;

    //broadcast manager used to register the receiver
    private static LocalBroadcastManager localBroadcastManager;

    //boolean
    private static boolean running = false;

    //lock
    private static final Object lock = new Object();


    /**
     * Keys (threadId_messageId) of notifications raised with type 5
     */
    public static ArrayList<String> notifiedKeys = new ArrayList<String>();

    //int
    private static int pendingIntentRequestCode = 1000;
    private static int unreadCount = 0;

    //String
    public static String unreadChangeAction = "unread_change";

    //Hashmap
    private static HashMap<Integer, String> messageLineById;

    //array
    private static ArrayList<Integer> activeNotificationIds;

    //long
    private static volatile long lastNotificationTime = 0;


    static {

        broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
        messageLineById = new HashMap<>();
        activeNotificationIds = new ArrayList<Integer>();
    }


    /**
     * Required default constructor
     */
    public SWNotificationService() {
    }


    @Override
    public IBinder onBind(Intent arg0) {
        onStartCommand(arg0, 0, 0);
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        HomerLogger.logInfo("SWNotificationService oncreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        HomerLogger.logDebug("SWNotificationService start command");
        HomerLogger.logDebug("isRunning == " + running);

        if (!running) {

            //get reference to managers
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            localBroadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
            // chat notifications go to the "chat" channel, which must exist on API 26+
            if (Build.VERSION.SDK_INT >= 26)
                GcmIntentService.createChannels(this);

            //register for message receiver
            synchronized (lock) {

                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            Bundle extras = intent.getExtras();
                            if (action.equals(SWbroadcaster.ACTION_MSG_RECEIVED)) {
                                onMessageReceived(extras);
                            }
                        }
                    };

                    //register
                    localBroadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_MSG_RECEIVED));
                }
            }

            running = true;

            // Calculate and store unread messages
            unreadCount = SWXmppDB.getTotalUnreadCount();

        }

        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        running = false;
    }

    public void onMessageReceived(Bundle args) {

        MessageDetailModel msg = args.getParcelable("msg");

        if (msg == null)
            return;


        String threadId = msg.getThreadId();
        String messageId = msg.getMessageId();

        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(), "mStrPrefkeyBoolOneMsgRecievedFound", true);


        if (DiscussActivity.isInForeground && threadId.equals(DiscussActivity.currentThreadId)) {
            cancelNotificationKey(buildNotificationKey(threadId, messageId));
        } else {

            if (!SWXmppService.getmBoolServiceIsRunning())
                ;

            //show notification
            String sender = Utils.getContactName(msg.getOtherParticipant());
            String ticker = sender + ": " + ((msg.getMessage() == null) ? "" : Html.fromHtml(msg.getMessage()));

            try {
                if (msg.getProduct() != null) {
                    int height = Integer.parseInt(msg.getProduct().getMediumHeight());
                    GlideUtils.downloadImage(msg.getProduct().getMediumImg(), 300, height);

                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            SWXmppDB.updateUnreadCount(threadId, false);
            unreadCount++;
            notifyUnreadChanged(threadId);
            showNotification(this, ticker, sender, msg.getMessage(), args, threadId, messageId,"","","",1);

        }

    }

    private void notifyUnreadChanged(String threadId) {
        Intent intent = new Intent(unreadChangeAction);
        intent.putExtra("count", unreadCount);
        intent.putExtra("thread", threadId);
        broadcastManager.sendBroadcast(intent);
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    public static void decreaseUnreadCount(int amount) {
        unreadCount -= amount;
    }

    public static void setUnreadCount(int c) {
        unreadCount = c;
    }

    public static synchronized void showNotification(Context context, String ticker, String title, String message, Bundle args, String threadId, String messageId,String participant,String participantNickname,String mssage,int type) {

        int notificationId = (int) Long.parseLong(threadId);
        String notificationKey = buildNotificationKey(threadId, messageId);

        //type 5 records the key; a later type 1 for the same key only clears it
        if (type == 5) {
            notifiedKeys.add(notificationKey);
        } else if (type == 1 && notifiedKeys.contains(notificationKey)) {
            cancelNotificationKey(notificationKey);
            return;
        }

        //record active notification id and its ticker line
        addActiveNotification(notificationId);
        messageLineById.put(notificationId, ticker);

        //check type
        if (type != 5 && type != 1)
            type = 1;


        Notification notification;

        if(activeNotificationIds.size()!=0 && activeNotificationIds.size()!=1) {
            //add intent


            Intent i = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.ARCH_CHAT, "", "", "", 13, 0, null);
            i.putExtra("msgBundle", args);
            i.putExtra("iType", 1);
            i.setAction(threadId);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            PendingIntent pi = PendingIntent.getActivity(context, ++pendingIntentRequestCode, i, PendingIntent.FLAG_ONE_SHOT);
            notification = buildInboxNotification(context, ticker, pi);
        } else {
            //set discuss intent
            Intent discussIntent = new Intent(context, DiscussActivity.class);
            discussIntent.putExtra("msgBundle", args);
            discussIntent.putExtra("iType", type);
            discussIntent.setAction(threadId);//require to make unique
            discussIntent.putExtra("threadID", threadId);
            discussIntent.putExtra("sender", participant);
            discussIntent.putExtra("senderName", participantNickname);
            discussIntent.putExtra("message", mssage);
            discussIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            PendingIntent pi = PendingIntent.getActivity(context, ++pendingIntentRequestCode, discussIntent, PendingIntent.FLAG_ONE_SHOT);
            notification = buildChatNotification(context, ticker, title, message == null ? "" : Html.fromHtml(message).toString(), pi, threadId);
        }
        HomerLogger.logVerbose("Pending intent id==" + pendingIntentRequestCode);

        //check if we want to buzz and beep right now
        if (shouldNotifyNow()) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            notification.defaults = 0;
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //raise notification with notification manager
        try {
            if (notificationManager == null)
                notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification);
        } catch (Exception e) {
            Utils.logError("crashed while raising local notif", e);
        }
    }

    public static void addActiveNotification(int msgId) {
        //add active notification id to the list
        if (activeNotificationIds.contains(msgId) == false)
            activeNotificationIds.add(msgId);
    }

    public static void clearActiveNotifications() {
        activeNotificationIds.clear();
    }

    public static void cancelNotificationKey(String notificationKey) {
        //remove this key from the given list, so a fresh notification can be raised
        if (notifiedKeys.contains(notificationKey))
            notifiedKeys.remove(notifiedKeys.indexOf(notificationKey));
    }

    public static String buildNotificationKey(String threadId, String messageId) {
        return threadId + "_" + messageId;
    }

    public static synchronized boolean shouldNotifyNow() {

        //current time
        Date now = new Date();
        //get the last notification
        Date lastNotif = new Date(lastNotificationTime);
        long durationInMin = TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS);
        long distanceInMin = (now.getTime() - lastNotif.getTime());

        if (lastNotificationTime == 0 || distanceInMin >= durationInMin) {
            lastNotificationTime = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    public static Notification buildChatNotification(Context context, String text, String contentTitle, String contentText, PendingIntent pi, String threadId) {
        int icon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ico_couch_whiteog : R.drawable.ic_app_icon;
        return new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setTicker(text)
                .setPriority(Notification.PRIORITY_MAX)
                .setChannelId("chat")
                .setColor(context.getResources().getColor(R.color.color_light_orange))
                .build();
    }
    public static Notification buildInboxNotification(Context context, String ticker, PendingIntent pi) {
        String contentText = activeNotificationIds.size() + " new Messages";
        String contentTitle = "Lounge Hub";

        int icon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ico_couch_whiteog : R.drawable.ic_app_icon;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentIntent(pi)
                .setChannelId("chat")
                .setColor(context.getResources().getColor(R.color.color_light_orange));

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(contentTitle);
        style.setSummaryText(contentText);

        int inboxLines = 5;
        inboxLines = activeNotificationIds.size() > inboxLines ? inboxLines : activeNotificationIds.size();
        for (int i = 0; i < inboxLines; i++) {
            try {
                style.addLine(messageLineById.get(activeNotificationIds.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.setStyle(style);

        return builder.build();
    }
}
