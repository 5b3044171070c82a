/*
 * Robolectric tests for the balance list and balance detail pages, plus the static helpers
 * openPage, page, row and text, which the purchase tests import. The balances the app fetches are
 * kept in prefs through GsonWrapper under the BalanceTransInfo class name. The tests edit that
 * stored copy to stand for an earlier session, then check that the page shows it until a refresh
 * replaces it. The cases covered are main balance first, refresh by button and by swipe, a
 * recycled row view, transactions grouped by month with a "more" row, back, activity recreation,
 * and a postpaid account with no balance pages.
 */
package com.calravo.mobile.activity.fragments.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.BalanceTransInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    /** Taps the drawer row with this label, as a user does, and waits out the drawer's close. */
    public static void openPage(MainActivity main, int label) {
        ListView drawer = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Each drawer item is matched by its label string. getChildAt indexes visible children, so
        // the match is clicked as the row on screen at that index.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getString(label).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        // Waits out the drawer's close so the new page's fragment is in place when the caller
        // looks it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    public static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /** The view the list shows at this position. */
    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so rows that are off screen or not
        // yet laid out can be read.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static List<BalanceTransInfo> stored() {
        // The TypeToken gives Gson the list's element type; the cast to List<BalanceTransInfo> is
        // unchecked.
        return (List<BalanceTransInfo>) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class,
                new TypeToken<List<BalanceTransInfo>>() {}.getType(), MainActivity.prefs);
    }

    @Test
    public void balanceListShowsServerBalancesMainFirstAndRefreshes() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        String amount = NumberFormat.getCurrencyInstance().format(AppHost.backend.amount(AppHost.PREPAID, 1));
        ListView drawer = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Drawer child 5 shows the main balance once it is fetched; the wait ends when it reads
        // the backend's amount.
        AppHost.waitFor(() -> amount.equals(text(drawer.getChildAt(5), R.id.txtItemDesc)));

        // the list stored by an earlier session, before the bonus minutes were granted; the server lists them first
        List<BalanceTransInfo> stored = stored();
        // Only balances with an empty expiry date are kept, so the page opens with one row, and
        // the refresh must add the bonus balance as a second row.
        stored.removeIf(balance -> !balance.expiryDate.isEmpty());
        GsonWrapper.saveArrayObjectToPrefs(BalanceTransInfo.class, stored, MainActivity.prefs);
        openPage(main, R.string.menuBalance);
        BalanceSectionFragment page = (BalanceSectionFragment) page(main);
        ListView list = page.getListView();
        assertEquals(1, list.getCount());

        MainActivity.window_balance_refresh.performClick();
        AppHost.waitFor(() -> list.getCount() == 2);
        // Runs the pending layout so getChildAt returns the refreshed rows.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Main balance", text(first, R.id.txtLHBalDesc));
        assertEquals(amount, text(first, R.id.txtLHBalAmount));
        assertEquals("Bonus minutes", text(second, R.id.txtLHBalDesc));
        assertEquals("89min 45s", text(second, R.id.txtLHBalAmount));
        assertEquals("Expiry on: Dec 31, 2030", text(second, R.id.txtLHBalDetails));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh_layout);
        // The drag runs down from y 10 to 600 in 60 px steps, each at t + y ms, and lifts at t +
        // 700. This pull must set the layout refreshing.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        page.onRefresh(); // as the spinner's animation end does (Robolectric's view animations don't report it)
        AppHost.waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    @Config(qualifiers = "h110dp")
    public void balanceRowScrolledIntoARecycledViewShowsAndOpensItsOwnBalance() throws Exception {
        MainActivity main = AppHost.login("bundles@example.com", AppHost.PASSWORD);
        AppHost.waitFor(() -> MainActivity.prefs.contains(BalanceTransInfo.class.getName()));
        openPage(main, R.string.menuBalance);
        ListView list = ((BalanceSectionFragment) page(main)).getListView();
        // the page shows one row at a time: scrolled down as a finger does, the third row takes the main balance's view
        View mainRow = list.getChildAt(0);
        for (int step = 0; step < 4; step++) {
            // Four scrolls of 30 px move the list 120 px, far enough on this 110dp screen for the
            // third row to take a recycled view.
            list.scrollListBy(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View weekend = list.getChildAt(list.getChildCount() - 1);
        // The same view object must now show the weekend balance's text and details, and opening
        // it must open that balance.
        assertTrue(weekend == mainRow);
        assertEquals("Weekend minutes", text(weekend, R.id.txtLHBalDesc));
        assertEquals(View.VISIBLE, weekend.findViewById(R.id.txtLHBalDetails).getVisibility());
        assertEquals("Expiry on: Jun 30, 2031", text(weekend, R.id.txtLHBalDetails));
        weekend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weekend minutes", text(page(main).getView(), R.id.txtBalSubBalName));
    }

    @Test
    public void balanceDetailShowsTransactionsByMonthMoreRefreshAndBack() throws Exception {
        // A controller is needed so the activity can be recreated at the end.
        ActivityController<MainActivity> activity = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        MainActivity main = activity.get();
        ListView drawer = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // The wait ends once drawer row 5 no longer reads "Fetching", so the balances have been
        // stored before the page opens.
        AppHost.waitFor(() -> !"Fetching".equals(text(drawer.getChildAt(5), R.id.txtItemDesc)));
        openPage(main, R.string.menuBalance);
        ((BalanceSectionFragment) page(main)).getListView().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BalanceSubviewFragment detail = (BalanceSubviewFragment) page(main);
        View header = detail.getView();
        assertEquals("Bonus minutes", text(header, R.id.txtBalSubBalName));
        assertEquals("89min 45s", text(header, R.id.txtBalSubBalAmount));
        // The header's date has no space after the comma, unlike the list row's "Dec 31, 2030".
        assertEquals("Expiry on: Dec 31,2030", text(header, R.id.txtBalSubBalDetails));

        // 22 transactions, newest first: 20 rows and the "more" button
        ListView list = detail.getListView();
        AppHost.waitFor(() -> list.getCount() == 21);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first row of each month shows the separator: rows 0 to 4 fall in December, with
        // row 4 hidden, and row 5 starts November.
        assertEquals("Dec 2026", text(row(list, 0), R.id.txtLIBalSeparator));
        assertEquals("Call to 4185550140", text(row(list, 0), R.id.txtLIBalDesc));
        assertEquals("1min 30s", text(row(list, 2), R.id.txtLIBalAmount));
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.txtLIBalSeparator).getVisibility());
        assertEquals("Nov 2026", text(row(list, 5), R.id.txtLIBalSeparator));
        assertEquals("Monthly bonus", text(row(list, 4), R.id.txtLIBalDesc));
        View more = list.getAdapter().getView(20, null, list);
        assertEquals(main.getString(R.string.balanceSubViewMore), ((TextView) more).getText().toString());
        more.performClick();
        // 22 transactions plus the "more" row make 23. The button is hidden after the tap but
        // stays in the adapter's count.
        assertEquals(23, list.getCount());
        assertEquals(View.GONE, more.getVisibility());

        // the transactions kept from this visit go stale: the page shows them again until a refresh
        List<BalanceTransInfo> stored = stored();
        for (BalanceTransInfo balance : stored) {
            if (balance.transactions != null) {
                // Each balance with transactions keeps only its first three, and the middle one
                // gets a date written in another form.
                balance.transactions = Arrays.copyOf(balance.transactions, 3);
                balance.transactions[1].transactionDate = "2026/12/09 17:00";
            }
        }
        GsonWrapper.saveArrayObjectToPrefs(BalanceTransInfo.class, stored, MainActivity.prefs);

        // Going back and opening the bonus balance again shows the three stored transactions
        // without fetching.
        header.findViewById(R.id.imbBalSubBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BalanceSectionFragment) page(main)).getListView().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = ((BalanceSubviewFragment) page(main)).getListView();
        assertEquals(3, again.getCount());
        // a date in another form shows as it came, and the row after it is still in its month
        assertEquals("2026/12/09 17:00", text(row(again, 1), R.id.txtLIBalDate));
        assertEquals(View.GONE, row(again, 2).findViewById(R.id.txtLIBalSeparator).getVisibility());
        // The refresh replaces the stored three with the server's 22, which show as 20 rows plus
        // "more".
        MainActivity.window_balance_refresh.performClick();
        AppHost.waitFor(() -> again.getCount() == 21);

        // the system makes the activity again, as turning the phone does: the page comes back with its balance
        activity.recreate();
        BalanceSubviewFragment turned = (BalanceSubviewFragment) page(activity.get());
        assertEquals("Bonus minutes", text(turned.getView(), R.id.txtBalSubBalName));
        // The recreated page keeps the 21 rows as well as its balance.
        assertEquals(21, turned.getListView().getCount());
    }

    @Test
    public void postpaidHasNoBalancePagesAndFetchesNoBalance() throws Exception {
        MainActivity main = AppHost.login(AppHost.POSTPAID, AppHost.PASSWORD);
        ListView drawer = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // A postpaid drawer has 9 rows, and none of them is the balance or purchase page.
        assertEquals(9, drawer.getCount());
        for (int i = 0; i < drawer.getCount(); i++) {
            assertNotEquals(main.getString(R.string.menuBalance), drawer.getItemAtPosition(i));
            assertNotEquals(main.getString(R.string.menuInAppPurchase), drawer.getItemAtPosition(i));
        }
        // the app's web tasks run one after another: once this one is done, any balance fetch would be too
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        AppHost.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        // Nothing was ever stored under the BalanceTransInfo key, so no balance was fetched.
        assertFalse(MainActivity.prefs.contains(BalanceTransInfo.class.getName()));
    }
}
