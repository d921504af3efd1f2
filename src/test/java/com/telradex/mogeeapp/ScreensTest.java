/*
 * Checks the shared chrome of the main, FAQ, tutorial and store screens: the share-link chooser,
 * the options and popup menus that open the tutorial, FAQ or feedback mail, and the home button.
 * Activities come from Start, and the intents they start are read back from Robolectric's queue.
 * Clicks and menu items are driven directly, without touch events.
 */
package com.telradex.mogeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.telradex.mogeeapp.start.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Runs on Robolectric, so menus and popup menus can be clicked directly through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void mainFaqTutorialAndStoreShareTheAppLinkAndOfferTheMenu() {
        long mark = Backend.eventsMark();
        MainActivity main = (MainActivity) Start.launch();
        Activity faq = Start.open(new Intent(app, FaqScreen.class));
        Activity tutorial = Start.open(new Intent(app, TutorialScreen.class));
        Activity store = Start.open(new Intent(app, MogeeStore.class));
        // Pairs each screen with its share button id; MainActivity uses copy instead of share.
        Object[][] screens = {{main, R.id.copy}, {faq, R.id.share}, {tutorial, R.id.share}, {store, R.id.share}};
        for (Object[] screen : screens) {
            Activity activity = (Activity) screen[0];
            activity.findViewById((Integer) screen[1]).performClick();
            Intent link = MainActivityTest.shared(activity);
            assertEquals("text/plain", link.getType());
            // Every share offers plain text that starts with the same prefix.
            assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).startsWith("Get Mogee Keyboard! "));
            if (activity == store) {
                continue; // the store has no options menu
            }

            // Each screen except the store opens the tutorial, FAQ and feedback mail from its
            // options menu, in that order; each start is consumed before the next click.
            shadowOf(activity).clickMenuItem(R.id.tutorial);
            assertEquals(TutorialScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            shadowOf(activity).clickMenuItem(R.id.faq);
            assertEquals(FaqScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            shadowOf(activity).clickMenuItem(R.id.feedback);
            assertFeedbackMail(activity);
        }
        // At least one share event is logged with platform "app".
        assertTrue(Backend.eventLogged(mark, "\"share\"", "\"platform\":\"app\""));

        main.findViewById(R.id.settings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The settings popup holds exactly the three entries checked below, whose listener is
        // called directly.
        assertEquals(3, menu.size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.tutorial));
        assertEquals(TutorialScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.faq));
        assertEquals(FaqScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.feedback));
        assertFeedbackMail(main);

        main.findViewById(R.id.store).performClick();
        assertEquals(MogeeStore.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeClosesFaqTutorialAndStore() {
        for (Class<?> screen : new Class<?>[] {FaqScreen.class, TutorialScreen.class, MogeeStore.class}) {
            Activity activity = Start.open(new Intent(app, screen));
            activity.findViewById(R.id.home).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void tutorialKeyboardButtonOpensThePickerNotTheShare() {
        Activity tutorial = Start.open(new Intent(app, TutorialScreen.class));
        // performClick returns true only if a click listener ran; that listener must not start an
        // activity such as a share chooser.
        assertTrue(tutorial.findViewById(R.id.keyboardtut).performClick());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    /**
     * The feedback mail must be a chooser-wrapped rfc822 intent with this subject and exactly one
     * recipient.
     */
    private static void assertFeedbackMail(Activity activity) {
        Intent mail = MainActivityTest.shared(activity);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Mogee Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }
}
