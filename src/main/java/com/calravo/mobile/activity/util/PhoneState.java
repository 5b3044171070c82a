package com.calravo.mobile.activity.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * This class holds the objects to know the state/status of the app, call
 * and the network at any point of time.
 */

public class PhoneState {
    private CallState callState;
    private CallDirection callDirectionState;
    private AppState appState;
    private boolean isLoggedIn = false;
    private boolean isInitialized = false;
    /**
     * These public fields can be written directly, bypassing their setters.
     */
    public boolean wifiOnly = false;
    public boolean isSipJobRunning = false;

    public enum NetworkState {
        NoInternet, Wifi, Mobile, Other
    }

    public enum AppState {
        NotConnected, NotAllowed, Connecting, Connected
    }

    public enum CallState {
        Idle, CallInvite,
        Ringing, OnCall
    }

    public enum CallDirection {
        None, Incoming, Outgoing
    }

    /**
     * The context is not used. Going through setAppState also sets callState to Idle, so it is
     * never null after construction.
     */
    public PhoneState(Context context) {

        this.setAppState(AppState.NotConnected);
    }

    /**
     * Checks and returns the Network state of the app
     */
    public NetworkState getNetworkState(Context context) {
        // Only Wifi and Mobile are told apart. Any other active type maps to Other and is not
        // logged.
        NetworkState nwState;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            LogText.appendLog("Active - Network State: " + NetworkState.NoInternet);
            nwState = NetworkState.NoInternet;
        } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            LogText.appendLog("Active - Network State: " + NetworkState.Wifi);
            nwState = NetworkState.Wifi;
        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
            LogText.appendLog("Active - Network State: " + NetworkState.Mobile);
            nwState = NetworkState.Mobile;
        } else {
            nwState = NetworkState.Other;
        }

        return nwState;
    }

    /**
     * Checks and returns the Network state of the app when a Network
     * change occurs.
     */
    @SuppressWarnings("deprecation")
	public NetworkState getNetworkState(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkState nwState = null;
        // Defaults to false when the broadcast lacks the extra.
        boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        try {

            // Any exception while reading the broadcast falls back to querying the active network.
            NetworkInfo info = ConnectivityManagerCompat
                    .getNetworkInfoFromBroadcast(cm, intent);

            if (info == null) {
                LogText.appendLog("Network State: "+ NetworkState.NoInternet);
                nwState = NetworkState.NoInternet;
            } else if (noConnectivity) {
                LogText.appendLog("Network State: "+ NetworkState.NoInternet);
                nwState = NetworkState.NoInternet;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                LogText.appendLog("Network State: "+ NetworkState.Wifi);
                nwState = NetworkState.Wifi;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                LogText.appendLog("Network State: "+ NetworkState.Mobile);
                nwState = NetworkState.Mobile;
            } else {
                nwState = NetworkState.Other;
            }
        } catch (Exception e) {
            nwState = getNetworkState(context);
        }

        return nwState;
    }

    /**
     * Sets the state of the user whether logged in or not.
     * @param isLoggedIn
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    /**
     * Returns if the user is logged into the app or not
     */
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Sets the state of the app if initialized.
     */
    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    /**
     * Returns if the app is initialized or not
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Sets the "wifiOnly" object in the object of the class which can be
     * accessed and used from any part of the project
     * @param isWifiOnly
     */
    public void setWifiOnly(boolean isWifiOnly) {
        this.wifiOnly = isWifiOnly;
    }

    /**
     * Sets the "isSipJobRunning" object in the object of the class which can be
     * accessed and used from any part of the project.
     * @param isJobRunning
     */
    public void setIsSipJobRunning(boolean isJobRunning) {
        this.isSipJobRunning = isJobRunning;
    }

    /**
     * Returns the state of the app
     */
    public AppState getAppState() {
        return appState;
    }

    /**
     * Sets and updates the state of the app in the app
     * @param appState
     */
    public void setAppState(AppState appState) {
        // Every app state change forces the call state back to Idle.
        this.appState = appState;
        this.setCallState(CallState.Idle);
    }

    /**
     * Returns the state of a call on the app
     */
    public CallState getCallState() {
        return callState;
    }

    /**
     * Sets and updates the state of the call on a specific part of
     * the app
     */
    public void setCallState(CallState callState) {
        // Allowed moves are Idle→CallInvite, CallInvite→Ringing, Ringing→OnCall and any
        // state→Idle. Other requests are silently ignored; for example, Idle→OnCall stays Idle. &&
        // binds tighter than ||.
        if (this.callState == CallState.CallInvite
                && callState == CallState.Ringing
                || this.callState == CallState.Ringing
                && callState == CallState.OnCall
                || this.callState == CallState.Idle
                && callState == CallState.CallInvite || callState == CallState.Idle)
            this.callState = callState;
    }

    /**
     * Synchronized, unlike the other accessors. A null direction is replaced with None on first
     * read.
     */
    public synchronized CallDirection getCallDirectionState() {
        if (this.callDirectionState == null) {
            this.setCallDirectionState(CallDirection.None);
        }
        return this.callDirectionState;
    }

    public synchronized void setCallDirectionState(CallDirection dir) {
        this.callDirectionState = dir;
    }
}
