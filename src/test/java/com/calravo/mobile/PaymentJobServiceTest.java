/*
 * Robolectric tests for crediting a top-up purchase that was saved to prefs as a TopupPurchase and
 * not yet sent to the server. A valid SKU must raise the backend amount by 5, update the balance
 * list and the drawer, and remove the stored purchase. An unknown SKU must also be removed, with
 * the unsuccessful-transaction dialog and no credit. Both tests log in a prepaid account first and
 * run the payment job through runPaymentJob.
 */
package com.calravo.mobile;

import static com.calravo.mobile.activity.fragments.balance.BalanceTest.openPage;
import static com.calravo.mobile.activity.fragments.balance.BalanceTest.page;
import static com.calravo.mobile.activity.fragments.balance.BalanceTest.row;
import static com.calravo.mobile.activity.fragments.balance.BalanceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.util.GsonWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobServiceTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    /** Stores a purchase as the purchase flow leaves it, pending until the server has it. */
    static void storePurchase(MainActivity main, String sku) {
        // A random UUID is the token and, prefixed with GPA., the order id, so every stored
        // purchase differs.
        String token = UUID.randomUUID().toString();
        // GsonWrapper keys the entry by the TopupPurchase class name, so a second call replaces
        // the first stored purchase.
        GsonWrapper.saveObjectToPrefs(new TopupPurchase("5.00", MainActivity.prefs.getString("registration_id", ""),
                "GPA." + token, main.getPackageName(), sku, String.valueOf(System.currentTimeMillis()), token), MainActivity.prefs);
    }

    /** MainActivity's start asks for PaymentJobService a second later; the OS then runs it. */
    static void runPaymentJob() throws Exception {
        // One second of main-looper time lets the delayed request go out; the started services
        // then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AppHost.runStartedServices();
    }

    @Test
    public void pendingTopupIsCreditedAndBalancesFetchedAgain() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        // The amount at the backend's balance index 1 before the top-up, compared after the job.
        double before = AppHost.backend.amount(AppHost.PREPAID, 1);
        ListView drawer = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // the balances fetched at login have arrived (the drawer's row shows an amount)
        AppHost.waitFor(() -> !"Fetching".equals(text(drawer.getChildAt(5), R.id.txtItemDesc)));
        storePurchase(main, "credit_5");
        openPage(main, R.string.menuBalance);
        ListView list = ((android.support.v4.app.ListFragment) page(main)).getListView();
        // Two rows show once the pending purchase is listed; row 0 carries the pending text.
        AppHost.waitFor(() -> list.getCount() == 2);
        assertEquals("Pending Purchase...", text(row(list, 0), R.id.txtLHBalDetails));

        runPaymentJob();
        // Expected text: the default locale's currency format of the old amount plus 5, matching
        // the "5.00" stored.
        String credited = NumberFormat.getCurrencyInstance().format(before + 5);
        AppHost.waitFor(() -> credited.equals(text(row(list, 0), R.id.txtLHBalAmount)));
        assertEquals(before + 5, AppHost.backend.amount(AppHost.PREPAID, 1), 0.001);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.txtLHBalDetails).getVisibility());
        // Crediting deletes the stored purchase, so the lookup gives null.
        assertNull(GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs));
        // Drawer row 5 is built afresh from its adapter, so the check sees the refreshed amount
        // and not a row drawn earlier.
        assertEquals(credited, text(drawer.getAdapter().getView(5, null, drawer), R.id.txtItemDesc));
    }

    @Test
    public void invalidReceiptIsDroppedWithUnsuccessfulTransactionDialog() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        double before = AppHost.backend.amount(AppHost.PREPAID, 1);
        storePurchase(main, "credit_unknown");
        runPaymentJob();
        // Waits until the job deletes the stored purchase; the latest dialog must then carry the
        // unsuccessful-transaction title, and the amount must not change.
        AppHost.waitFor(() -> GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs) == null);
        assertEquals(main.getString(R.string.unsuccesfull_transaction),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(before, AppHost.backend.amount(AppHost.PREPAID, 1), 0.001);
    }
}
