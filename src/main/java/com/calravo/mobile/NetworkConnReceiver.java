/*
 * Reacts to connectivity broadcasts by telling the SipManager application to re-register when the
 * intent reports a connected network, or to record that there is no connection. The first
 * broadcast a receiver object gets is ignored, and nothing happens while MainActivity.instance()
 * is null. hasConnectivity reads only the intent extras. The nested ReachabilityTest goes further
 * on a background thread: it resolves a host, tries a TCP connection, and hands the result to
 * NetworkConnService as the "hasConnectivity" extra.
 */
package com.calravo.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.util.LogText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class NetworkConnReceiver extends BroadcastReceiver {
    private static String TAG = "TestConnReceiver";
    /**
     * An instance field, so the skip applies once per receiver object.
     */
    boolean firstTimeRun = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        LogText.appendLog(TAG);

        debugIntent(intent);
        if (firstTimeRun) {
            // the first broadcast received is skipped
            firstTimeRun = false;
        } else if (MainActivity.instance() != null) {
            SipManager sipmgr = ((SipManager) MainActivity.instance().getApplication());
            if (hasConnectivity(context, intent)) {
                sipmgr.reRegisterPortSip();
            } else {
                sipmgr.noConnectionUpdate();
            }
        }
    }

    private void debugIntent(Intent intent) {
        LogText.appendLog(TAG+" action: " + intent.getAction());
        LogText.appendLog(TAG+" component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                LogText.appendLog(TAG+" key [" + key + "]: " +
                        extras.get(key));
            }
        } else {
            LogText.appendLog(TAG+"no extras");
        }
    }

    /**
     * True only when EXTRA_NETWORK_INFO is present and connected and EXTRA_NO_CONNECTIVITY is not
     * set. For example, a connected network with EXTRA_NO_CONNECTIVITY true gives false, and an
     * intent that carries only the other-network info also gives false.
     */
    public boolean hasConnectivity(Context context, Intent intent) {
        boolean hasConnectivity;
        final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager
                .EXTRA_NO_CONNECTIVITY, false);

        final NetworkInfo networkInfo = intent.getParcelableExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO);
        final NetworkInfo otherNetwork = intent.getParcelableExtra(
                ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        if (networkInfo != null) {
            LogText.appendLog("Current Network Info: " + networkInfo.getTypeName()
                    + " isConnected: " + networkInfo.isConnected());
            hasConnectivity = !noConnectivity && networkInfo.isConnected();
        } else if (otherNetwork != null) { // there is a connection available but its not the default
            // active preferred one
            LogText.appendLog("Other Network Info: " + otherNetwork.getTypeName()
                    + " isConnected: " + otherNetwork.isConnected());
            hasConnectivity = false;
        } else {
            hasConnectivity = false;
        }
        return hasConnectivity;
    }

    /**
     * A non-static inner class, so it can call the receiver's hasConnectivity on its own copy of
     * the intent.
     */
    public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private Intent mIntent;
        private String mHostname;
        private int mServicePort;

        public ReachabilityTest(Context context, Intent intent, String hostname, int servicePort) {
            // Keeps the application context, which outlives the context passed to the receiver.
            mContext = context.getApplicationContext();
            mIntent = intent;
            mHostname = hostname;
            mServicePort = servicePort;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean canReach = false;

            // DNS lookup and socket work happen only when the intent reports connectivity;
            // otherwise the result is false with no network calls.
            if (hasConnectivity(mContext, mIntent)) {
                InetAddress inetHostname;

                    if ((inetHostname = isResolvable(mHostname )) != null) {
                        canReach = canConnect(inetHostname, mServicePort);
                    }
                }


            return canReach;
        }

        @Override
        protected void onPostExecute(Boolean canReach) {
            super.onPostExecute(canReach);
            Intent serviceIntent = new Intent(mContext, NetworkConnService.class);
            serviceIntent.putExtra("hasConnectivity", canReach);
            mContext.startService(serviceIntent);
        }

        /**
         * Returns null when the name cannot be resolved, which makes doInBackground skip the
         * connection attempt.
         */
        private InetAddress isResolvable(String hostname) {
            InetAddress inetHostname = null;
            try {
                inetHostname = InetAddress.getByName(hostname);
            } catch (UnknownHostException ex) {
                LogText.appendLog("isResolvable " + ex.getLocalizedMessage());
            }
            return inetHostname;
        }

        /**
         * Starts as true and becomes false only if connect throws, including on the 2000 ms
         * timeout; the socket is closed only if the connection succeeded.
         */
        private boolean canConnect(InetAddress inetHostname, int servicePort) {
            boolean canConnect = true;
            Socket s = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(inetHostname, servicePort);
            try {
                s.connect(socketAddress, 2000);
            } catch (IOException ex) {
                canConnect = false;
            } finally {
                if (s.isConnected()) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return canConnect;
        }
    }
}
