/*
 * Stand-in for the VPN engine's service, which is outside code and needs a device: it starts, binds
 * with a Messenger and stops itself when sent message 10. It opens no tunnel.
 */
package com.tornevan.maxdatos.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class OpenVPNService extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                stopSelf();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
