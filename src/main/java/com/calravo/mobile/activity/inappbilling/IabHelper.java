/*
 * Connects to the Play billing service and turns its calls into result codes and listener
 * callbacks. startSetup binds the service and checks v3 support; the other calls use the service
 * bound there. Inventory queries and consumes run on their own thread and deliver results on the
 * main thread through a handler. launchPurchaseFlow starts the purchase screen, and
 * handleActivityResult, fed from the activity's result, completes it using the saved request code
 * and listener. dispose unbinds and clears that state.
 */
package com.calravo.mobile.activity.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (v3) helper: binds the billing service, queries the purchases owned and the
 * product details, runs the purchase flow and consumes purchases. A purchase is accepted only when its
 * signed data verifies against the app's base64 RSA public key.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Codes 0 and up come from the billing service. The negative codes are this helper's own and
     * count down from -1001, so getResponseDesc can index HELPER_DESC by offset.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Indexed by service code: entry 3 is the text for code 3.
     */
    private static final String[] BILLING_DESC = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};
    /**
     * Indexed by IABHELPER_REMOTE_EXCEPTION minus the code, so -1001 maps to entry 0 and -1007 to
     * entry 6; the entries must stay in the order of the constants.
     */
    private static final String[] HELPER_DESC = {"Remote exception", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response", "Missing token"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * True only after the bound service reported support for in-app items; dispose resets it.
     */
    public boolean mSetupDone;
    private boolean mDebug;
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Handler on the main looper; the background threads post listener calls through it so callers
     * receive them on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects, cleared on disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase flow in progress; handleActivityResult matches
     * against the code and clears the listener, so each flow reports once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the service binding does not hold a reference to the
        // caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    private void logDebug(String msg) {
        if (mDebug) Log.d(TAG, msg);
    }

    /**
     * The listener is called from onServiceConnected after the support check, or right away when
     * bindService refuses the bind.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // isBillingSupported blocks on the thread delivering the connection callback,
                // which for bindService is the main thread.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any code other than OK, including a remote exception, leaves setup marked not
                // done.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("In-app billing v3 support: " + getResponseDesc(response));
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "In-app billing v3 is not supported."));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit; newer platforms reject binding a service
        // through an implicit intent.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // The connection is dropped so that dispose does not try to unbind something never
            // bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only if a bind was made; clearing the listener makes a later
        // handleActivityResult return false.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // A new thread is used because the service calls block. Details are fetched only when the
        // purchase query returned OK and querySkuDetails is set; for example a -1003 verification
        // failure skips them, and the listener then gets a null inventory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    /** Adds the purchases owned whose signature verifies; any that fails makes the query a verification failure. */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continuationToken = null;
        // The service returns purchases in pages; each reply's continuation token is passed back
        // to fetch the next page, and the loop ends when the token is null or empty.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                    continuationToken);
            int response = getResponseCode(owned);
            // A non-OK page ends the whole query with the service's code.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The item list is checked for presence only; the data and signature lists are read in
            // parallel by index.
            if (owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") == null || data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i)));
                } else {
                    logDebug("Purchase signature verification failed, not adding: " + data.get(i));
                    // A failed check does not stop the loop, so every purchase that verifies is
                    // still added before the failure code is returned.
                    verificationFailed = true;
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the details of the SKUs owned and of moreSkus. */
    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the SKUs of owned purchases and appends moreSkus without duplicates; for
        // example owned [a] plus moreSkus [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<String>(inv.getSkuKey());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // With nothing to ask about, the service is not called and the result is OK.
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details == null ? null : details.getStringArrayList("DETAILS_LIST");
        // A missing DETAILS_LIST passes on the service's error code; when the reply claims OK, or
        // is null, it counts as a bad response instead.
        if (list == null) {
            int response = getResponseCode(details);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Fetches a buy intent and starts it for result on the given activity; the outcome then
     * arrives through handleActivityResult. The listener is called here only when the flow could
     * not start, always with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        IabResult result;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buy);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                // Saved before the intent starts so handleActivityResult can recognise the result
                // of this request.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The empty fill-in Intent and zero flags leave the service's intent unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            // The listener saved above is cleared so that a stray activity result is not reported
            // as well.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        listener.onIabPurchaseFinished(result, null);
    }

    /** Takes the result of the purchase flow; returns false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving after the listener was cleared, is
        // left for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Checked in order: cancel, any other non-OK result code, missing data, then the service's
        // code and payload; only the last path parses and verifies a purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Null purchase data or signature.");
            } else {
                try {
                    // Parsing comes before verification, so the listener receives the purchase
                    // even when the signature check fails, together with a failure result.
                    purchase = new Purchase(purchaseData);
                    result = verifyPurchase(purchaseData, signature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku());
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes on a new thread and posts the result to the main thread; a null or empty token is
     * reported as MISSING_TOKEN without calling the service.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = purchase.getToken();
                int response;
                if (TextUtils.isEmpty(token)) {
                    response = IABHELPER_MISSING_TOKEN;
                } else {
                    try {
                        response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** True when signature is a valid SHA1withRSA signature of signedData under the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call. A bad key, malformed base64 or a wrong
            // signature all yield false rather than an exception.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signed bytes are the UTF-8 encoding of the purchase JSON exactly as received, so
            // any change to that string makes verification fail.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /** RESPONSE_CODE of a service reply or purchase result; absent means OK. */
    private static int getResponseCode(Bundle b) {
        // A null bundle also counts as OK; any Number, Integer or Long, is narrowed to int, while
        // a non-numeric value such as a String gives BAD_RESPONSE.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Code 7 gives "7:Item already owned". Code -1003 gives index -1001 - (-1003) = 2, so
     * "-1003:Purchase signature verification failed". Codes 9 and -1008 fall outside both tables
     * and give "Unknown".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < BILLING_DESC.length) return code + ":" + BILLING_DESC[code];
        int i = IABHELPER_REMOTE_EXCEPTION - code;
        if (i >= 0 && i < HELPER_DESC.length) return code + ":" + HELPER_DESC[i];
        return code + ":Unknown";
    }
}
