/*
 * Base fragment that binds to the playback service while resumed and listens for player broadcasts
 * while started, forwarding both to empty hooks that subclasses override. Binding goes through
 * AppUtils and yields a token held in serviceBinding, and the connection stores the LocalBinder in
 * service. onPause unbinds and clears service, and onResume binds again, so subclasses see
 * onServiceBound and onServiceUnbound once per resume cycle. onStart registers a receiver for five
 * action strings and onStop removes it, with receiverRegistered guarding the removal.
 */
package com.talridex.usbaudioplayershared;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Fragment to be used with a service
 *
 */
public class ServiceFragment extends Fragment {
    /**
     * Set when the connection reports the binder, and cleared on disconnect or pause, so it is
     * null whenever no binding is live.
     */
    protected MediaPlaybackService.LocalBinder service = null;
    /**
     * Tracks registration because unregisterReceiver throws for a receiver that is not registered;
     * onStop and onDestroy both check it.
     */
    private boolean receiverRegistered = false;
    /**
     * When false, every onResume binds; when true, onResume binds only if no bind was requested
     * since the last resume and no binder is held.
     */
    protected boolean bindOnResume;
    /**
     * Set by bindToService and cleared by onResume in bindOnResume mode. Example: with
     * bindOnResume true, a bind made before onResume makes that resume skip its own bind once.
     */
    private boolean bindRequested;
    protected boolean serviceReady;
    protected boolean autoRebind = true;

    protected View rootView;

    public ServiceFragment()
    {
        receiverRegistered = false;
        bindOnResume = false;
        bindRequested = false;
        serviceReady = false;
    }

    private AppUtils.ServiceToken serviceBinding;

    /**
     * Holds at most one binding: a second call while serviceBinding is set only resets the flags
     * and requests no new bind.
     */
    protected void bindToService()
    {
        serviceReady = false;
        if (serviceBinding == null)
            serviceBinding =  AppUtils.bindPlaybackService(getActivity(), serviceConnection, "ServiceFragment bindToService " + this);
        bindRequested = true;
    }


    protected void onMetaChanged()
    {
    }

    protected void onPlayStateChanged() {
    }

    protected void onQueueChanged() {
    }

    protected void onDecoderStateChanged() {
    }

    protected void onBufferingStateChanged() {
    }


    protected void onServiceBound() {
    }

    protected void onServiceUnbound() {
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // A failed cast or an exception from onServiceBound is logged rather than thrown, and
        // service then stays at its previous value.
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            try {
                service = (MediaPlaybackService.LocalBinder) obj;
                onServiceBound();
            }catch (Exception ex)
            {
                Progress.appendErrorLog("Exception in onServiceConnected: " + ex);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // The hook runs before service is cleared, so subclasses can still reach the old
            // binder in it.
            onServiceUnbound();
            service = null;
        }
    };

    /**
     * Dispatches each of the five registered actions to its hook and ignores anything else;
     * exceptions thrown by hooks are logged here.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if (intent.getAction() != null) {
                        if (intent.getAction().equals("com.talridex.usbaudioplayershared.metachanged")) {
                            onMetaChanged();
                        } else if (intent.getAction().equals("com.talridex.usbaudioplayershared.playstatechanged")) {
                            onPlayStateChanged();
                        } else if (intent.getAction().equals("com.talridex.usbaudioplayershared.queuechanged")) {
                            onQueueChanged();
                        } else if (intent.getAction().equals("com.talridex.usbaudioplayershared.decoderstatechanged")) {
                            onDecoderStateChanged();
                        } else if (intent.getAction().equals("com.talridex.usbaudioplayershared.bufferingstatechanged")) {
                            onBufferingStateChanged();
                        }
                    }
                }
            }catch (Exception ex)
            {
                Progress.appendErrorLog("Exception in onReceive ServiceFragment " + ex);
            }
        }
    };


    @Override
    public void onDestroy() {
        try {
            if ((getActivity()  !=  null) && receiverRegistered) {
                getActivity().unregisterReceiver(actionReceiver);
                receiverRegistered = false;
            }

        } catch (Exception ex) {
            Progress.logE("onDestroy ServiceFragment", ex);
        }

        // Releases a binding still held if onPause did not run after the last bind.
        if (serviceBinding != null) {
            AppUtils.unbindPlaybackService(serviceBinding, "ServiceFragment onDestroy");
            serviceBinding = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Android calls onServiceDisconnected only when the service is lost, not on a voluntary
        // unbind, so onServiceUnbound is invoked here directly after clearing service.
        if (serviceBinding != null) {
            AppUtils.unbindPlaybackService(serviceBinding, "ServiceFragment onPause " + this);
            serviceBinding = null;
            service = null;
            onServiceUnbound();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!bindOnResume) {
            bindToService();
        } else {
            // Skips binding when a bind was already requested this cycle or a binder is still
            // held.
            if (!bindRequested && service == null)
                bindToService();

            bindRequested = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The filter must list the same action strings that actionReceiver compares against, or
        // those broadcasts never reach the hooks.
        IntentFilter f = new IntentFilter();
        f.addAction("com.talridex.usbaudioplayershared.playstatechanged");
        f.addAction("com.talridex.usbaudioplayershared.metachanged");
        f.addAction("com.talridex.usbaudioplayershared.queuechanged");
        f.addAction("com.talridex.usbaudioplayershared.decoderstatechanged");
        f.addAction("com.talridex.usbaudioplayershared.bufferingstatechanged");

        try {
            if (getActivity() != null) {
                getActivity().registerReceiver(actionReceiver, f);
                receiverRegistered = true;
            }
        }
        catch (Exception ex)
        {
            Progress.logE("in onStart ServiceFragment", ex);
        }
    }

    @Override
    public void onStop() {
        try {
            if ((getActivity() != null) && receiverRegistered) {
                getActivity().unregisterReceiver(actionReceiver);
                receiverRegistered = false;
            }
        } catch (Exception ex) {
            Progress.logE("onStop ServiceFragment", ex);
        }

        super.onStop();
    }

}
