/*
 * Runs a single-product credit purchase screen on Google Play in-app billing. It shows the account
 * balance, gets a SKU list, sets up the billing helper, reads prices from the inventory and starts
 * the purchase. Control passes through callbacks: updateUI asks the web service for SKUs,
 * updateSKUList starts helper setup, the setup listener queries inventory, and the inventory
 * listener enables the buy button. A click checks with the server whether top-up is allowed before
 * getCanTopupResponse launches the purchase. The billing helper, preferences and the balance
 * spinner are statics on MainActivity, and onDestroy disposes and nulls the helper, which each
 * billing listener checks for.
 */
package com.calravo.mobile.activity.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calravo.mobile.GCMRegisteration;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.BalanceTransInfo;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.inappbilling.IabHelper;
import com.calravo.mobile.activity.inappbilling.IabResult;
import com.calravo.mobile.activity.inappbilling.Inventory;
import com.calravo.mobile.activity.inappbilling.Purchase;
import com.calravo.mobile.activity.inappbilling.SkuDetails;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.WindowTitle;
import com.calravo.mobile.activity.webservice.WebService;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InAppPurchasingFragment extends Fragment {

    private View mInAppBillingView;
    /**
     * SKU ids from the latest updateSKUList call, kept in server order; the product at index 0 is
     * the one offered on the button and bought.
     */
    private List<String> skuList;
    private LinearLayout viewOverlay;
    private TextView mainBalance;
    private SharedPreferences prefs;
    private VoipUserInfo voipInfo;
    private Button buyYakCred;
    /**
     * Details of the SKUs not already owned, in skuList order; null until the first successful
     * inventory query, and updateUI uses that null to decide whether to fetch SKUs again.
     */
    private ArrayList<SkuDetails> sProductDetails;
    // Debug tag, for logging
    final String TAG = "InAppPurchasingFragment";

    // Request code for the purchase flow
    final int RC_REQUEST = 10001;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        /* setup title */
        WindowTitle.setChildWindowTitle("Buy Yak Credits");
        mInAppBillingView = inflater.inflate(R.layout.psip_inapp_purchasing, container, false);

        prefs = this.getActivity().
                getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);

        voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);

        viewOverlay = mInAppBillingView.findViewById(R.id.incPurOverlay);
        mainBalance = mInAppBillingView.findViewById(R.id.txtPurBalance);
        buyYakCred = mInAppBillingView.findViewById(R.id.btnPurYakCredBuy);
        // The button stays disabled until a price is known, either from the inventory listener or
        // from details cached on this instance in updateUI.
        buyYakCred.setClickable(false);
        buyYakCred.setBackgroundResource(R.drawable.org_btn_disable);

        buyYakCred.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                callCanTopupApi();
            }
        });

        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvCl5DSPgFJ/9Se5+jQL4vqihZj9LnDLaMB4z56KB3F30K/dSB2aYvmOgdKpZJ2QuFkJdT0+o6VuckTekbJ5m23om+liNcBUElOj43Erwccrhq1eWv8ytbHOicVun2QTg0Rzs3zTUj5+rr5KrJOk/NeysYm5LrJl3s+qkuahaAqMPVbggH8D2iVEBUyUOf9oVpmLWcOlB0WZBgaw2ZjeTZCZlKNYJ0IA3e339yK9L8vvjxg5Xu692b2UQXWKnv7C/dSixyJ2fhxB1Z8CfQTwAD0rD6rPA5OW9wdqkl4lfdz2lGQISjx0Msl0Jp0HD0cTpJic/NamE+BwRrM60FO6vdQIDAQAB";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.v(TAG, "Creating IAB helper.");
        // The helper is stored on MainActivity rather than in this fragment, so other code can
        // reach it; it is created fresh on every view creation and is not set up until
        // updateSKUList calls startSetup.
        MainActivity.mHelper = new IabHelper(this.getActivity(), base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        MainActivity.mHelper.enableDebugLogging(true);

        // Runs after the views and helper exist, because updateUI may show the overlay or start
        // the SKU fetch that leads into helper setup.
        updateUI();

        return mInAppBillingView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.v(TAG, "Destroying helper.");
        // Nulling after dispose is what the billing listeners test, so callbacks arriving after
        // destruction return early instead of touching a disposed helper.
        if (MainActivity.mHelper != null) {
            MainActivity.mHelper.dispose();
            MainActivity.mHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Reached only from the setup listener after a successful setup, with details requested
        // for every id in skuList.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.v(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (MainActivity.mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                LogText.appendLog("Failed to query inventory: " + result);
                displayOopsPage(OopsType.INVENTORY_FAILED);
                return;
            }

            Log.v(TAG, "Inventory SKUs: " + inventory.getSkuKey());
            Log.v(TAG, "Query inventory was successful.");
            sProductDetails = new ArrayList<SkuDetails>();

            // Consume any credit already owned; otherwise collect the product details.
            for (int i = 0; i < skuList.size(); i++) {
                // At the first SKU that already has an owned purchase, the loop consumes it and
                // returns, so later SKUs are not examined and the button stays disabled.
                Purchase bucketPurchase = inventory.getPurchase(skuList.get(i));
                if (bucketPurchase != null) {
                    Log.v(TAG, "We have credit. Adding it.");
                    MainActivity.mHelper.consumeAsync(inventory.getPurchase(skuList.get(i)), mConsumeFinishedListener);
                    return;
                } else {
                    sProductDetails.add(inventory.getSkuDetails(skuList.get(i)));
                }
            }
            // Uses the first collected product's localized price string, so the label shows the
            // store's currency formatting.
            buyYakCred.setText("Purchase " + sProductDetails.get(0).getPrice() + " in Yak Credit");
            buyYakCred.setClickable(true);
            buyYakCred.setBackgroundResource(R.drawable.org_btn);
            // Stops the shared spinner that updateUI started before requesting SKUs.
            MainActivity.window_balance_refresh.clearAnimation();
            MainActivity.window_balance_refresh.setVisibility(View.GONE);
            Log.v(TAG, "Initial inventory query finished; enabling main UI.");

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the Play purchase screen started in getCanTopupResponse returns.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.v(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A null purchase ends the callback before the failure check, so no overlay is shown
            // in that case.
            if (purchase == null) return;
            purchase.toString();

            // if we were disposed of in the meantime, quit.
            if (MainActivity.mHelper == null) return;

            if (result.isFailure()) {
                Log.v(TAG, String.valueOf(result.getResponse()));

                LogText.appendLog(IabHelper.getResponseDesc(result.getResponse()));
                displayOopsPage(OopsType.EMPTY_OOPS);
                return;
            }
            // verifyDeveloperPayload returns true for every purchase, so control always continues
            // to the success branch.
            if (!verifyDeveloperPayload(purchase)) {
                displayOopsPage(OopsType.AUTHENTICITY_FAILED);
                return;
            } else {
                Log.v(TAG, "Purchase successful.");
                Log.v(TAG, purchase.getSku());
                // Matches the bought SKU against the stored details to recover its price; with
                // distinct SKUs, at most one entry matches.
                for (int i = 0; i < sProductDetails.size(); i++) {
                    if (purchase.getSku().equals(sProductDetails.get(i).getSku())) {
                        if (MainActivity.window_balance_refresh.getVisibility() == View.GONE) {
                            MainActivity.window_balance_refresh.setVisibility(View.VISIBLE);
                            MainActivity.window_balance_refresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely));
                        }
                        // The price loses its dollar sign before being sent, e.g. "$4.99" becomes
                        // "4.99". Saving this record to preferences is what makes updateUI show
                        // the pending overlay on later visits.
                        TopupPurchase purchases = new TopupPurchase(sProductDetails.get(i).getPrice().replace("$", ""), MainActivity.prefs.getString("registration_id", ""), purchase.getOrderId(), purchase.getPackageName(), purchase.getSku(), String.valueOf(purchase.getPurchaseTime()), purchase.getToken());
                        GsonWrapper.saveObjectToPrefs(purchases, MainActivity.prefs);
                        // The top-up call is made before consumption is started, so the server is
                        // told of the order even if consuming fails afterwards.
                        MainActivity.instance().callTopUpApi(purchases);
                        MainActivity.mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                }

            }

        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Used both for owned items found during the inventory query and for fresh purchases;
        // neither path does anything further on success.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.v(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (MainActivity.mHelper == null) return;

            if (result.isSuccess()) {
                Log.v(TAG, "Consumption successful. Provisioning.");
            } else {
                // A failed consume only logs the store's response text and shows the generic
                // overlay.
                LogText.appendLog(IabHelper.getResponseDesc(result.getResponse()));
                displayOopsPage(OopsType.EMPTY_OOPS);
            }
            Log.v(TAG, "End consumption flow.");
        }
    };

    /**
     * Returns true for any purchase without inspecting it.
     */
    boolean verifyDeveloperPayload(Purchase p) {

        return true;
    }

    /**
     * Logs the message with this class's prefix and shows the generic error overlay.
     */
    void complain(String message) {
        LogText.appendLog("InAppPurchasingFragment: " + message);
        displayOopsPage(OopsType.EMPTY_OOPS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Workaround for an Android bug.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    public void callCanTopupApi() {
        // Shows and spins the shared refresh indicator while the server check is running;
        // getCanTopupResponse stops it.
        if (MainActivity.window_balance_refresh.getVisibility() == View.GONE) {
            MainActivity.window_balance_refresh.setVisibility(View.VISIBLE);
            MainActivity.window_balance_refresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely));

        }
        // Sends the saved user's token and customer id, both read from preferences in
        // onCreateView.
        new WebService.getCanTopup(InAppPurchasingFragment.this, voipInfo.token).execute(voipInfo.customerid);
    }


    public void getCanTopupResponse(boolean value) {
        // Hides the spinner first, so it stops on both the allowed and refused outcomes.
        if (MainActivity.window_balance_refresh.getVisibility() == View.VISIBLE) {
            MainActivity.window_balance_refresh.clearAnimation();
            MainActivity.window_balance_refresh.setVisibility(View.GONE);
        }

        if (value) {
            // Buys the first listed product, passing the customer id as the flow's extra data
            // string; RC_REQUEST tags the activity result the helper waits for.
            MainActivity.mHelper.launchPurchaseFlow(this.getActivity(), sProductDetails.get(0).getSku(), RC_REQUEST,
                    mPurchaseFinishedListener, voipInfo.customerid);
        } else {
            displayOopsPage(OopsType.NOT_ALLOWED);
        }
    }

    /**
     * Handles both a received SKU array and a null one; null clears the spinner and shows the
     * generic overlay.
     */
    public void updateSKUList(JSONArray arrayArg) {
        System.out.println("updateSKUList");

        if (arrayArg != null) {
            // The list is replaced on every call, and entries that fail to read as strings are
            // skipped after their stack trace is printed.
            skuList = new ArrayList<String>();
            for (int i = 0; i < arrayArg.length(); i++)
                try {
                    skuList.add(arrayArg.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // Start IAB setup; the inventory is queried once it has finished.
            if (MainActivity.mHelper != null && !MainActivity.mHelper.mSetupDone) {
                Log.v(TAG, "Starting setup.");
                MainActivity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.v(TAG, "Setup finished.");
                        // On setup failure the button is disabled; the Play services dialog
                        // appears only when GCMRegisteration.checkPlayServices fails, otherwise no
                        // message is shown.
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            MainActivity.window_balance_refresh.clearAnimation();
                            buyYakCred.setClickable(false);
                            buyYakCred.setBackgroundResource(R.drawable.org_btn_disable);
                            if (!GCMRegisteration.checkPlayServices(getActivity())) {
                                new AlertDialog.Builder(getActivity()).setTitle("Update Google Play services").setMessage("You need to update your Google Play Services in order to Buy credits.")
                                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Opens the Play Store listing for Google Play
                                                // services through a market URI.
                                                startActivity(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=com.google.android.gms")));
                                            }
                                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                            }
                            // Returning here keeps the inventory query from running on a helper
                            // whose setup failed.
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (MainActivity.mHelper == null) return;

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.v(TAG, "Setup successful. Querying inventory.");
                        // Passing true asks for SKU details as well as owned purchases; the
                        // details give the prices that enable the button.
                        MainActivity.mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                        Log.v(TAG, "Setup successful.");
                    }
                });

            }
        } else {
            if (MainActivity.window_balance_refresh.getVisibility() == View.VISIBLE) {
                MainActivity.window_balance_refresh.clearAnimation();
                MainActivity.window_balance_refresh.setVisibility(View.GONE);
            }
            displayOopsPage(OopsType.EMPTY_OOPS);
        }
    }

    /**
     * Each constant pairs a title string, a description string and an image resource for the
     * overlay that replaces the purchase screen.
     */
    private enum OopsType {

        BUY_FAILED(R.string.inappPurchasePendingTitle, R.string.inappPurchasePendingDesc, R.drawable.in_app_failed),
        BUY_PENDING(R.string.inappPurchasePendingTitle, R.string.inappPurchasePendingDesc, R.drawable.in_app_pending),
        NOT_ALLOWED(R.string.inappPurchaseNotAllowedTitle, R.string.inappPurchaseNotAllowedDesc, R.drawable.in_app_failed),
        NO_INTERNET(R.string.emptyNoInternetTitle, R.string.emptyNoInternetDesc, R.drawable.no_internet_coffee_c),
        EMPTY_OOPS(R.string.emptyOopsTitle, R.string.emptyOopsDesc, R.drawable.in_app_failed),
        AUTHENTICITY_FAILED(R.string.emptyOopsTitle, R.string.inappPurchaseAuthenticityFailedDesc, R.drawable.in_app_failed),
        INVENTORY_FAILED(R.string.emptyOopsTitle, R.string.inappPurchaseInventoryFailedDesc, R.drawable.in_app_failed);

        public int msgTitle;
        public int msg;
        public int drawable;

        OopsType(int msgTitle, int msg, int drawable) {
            this.msgTitle = msgTitle;
            this.msg = msg;
            this.drawable = drawable;
        }

    }

    /**
     * Slides the overlay in only when it is not yet visible, so repeated calls just swap the
     * title, image and text without replaying the animation.
     */
    private void displayOopsPage(OopsType oopsType) {

        if (viewOverlay.getVisibility() != View.VISIBLE) {
            viewOverlay.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.makeInChildBottomAnimation(getActivity());
            animation.setDuration(400);
            viewOverlay.startAnimation(animation);
        }

        TextView txtTitle = mInAppBillingView.findViewById(R.id.txtEmptyPageTitle);
        ImageView imageView = mInAppBillingView.findViewById(R.id.imgEmptyPage);
        TextView txtDesc = mInAppBillingView.findViewById(R.id.txtEmptyPageDesc);

        txtTitle.setText(oopsType.msgTitle);
        imageView.setImageResource(oopsType.drawable);
        // Only the pending image, used by BUY_PENDING, gets the endless rotation; the other images
        // stay still.
        if (oopsType.drawable == R.drawable.in_app_pending) {
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely);
            rotation.setFillAfter(true);
            imageView.startAnimation(rotation);
        }
        txtDesc.setText(oopsType.msg);
    }

    public void onPause() {
        super.onPause();
    }

    //update UI view
    public void updateUI() {
        // Posted to MainActivity's UI thread so view changes are safe when this is called from
        // elsewhere.
        MainActivity.instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, MainActivity.prefs);
                TopupPurchase purchases = (TopupPurchase) GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs);
                // The checks go in order: no network first, then a saved purchase shows the
                // pending overlay, and only otherwise is the normal screen shown.
                if (phoneState.getNetworkState(getActivity()) == PhoneState.NetworkState.NoInternet) {
                    displayOopsPage(OopsType.NO_INTERNET);
                    Log.v("InAppPurchasingFragment", "No Internet");

                } else if (purchases != null) {

                    displayOopsPage(OopsType.BUY_PENDING);
                    Log.v(TAG, "Pending Purchase");

                } else {
                    // Slides the overlay out if an earlier call had shown it, for example after
                    // the network returns.
                    if (viewOverlay.getVisibility() == View.VISIBLE) {
                        viewOverlay.setVisibility(View.GONE);
                        Animation animation = AnimationUtils.makeOutAnimation(getActivity(), true);
                        animation.setDuration(400);
                        viewOverlay.startAnimation(animation);
                    }

                    Log.v(TAG, "Create View");
                    Type type = new TypeToken<List<BalanceTransInfo>>() {
                    }.getType();
                    final List<BalanceTransInfo> balanceTransInfos = (List<BalanceTransInfo>) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class, type, MainActivity.prefs);

                    NumberFormat currency = NumberFormat.getCurrencyInstance();

                    if (balanceTransInfos != null) {

                        // Only entries with an empty expiry date set the main balance; if several
                        // match, the last one wins.
                        for (BalanceTransInfo balancer : balanceTransInfos) {
                            if (balancer.expiryDate.isEmpty()) {
                                // Trailing zero cents are removed from the formatted amount: in a
                                // US locale, 12.0 becomes "$12.00" and then "$12", while 12.5
                                // stays "$12.50".
                                mainBalance.setText(String.valueOf(currency.format(balancer.amount).replaceAll("\\.00", "")));
                            }
                        }
                    }
                    // With no product details cached on this instance, the SKU list is requested
                    // from the web service and the spinner runs meanwhile; otherwise the cached
                    // price enables the button right away.
                    if (sProductDetails == null) {
                        if (MainActivity.window_balance_refresh.getVisibility() == View.GONE) {
                            MainActivity.window_balance_refresh.setVisibility(View.VISIBLE);
                            MainActivity.window_balance_refresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely));
                        }
                        WebService.getSKUs getSKUs = new WebService.getSKUs(InAppPurchasingFragment.this);
                        if (getSKUs.getStatus() != AsyncTask.Status.PENDING || getSKUs.getStatus() != AsyncTask.Status.RUNNING) {
                            getSKUs.execute(voipInfo.token);
                        }
                    } else {

                        // Reuses the first cached product's price, matching the label set by the
                        // inventory listener.
                        buyYakCred.setText("Purchase " + sProductDetails.get(0).getPrice() + " in Yak Credit");
                        buyYakCred.setClickable(true);
                        buyYakCred.setBackgroundResource(R.drawable.org_btn);

                    }

                }
            }
        });
    }
}
