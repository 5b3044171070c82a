/*
 * Runs a reachability check whenever a connectivity-change broadcast arrives and hands the result
 * to NetworkConnService. onReceive logs the broadcast, then starts a ReachabilityTest on a
 * background thread. That task passes three gates in order: the broadcast's network extras must
 * report a connected network, google.com must resolve, and a TCP connect to its port 80 must
 * succeed within 2 seconds. Whether all three pass is sent back on the main thread as the boolean
 * extra "hasConnectivity" in a startService call.
 */
package com.calravo.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calravo.mobile.activity.util.LogText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ConnectivityReceiver extends BroadcastReceiver
{

  String              TAG         = ConnectivityReceiver.class.getSimpleName();
  Boolean             isExecuting = false;

  @Override
  public void onReceive(Context context, Intent intent)
  {

    // Only CONNECTIVITY_ACTION broadcasts start a check; any other action delivered here is
    // ignored.
    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
    {
      debugIntent(intent);

      // The probe goes through an AsyncTask because the DNS lookup and socket connect are blocking
      // network I/O, which cannot run on the main thread where onReceive is called.
      new ReachabilityTest(context, intent, "google.com", 80).execute();

    }

  }

  /**
   * Writes the action, the component and every extra key/value pair to LogText; when the intent
   * has no extras a single marker line is logged instead.
   */
  private void debugIntent(Intent intent)
  {
    LogText.appendLog(TAG + " action: " + intent.getAction());
    LogText.appendLog(TAG + " component: " + intent.getComponent());
    Bundle extras = intent.getExtras();
    if (extras != null)
    {
      for (String key : extras.keySet()) {    
        LogText.appendLog(TAG + " key [" + key + "]: " +
            extras.get(key));
      }
    }
    else
    {
      LogText.appendLog(TAG + "no extras");
    }
  }

  /**
   * Decides only from the broadcast's extras, without touching the network. The result is true
   * only when a current NetworkInfo is present, reports connected, and EXTRA_NO_CONNECTIVITY is
   * false or absent. For example, noConnectivity=true with a connected current network still gives
   * false. The other-network info is only logged and can never make the result true.
   */
  public boolean hasConnectivity(Context context, Intent intent) {

    boolean hasConnectivity = false;

    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

    NetworkInfo currentNetworkInfo = intent
        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

    NetworkInfo otherNetworkInfo = intent
        .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

    if (currentNetworkInfo != null) {
      LogText.appendLog("Current Network Info: " + currentNetworkInfo.getTypeName()
          + " isConnected: " + currentNetworkInfo.isConnected());
      if (!noConnectivity) {
        if (currentNetworkInfo.isConnected()) {
          hasConnectivity = true;
        }
      }
    } else if (otherNetworkInfo != null) {
      LogText.appendLog("Other Network Info: " + otherNetworkInfo.getTypeName()
          + " isConnected: " + otherNetworkInfo.isConnected());

    }
    return hasConnectivity;
  }

  public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String  mHostname;
    private Intent  mIntent;
    private int     mServicePort;

    public ReachabilityTest(Context context, Intent intent, String hostname,
        int servicePort) {
      // The application context is kept so the task does not hold on to the receiver's short-lived
      // context after onReceive returns; it is also the context used to start the service later.
      mContext = context.getApplicationContext();
      mIntent = intent;
      mHostname = hostname;
      mServicePort = servicePort;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      boolean hasConnectivity = false;

      // Each later gate runs only if the earlier one passed, so no DNS or socket work happens when
      // the broadcast already reports no connection.
      if (ConnectivityReceiver.this.hasConnectivity(mContext, mIntent)) {
        InetAddress iNetAddress = isResolvable(mHostname);
        if (null != iNetAddress) {
          if (canConnect(iNetAddress, mServicePort)) {
            hasConnectivity = true;
          }
        }
      }
      return hasConnectivity;

    }

    /**
     * Runs on the main thread after doInBackground. NetworkConnService is started with either
     * result, so it learns about losses as well as gains of connectivity.
     */
    @Override
    protected void onPostExecute(final Boolean hasConnectivity) {
      super.onPostExecute(hasConnectivity);
      Intent serviceIntent = new Intent(mContext, NetworkConnService.class);
      serviceIntent.putExtra("hasConnectivity", hasConnectivity);
      mContext.startService(serviceIntent);

    }

    /**
     * Returns the resolved address, or null when the lookup throws UnknownHostException, which is
     * logged.
     */
    private InetAddress isResolvable(String hostname) {
      InetAddress inetAddress = null;
      try {
        inetAddress = InetAddress.getByName(hostname);
      } catch (UnknownHostException e) {
        LogText.appendLog("isResolvable " + e.getLocalizedMessage());
      }

      return inetAddress;

    }

    /**
     * Opens a plain TCP socket with a 2000 ms timeout. Any IOException, including a timeout or
     * refusal, yields false. After a successful connect the socket is closed straight away, since
     * only reachability matters here.
     */
    private boolean canConnect(InetAddress inetAddress, int port) {
      Socket socket = new Socket();
      SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);

      try {
        socket.connect(socketAddress, 2000);
      } catch (IOException e) {
        return false;
      } finally {
        if (socket.isConnected()) {
          try {
            socket.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return true;
    }
  }

}
