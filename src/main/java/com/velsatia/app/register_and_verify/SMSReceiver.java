package com.velsatia.app.register_and_verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Passes a digits-only code to the listener for any SMS part whose body mentions the store name.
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
                        // Every digit in the body is kept and joined, so other numbers in the text
                        // end up inside the code.
                        sMSReceivedListener.onSmsCodeReceived(msgs[i].getMessageBody().replaceAll("[^0-9]", ""));
                    }
                }
            }
        }

    }

    public interface SMSReceivedListener {
        public void onSmsCodeReceived(String code);
    }
}
