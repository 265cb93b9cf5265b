/*
 * An Android service that keeps the XMPP connection up. Intents started on it are queued to a
 * background HandlerThread and handled one at a time: CONNECT connects when the device is online,
 * and GET_LAST_ACTIVITY asks for a contact's idle time. The handler, its looper, the running flag
 * and the XMPPManager are static, so other code can post intents through sendToService without
 * binding, but only between onCreate and onDestroy. restart, reconnectIfRunning and
 * resetXmppConnection are the static entry points for connecting again.
 */
package com.velsatia.app.xmpp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.notification.GCMHelper;

public class SWXmppService extends Service {

    private static volatile XMPPManager xmppManager;
    private static Boolean serviceRunning = false;
    private static volatile Looper handlerLooper;
    private static volatile SWXmppService.ServiceHandler serviceHandler;

    private IBinder binder = new SWXmppService.LocalBinder();

    public class LocalBinder extends Binder {
        public SWXmppService getService() {
            return SWXmppService.this;
        }
    }

    /**
     * Fetched lazily, so after onDestroy clears it, the next call takes XMPPManager.getInstance()
     * again.
     */
    public static XMPPManager getmXmppManager() {
        if (xmppManager == null) {
            xmppManager = XMPPManager.getInstance();
        }
        return xmppManager;
    }

    public static boolean getmBoolServiceIsRunning() {
        return serviceRunning;
    }

    /**
     * Runs on the handler thread. A null intent, which a sticky restart can deliver, is ignored. A
     * failing last-activity request, such as one with no extras, is caught and printed so that the
     * handler keeps running.
     */
    public void handleIntent(Intent intent) {

        if (intent != null) {
            HomerLogger.b("intent action ==" + intent.getAction());
            if (intent.getAction().equals("com.velsatia.app.action.GET_LAST_ACTIVITY")) {
                try {
                    requestLastActivity(intent.getExtras().getString("jid"));
                    HomerLogger.b("getting  last activity ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.velsatia.app.action.CONNECT")) {
                if(BaseActivity.isOnline()){
                    connectXmpp();
                    HomerLogger.b("Calling xmmpp connector");
                }else{
                    HomerLogger.b("Ignoring xmmpp connector since user is not connected ");
                }
            }
        }

    }

    private void requestLastActivity(String jid) {
        getmXmppManager().getIdleTime(jid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HomerLogger.a("SWXmppService has ben created");
        // The flag stops a second onCreate, while the service is already running, from starting
        // another handler thread.
        if (!serviceRunning) {
            // intents are handled one by one on a background handler thread
            HandlerThread thread = new HandlerThread("com.velsatia.app.xmpp.SWXmppService", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handlerLooper = thread.getLooper();
            serviceHandler = new SWXmppService.ServiceHandler(handlerLooper);
        }

        serviceRunning = true;

    }

    public static void registerForGcm(Context mCon) {
        try {
            GCMHelper.registerGcm(mCon, false);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns false and drops the intent when there is no handler, that is before onCreate or
     * after onDestroy. startId travels in arg1, but the handler does not read it.
     */
    public static boolean sendToServiceHandler(int startId, Intent intent) {
        if (serviceHandler != null) {
            Message message = serviceHandler.obtainMessage();
            message.arg1 = startId;
            message.obj = intent;
            serviceHandler.sendMessage(message);
        } else {
            HomerLogger.d("sendToServiceHandler() called with " + intent.getAction() + " when service handler is null");
            return false;
        }

        return true;
    }

    public static boolean sendToService(Intent intent) {
        return sendToServiceHandler(0, intent);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        sendToServiceHandler(startId, intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    private class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Intent intent = (Intent) msg.obj;
            SWXmppService.this.handleIntent(intent);
        }
    }

    /**
     * Connects when there is no connection or the connection has dropped; an open connection is
     * left alone.
     */
    public void connectXmpp() {

        if (getmXmppManager().getConnection() == null) {
            getmXmppManager().connect();
        } else {
            if (!getmXmppManager().getConnection().isConnected()) {
                getmXmppManager().connect();
            }
        }
    }

    /**
     * Only posts to an existing handler and never starts the service.
     */
    public static void reconnectIfRunning() {
        if (SWXmppService.getmBoolServiceIsRunning()) {
            Intent mIntntConnect = new Intent("com.velsatia.app.action.CONNECT");
            sendToService(mIntntConnect);
        }
        else{
            HomerLogger.b("Not reconnecting because Service not running ");
        }
    }

    /**
     * (Re)starts the service with CONNECT, after the login details changed (verification, boot).
     */
    public static void restart() {
        // Preferences are reloaded first so that the connect uses the new login details.
        getmXmppManager().loadPreferences();
        Context context = BaseApplication.getInstance();
        context.startService(new Intent(context, SWXmppService.class).setAction("com.velsatia.app.action.CONNECT"));
    }

    /**
     * Drops the connection and connects again if the service runs.
     */
    public static void resetXmppConnection() {
        getmXmppManager().disconnect();
        reconnectIfRunning();
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        HomerLogger.a("SWXmppService has ben destroyed");
        // Quitting the looper ends the handler thread, and clearing the static handler makes later
        // sendToService calls return false.
        handlerLooper.quit();
        serviceHandler = null;
        xmppManager = null;
        super.onDestroy();
    }
}
