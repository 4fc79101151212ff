/*
 * Stand-in for Cling's Android router (org.fourthline.cling.android.AndroidRouter), which no registry
 * here serves. It is jupnp's router (org.jupnp.transport.RouterImpl) that restarts its transports when
 * the device's network connection changes, with only the members that app.upnp.UpnpManager calls.
 */
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {
    private final Context context;
    private BroadcastReceiver connectivityReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every connectivity broadcast except the initial sticky one restarts the router
                // here, whatever the new network is. Cling's router first compares the new network
                // info with the old one and ignores broadcasts where the network type did not
                // change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                try {
                    disable();
                    enable();
                } catch (RouterException e) {
                    Log.w("AndroidRouter", "Restarting the router failed", e);
                }
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterBroadcastReceiver() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
