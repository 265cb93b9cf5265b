/*
 * Creates Android notification channels on demand. createChannel first asks channelExists whether
 * the system already holds a channel with that id. Only when it does not, createChannel maps the
 * id to a user-visible name and importance and registers the channel through the application's
 * NotificationManager. Both methods get the manager from the BaseApplication singleton rather than
 * the passed Context, so the application instance must be ready before either is called. Failures
 * are caught and printed, so callers get no signal when a channel is not created.
 */
package com.velsatia.app.utilities.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.HomerLogger;

public class NotificationHelper {

    /**
     * The channelName becomes the channel id, and the switch only picks the label and importance,
     * so an id with no case of its own still produces a channel, labelled "Default".
     */
    public void createChannel(Context context, String channelName){
        try {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String name;

            // Existing ids are skipped, so the importance chosen below takes effect only when the
            // channel is first created, and later edits here never reach channels already on the
            // device.
            if(!channelExists(channelName)){

                // Importance starts at IMPORTANCE_HIGH and only some cases lower it. For example,
                // "chat" stays high while "is_shopping" drops to default, even though
                // "is_shopping" shares the "Friends Activity" label with "joined".
                switch (channelName) {
                    case "joined":
                        name = "Friends Activity";
                        break;

                    case "earnings":
                        name = "Your sale and Earnings";
                        break;

                    case "price_drop":
                        name = "Price Drop";
                        break;

                    case "new_shop":
                        name = "New Shop or Collection";
                        importance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;

                    case "new_collecion":
                        name = "New Shop or Collection";
                        importance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;

                    case "chat":
                        name = "Chats";
                        break;


                    case "is_shopping":
                        name = "Friends Activity";
                        importance = NotificationManager.IMPORTANCE_DEFAULT;

                        break;

                    case "default":
                    // Any id not matched above, as well as the literal "default", gets the Default
                    // label at default importance.
                    default:
                        name = "Default";
                        importance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                }

                NotificationChannel mChannel = new NotificationChannel(channelName, name, importance);
                // Badges and public lockscreen visibility apply to every channel this method
                // creates, whatever its id.
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager notificationManager = getNotificationManager();
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                    HomerLogger.debug("Notification Channel Created : " + channelName + " importance : " + importance);
                }else{
                    HomerLogger.debug("Notification manager was null, channel not created");
                }


            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    private NotificationManager getNotificationManager() {
        return (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns false both when the channel is absent and when the manager is null or the lookup
     * throws, so false does not prove the channel is missing.
     */
    public static Boolean channelExists(String channelName) {
        Boolean channelExists = false;
        try {
            NotificationManager manager = null;
            manager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = null;

                channel = manager.getNotificationChannel(channelName);

                if (channel != null) {
                    channelExists = true;
                    HomerLogger.debug("channel already exists " + channelName);
                }
            } else {
                HomerLogger.debug("Notification Manager Null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return channelExists;
    }
}
