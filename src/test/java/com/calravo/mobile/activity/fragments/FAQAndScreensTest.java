/*
 * Checks the FAQ page and shows pages that no drawer row opens. The FAQ test logs in as postpaid
 * and checks that rows carry the postpaid answers. It checks that the support row starts a mail
 * chooser, and that a recycled view of it no longer does. The other tests place fragments directly
 * with switchContent, then confirm they are resumed and visible, or that a slideshow survives
 * recreation. The row helper scrolls to a position before reading a child, and idle gives the main
 * looper 400 ms.
 */
package com.calravo.mobile.activity.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.fragments.settings.LogInfoFragment;
import com.calravo.mobile.activity.fragments.settings.VoiceSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The FAQ page, and the pages no code path opens shown in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FAQAndScreensTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    @Test
    public void faqShowsTheAnswersForTheCustomerTypeAndItsSupportLineOpensMail() throws Exception {
        MainActivity main = AppHost.login(AppHost.POSTPAID, AppHost.PASSWORD);
        AppHost.openPage(main, R.string.menuFAQ);
        assertTrue(AppHost.page(main) instanceof FAQSupportFragment);
        String[] questions = main.getResources().getStringArray(R.array.faq_list_questions);
        String[] answers = main.getResources().getStringArray(R.array.faq_list_answers_postpaid);
        // Answer 3 differs between prepaid and postpaid, so the check on row 3 can tell which set
        // was loaded.
        assertFalse(answers[3].equals(main.getResources().getStringArray(R.array.faq_list_answers_prepaid)[3]));
        ListView list = (ListView) AppHost.page(main).getView().findViewById(R.id.lstSettingView);
        assertEquals(questions.length, list.getAdapter().getCount());
        assertEquals(questions[0], text(row(list, 0), R.id.FAQque));
        assertEquals(questions[3], text(row(list, 3), R.id.FAQque));
        assertEquals(answers[3], text(row(list, 3), R.id.FAQans));

        // Row 10 is the support row. Its FAQBottom is visible, and tapping its answer starts a
        // chooser around a mail send.
        View support = row(list, 10);
        assertEquals(View.VISIBLE, support.findViewById(R.id.FAQBottom).getVisibility());
        assertEquals(answers[10], text(support, R.id.FAQans));
        support.findViewById(R.id.FAQans).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The list hands the support row's view to another row, as it does when scrolling: that answer opens nothing.
        View reused = list.getAdapter().getView(3, support, list);
        assertEquals(answers[3], text(reused, R.id.FAQans));
        reused.findViewById(R.id.FAQans).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void slideshowPageKeepsItsImageWhenTheScreenIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        // The page is built from a drawable resource, and recreation must bring it back as the
        // same fragment type.
        controller.get().switchContent(SlideshowFragment.newInstance(R.drawable.slider_1));
        idle();
        controller.recreate();
        idle();
        Fragment page = AppHost.page(controller.get());
        assertTrue(page instanceof SlideshowFragment);
        // Tapping the recreated page still starts a VIEW intent for its link.
        page.getView().performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://twitter.com/examplebrand", link.getDataString());
    }

    @Test
    public void pagesNothingOpensShowInMainActivity() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        Fragment[] pages = {new PromotionsFragment(), SlideshowFragment.newInstance(R.drawable.slider_1),
                new LogInfoFragment(), new VoiceSettingsFragment(), new VoicemailFragment()};
        for (Fragment page : pages) {
            main.switchContent(page);
            idle();
            // Each fragment must be resumed with its view shown in MainActivity, though no menu
            // row leads to it.
            assertTrue(page.isResumed());
            assertTrue(page.getView().isShown());
        }
    }

    private static View row(ListView list, int position) {
        // setSelection scrolls the position into the laid-out range. The child index is the
        // position minus the first visible position: for example, position 10 with first visible 8
        // gives child 2.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
