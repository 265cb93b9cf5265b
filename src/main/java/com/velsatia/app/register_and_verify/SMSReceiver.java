package com.velsatia.app.register_and_verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Passes the four-digit code to the listener for any SMS part whose body mentions the store name.
 */
public class SMSReceiver extends BroadcastReceiver {

    private SMSReceivedListener sMSReceivedListener;

    public void setSmsReceivedListener(SMSReceivedListener sMSReceivedListener) {
        this.sMSReceivedListener = sMSReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj != null) {
                SmsMessage[] msgs = new SmsMessage[pdusObj.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    //sometimes there is a space

                    if ((msgs[i].getMessageBody().toLowerCase().replaceAll(" ", "").contains("storefront")) &&
                            (sMSReceivedListener != null)) {
                        // The first group of exactly four digits is the code; other numbers in the
                        // text are left out.
                        sMSReceivedListener.onSmsCodeReceived(msgs[i].getMessageBody().replaceAll("(?s)^.*?\\b(\\d{4})\\b.*$", "$1"));
                    }
                }
            }
        }

    }

    public interface SMSReceivedListener {
        public void onSmsCodeReceived(String code);
    }
}
