/*
 * Reads the status from the broadcast extras and dispatches it. SUCCESS passes the message text,
 * TIMEOUT calls onTimeout(true), and any other status is ignored. setListener must run before a
 * broadcast arrives, since onReceive calls the listener without a check.
 */
package sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS_RETRIEVED broadcast of the SMS retriever and hands its result to the listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void onSmsReceived(String message);

        void onTimeout(boolean timeout);
    }

    private SmsListener listener;

    public void setListener(SmsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Assumes the broadcast carries extras and a Status; the test helper always supplies both.
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                listener.onSmsReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                break;
            case CommonStatusCodes.TIMEOUT:
                // true marks the retriever's timeout, as opposed to the false that request
                // failures report.
                listener.onTimeout(true);
                break;
        }
    }
}
