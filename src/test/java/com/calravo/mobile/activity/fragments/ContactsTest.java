/*
 * Exercises the Contacts and Favourites pages against contacts seeded into a stub provider. setUp
 * adds three contacts: Bob, unstarred, with three numbers, two of them the same digits in
 * different formats. Ann is starred with one number, and "No Phone" is starred with none. The
 * services are then run so calls can be placed. The counts the tests wait for show that the
 * contact with no number appears in neither list. open clicks a drawer row by position and waits
 * for the list to fill. lastCalled and endCall check and finish each call placed from a row.
 */
package com.calravo.mobile.activity.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.stubs.ContactsStubProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Contacts (list, search, picker, star) and Favourites (starred contacts, call, unstar). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        ContactsStubProvider.addContact(main.getContentResolver(), "Bob Stone", false, "6135550123", "613-555-0999", "(613) 555-0123");
        ContactsStubProvider.addContact(main.getContentResolver(), "Ann Green", true, "4185550140");
        ContactsStubProvider.addContact(main.getContentResolver(), "No Phone", true);
        AppHost.runStartedServices();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /**
     * Row 2 is Contacts and row 3 is Favourites. The wait needs both the adapter count and the
     * laid-out child count to match, so getChildAt is valid for every index below count.
     */
    private ListView open(int row, final int count) throws Exception {
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getCount() == count && list.getChildCount() == count);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Idles first, so the tap's posted call has reached the in-call page before the called SIP URI
     * is read.
     */
    private String lastCalled() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof InCallDialerFragment);
        return ((SipManager) main.getApplication()).getPortSIPSDK().getLastCalledUri();
    }

    /**
     * Lets 2.1 seconds of main-looper time pass after ending the call, before the next page is
     * opened.
     */
    private void endCall() {
        main.findViewById(R.id.btnInEndCall).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /**
     * Reads only the first contact with this display name. A name with no contact would leave the
     * cursor empty and fail on getInt.
     */
    private boolean starred(String name) {
        Cursor c = main.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts.STARRED},
                Contacts.DISPLAY_NAME + " = ?", new String[] {name}, null);
        c.moveToFirst();
        boolean starred = c.getInt(0) == 1;
        c.close();
        return starred;
    }

    @Test
    public void contactsListSearchPickANumberAndStar() throws Exception {
        ContactsStubProvider.addContact(main.getContentResolver(), "Brad Hill", false, "6135550177");
        // Four contacts exist, but only three have numbers: Ann, Bob and Brad. Brad follows Bob
        // under "B", so his separator is hidden.
        final ListView list = open(2, 3);
        assertEquals("Ann Green", text(list.getChildAt(0), R.id.txtCLContactName));
        assertEquals("A", text(list.getChildAt(0), R.id.txtCLContactSeparator));
        assertEquals("Bob Stone", text(list.getChildAt(1), R.id.txtCLContactName));
        assertEquals("B", text(list.getChildAt(1), R.id.txtCLContactSeparator));
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.txtCLContactSeparator).getVisibility());

        ((EditText) main.findViewById(R.id.edtCSearch)).setText("b");
        AppHost.waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Brad Hill", text(list.getChildAt(1), R.id.txtCLContactName));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.txtCLContactSeparator).getVisibility());
        ((EditText) main.findViewById(R.id.edtCSearch)).setText("bo");
        AppHost.waitFor(() -> list.getCount() == 1);
        // The clear button shows while the search has text. Clicking it empties the search and
        // brings back all three contacts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnCSearchRmv).getVisibility());
        main.findViewById(R.id.btnCSearchRmv).performClick();
        AppHost.waitFor(() -> list.getCount() == 3 && list.getChildCount() == 3);
        // Each new list gets its own separators: Bob, second in the filtered list, is first with "B" here.
        assertEquals("Bob Stone", text(list.getChildAt(1), R.id.txtCLContactName));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.txtCLContactSeparator).getVisibility());
        ((EditText) main.findViewById(R.id.edtCSearch)).setText("Bob");
        AppHost.waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);

        View bob = list.getChildAt(0);
        // Starring writes STARRED to the provider immediately, which starred confirms.
        bob.findViewById(R.id.imbCLContactFav).performClick();
        assertTrue(starred("Bob Stone"));
        list.performItemClick(bob, 0, 0);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = picker.getListView();
        // Bob's numbers 6135550123 and (613) 555-0123 have the same digits, so three stored
        // numbers give two choices.
        assertEquals("a number stored twice is offered once", 2, numbers.getCount());
        assertEquals(main.getString(R.string.phoneTypeMobile) + ": (613) 555-0999", numbers.getAdapter().getItem(1));
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        // The dialled URI carries only the digits of the chosen number, without its formatting.
        assertEquals("sip:6135550999@sip.voip-provider.example", lastCalled());
        endCall();

        // Favourites now holds Ann and the newly starred Bob. No Phone is starred but is left out,
        // as it has no number.
        ListView favourites = open(3, 2);
        assertEquals("Bob Stone", text(favourites.getChildAt(1), R.id.txtFavouriteName));
    }

    @Test
    public void favouritesListStarredTapCallsAndStarRemoves() throws Exception {
        ListView list = open(3, 1);
        View ann = list.getChildAt(0);
        assertEquals("Ann Green", text(ann, R.id.txtFavouriteName));
        // The favourite's number is shown formatted, with its type prefix and a trailing newline.
        assertEquals(main.getString(R.string.phoneTypeMobile) + ": (418) 555-0140\n", text(ann, R.id.txtFavouriteNum));
        list.performItemClick(ann, 0, 0);
        assertEquals("sip:4185550140@sip.voip-provider.example", lastCalled());
        endCall();

        final ListView again = open(3, 1);
        // Tapping the star unstars Ann, and the list empties to zero rows.
        again.getChildAt(0).findViewById(R.id.txtFavouriteFav).performClick();
        AppHost.waitFor(() -> again.getCount() == 0);
        assertTrue(!starred("Ann Green"));

        // Unstarring one of two starred namesakes leaves the other starred.
        ContactsStubProvider.addContact(main.getContentResolver(), "Ann Green", true, "4185550141");
        ContactsStubProvider.addContact(main.getContentResolver(), "Ann Green", true, "4185550142");
        final ListView namesakes = open(3, 2);
        String tapped = text(namesakes.getChildAt(0), R.id.txtFavouriteNum);
        namesakes.getChildAt(0).findViewById(R.id.txtFavouriteFav).performClick();
        AppHost.waitFor(() -> namesakes.getCount() == 1 && namesakes.getChildCount() == 1);
        assertFalse(tapped.equals(text(namesakes.getChildAt(0), R.id.txtFavouriteNum)));
    }
}
