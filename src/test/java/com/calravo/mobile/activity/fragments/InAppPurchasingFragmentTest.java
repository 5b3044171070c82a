/*
 * Robolectric tests that drive the in-app purchase page through the logged-in main activity. Each
 * buy taps the page's button and waits for the intent-sender request it fires. That request then
 * starts the stubbed store activity, whose result is passed to the shared MainActivity.mHelper the
 * way the activity's result callback would pass it. The tests cover the balance text, a cancelled
 * buy, a suspended account, a device with no network, and a paid purchase that is credited only
 * when its signature verifies. BillingServiceStub.paid and BillingServiceStub.signingKey are
 * static, so the test that sets them clears them again in finally.
 */
package com.calravo.mobile.activity.fragments;

import static com.calravo.mobile.activity.fragments.balance.BalanceTest.openPage;
import static com.calravo.mobile.activity.fragments.balance.BalanceTest.page;
import static com.calravo.mobile.activity.fragments.balance.BalanceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.android.vending.billing.IInAppBillingService;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.inappbilling.IabHelper;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.stubs.BillingServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.NumberFormat;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasingFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of the AppHost.login and AppHost.backend calls the tests
        // make.
        AppHost.install();
    }

    /** Opens the purchase page and waits until its buy button offers the first product. */
    static View purchasePage(MainActivity main) throws Exception {
        openPage(main, R.string.menuInAppPurchase);
        View view = page(main).getView();
        // The page is returned only once the button's label names the first product and its price,
        // so callers always tap a button that already offers it.
        AppHost.waitFor(() -> "Purchase $5.00 in Yak Credit".equals(text(view, R.id.btnPurYakCredBuy)));
        return view;
    }

    /** Taps Buy, runs the store's buy screen the purchase flow starts and hands its result back to the app. */
    static Activity buy(MainActivity main, View page) throws Exception {
        // The request from before the tap is kept so the wait below can tell a new request from
        // one left by an earlier buy; the paid test buys twice on the same activity.
        ShadowActivity.IntentSenderRequest earlier = shadowOf(main).getLastIntentSenderRequest();
        page.findViewById(R.id.btnPurYakCredBuy).performClick();
        AppHost.waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != earlier);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // Sending the request starts the store's buy activity, which nextStarted hands back as the
        // intent to build it from. The result code and intent are then read from the built
        // activity's shadow.
        request.send();
        Activity store = Robolectric.buildActivity(BillingServiceStub.BuyActivity.class,
                AppHost.nextStarted(BillingServiceStub.BuyActivity.class)).create().get();
        // The purchase flow must use request code 10001, and the same code is what
        // handleActivityResult receives next.
        assertEquals(10001, request.requestCode);
        // The helper must return true here, meaning it took this result as the answer to its own
        // purchase request.
        assertTrue(MainActivity.mHelper.handleActivityResult(request.requestCode, shadowOf(store).getResultCode(),
                shadowOf(store).getResultIntent()));
        return store;
    }

    @Test
    public void purchasePageOffersFirstProductAndCancelledBuyCreditsNothing() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        double before = AppHost.backend.amount(AppHost.PREPAID, 1);
        View view = purchasePage(main);
        // The balance text drops a trailing ".00": in a dollar locale, 12.00 formats as "$12.00"
        // and must show as "$12", while 12.50 stays "$12.50".
        assertEquals(NumberFormat.getCurrencyInstance().format(before).replaceAll("\\.00", ""), text(view, R.id.txtPurBalance));

        // With paid left false, the stub's store cancels. Afterwards no TopupPurchase is kept, the
        // backend balance is unchanged, the overlay is hidden and the button offers the product
        // again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy(main, view)).getResultCode());
        assertNull(GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs));
        assertEquals(before, AppHost.backend.amount(AppHost.PREPAID, 1), 0.001);
        assertEquals(View.GONE, view.findViewById(R.id.incPurOverlay).getVisibility());
        assertEquals("Purchase $5.00 in Yak Credit", text(view, R.id.btnPurYakCredBuy));
    }

    @Test
    public void suspendedAccountGetsNotAllowedPage() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        View view = purchasePage(main);
        // The account is suspended only after the page has opened, so the refusal comes at the
        // tap. The finally block lifts the suspension even if the wait fails.
        AppHost.backend.suspend(AppHost.PREPAID, true);
        try {
            view.findViewById(R.id.btnPurYakCredBuy).performClick();
            AppHost.waitFor(() -> view.findViewById(R.id.incPurOverlay).getVisibility() == View.VISIBLE);
        } finally {
            AppHost.backend.suspend(AppHost.PREPAID, false);
        }
        assertEquals(main.getString(R.string.inappPurchaseNotAllowedTitle), text(view, R.id.txtEmptyPageTitle));
        // No intent-sender request at all means the store's buy screen was never started for a
        // suspended account.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void noNetworkGetsNoInternetPage() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        // A null active network makes the device look offline before the page opens, so the page
        // shows the no-internet overlay as soon as it is opened.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openPage(main, R.string.menuInAppPurchase);
        View view = page(main).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.incPurOverlay).getVisibility());
        assertEquals(main.getString(R.string.emptyNoInternetTitle), text(view, R.id.txtEmptyPageTitle));
    }

    @Test
    public void paidPurchaseIsCreditedOnlyWhenItsSignatureVerifies() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        double before = AppHost.backend.amount(AppHost.PREPAID, 1);
        View view = purchasePage(main);
        // From here on, the stub's store returns a purchase instead of cancelling.
        BillingServiceStub.paid = true;
        try {
            // unsigned: the app's public key refuses it
            String data = shadowOf(buy(main, view)).getResultIntent().getStringExtra("INAPP_PURCHASE_DATA");
            // The refused purchase leaves the generic error page, nothing kept in prefs and no
            // credit on the backend.
            assertEquals(main.getString(R.string.emptyOopsTitle), text(view, R.id.txtEmptyPageTitle));
            assertNull(GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs));
            assertEquals(before, AppHost.backend.amount(AppHost.PREPAID, 1), 0.001);
            // The refused purchase is consumed through the service's binder, with API version 3
            // and the token from its purchase data. This lets the same product be bought again in
            // the second round.
            IInAppBillingService.Stub.asInterface(Robolectric.buildService(BillingServiceStub.class).create().get().onBind(null))
                    .consumePurchase(3, main.getPackageName(), new JSONObject(data).getString("purchaseToken"));

            // signed with the test's own key, checked by its own helper, on the page opened again
            View again = purchasePage(main);
            // A fresh 2048-bit RSA pair: the stub signs with the private half, and the new helper
            // is given the public half as base64 without line breaks.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            BillingServiceStub.signingKey = keys.getPrivate();
            IabHelper helper = new IabHelper(main, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
            // Setup finishes asynchronously, so the helper is installed as MainActivity.mHelper,
            // which buy() hands results to, only after mSetupDone is set.
            helper.startSetup(result -> { });
            AppHost.waitFor(() -> helper.mSetupDone);
            MainActivity.mHelper = helper;
            buy(main, again);
            // A credit of 5 on a balance of 12.00 must read "$17" on the reopened page.
            String credited = NumberFormat.getCurrencyInstance().format(before + 5).replaceAll("\\.00", "");
            AppHost.waitFor(() -> credited.equals(text(again, R.id.txtPurBalance)));
        } finally {
            BillingServiceStub.paid = false;
            BillingServiceStub.signingKey = null;
        }
        assertEquals(before + 5, AppHost.backend.amount(AppHost.PREPAID, 1), 0.001);
        // Once the purchase is credited, no TopupPurchase is left in prefs.
        assertNull(GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs));
    }
}
