/*
 * Each test starts the host and builds the main activity through setup, idling the main looper so
 * that posted work has run. It then checks one behaviour: the tab titles and a flat action bar,
 * the intents started by menu items, the three buttons of the exit dialog, or when the rating
 * prompt appears given the stored rate time. Dialogs are matched by their message text, and press
 * clicks a button and idles so its handler has finished before the test asserts.
 */
package com.fendano.sudannewspapers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 10, 11 and 12: the tabs, the menu, the exit dialog and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The message of the rating prompt; shown compares it to the dialog's text exactly.
     */
    private static final String RATE = "ادعمنا بتقييم التطبيق";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Idles after setup so that dialogs and work posted during creation exist before the caller
     * looks for them.
     */
    private ActivityMainTabs start() {
        ActivityMainTabs activity = Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The dialog shown last, if its message is the given one. */
    private static AlertDialog shown(String message) {
        // The latest dialog may come from an activity built earlier in the same test, since start
        // builds a new one each time; hence the isShowing and message checks.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView text = dialog.findViewById(android.R.id.message);
        // Gives null instead of failing on a mismatch, so assertNull(shown(...)) reads as "not
        // shown", while press(null, ...) fails with a NullPointerException.
        return message.equals(text.getText().toString()) ? dialog : null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fourTabsInOrderWithoutShadow() {
        ActivityMainTabs activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = {"الصحف", "الراديو", "راديو عالمي", "العاب"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
        // The test name requires a zero action bar elevation, meaning no shadow under the tabs.
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0f);
        // No rate time has been stored yet on this first start.
        assertNull("no rating prompt on the first start", shown(RATE));
    }

    @Test
    public void menuItemsStartTheirScreensAndLinks() {
        ActivityMainTabs activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // The links are stored before any click: the fourth argument is what "more" opens, and the
        // third is what "rate" opens and what share ends with.
        MyHelper.saveSharedInfo(activity, "", "", "http://apps.example/app", "http://apps.example/dev");

        shadow.clickMenuItem(R.id.favorites_newspapers);
        // Each getNextStartedActivity call consumes one start, so the next assertion sees the
        // start made by the next click.
        assertEquals(ActivityFavoritesNewspapers.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.favorites_radios);
        assertEquals(ActivityFavoritesRadios.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.more);
        assertEquals("http://apps.example/dev", shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.rate);
        assertEquals("http://apps.example/app", shadow.getNextStartedActivity().getDataString());

        shadow.clickMenuItem(R.id.share);
        Intent chooser = shadow.getNextStartedActivity();
        // Share goes through a chooser, and the real send intent is carried in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://apps.example/app"));

        shadow.clickMenuItem(R.id.suggest);
        // Suggest also goes through a chooser, and inside it is a SENDTO intent with a mailto URI.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void exitDialogClosesMinimisesOrStays() {
        // The exit dialog's message, as matched by shown.
        String exit = "هل تريد إغلاق التطبيق ؟";
        ActivityMainTabs activity = start();

        // Negative closes the dialog and leaves the activity running with nothing started.
        activity.onBackPressed();
        press(shown(exit), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shown(exit));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        // Neutral sends a home intent and keeps the activity alive.
        press(shown(exit), DialogInterface.BUTTON_NEUTRAL);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Positive is tried last because it stops PlayerService and finishes the activity.
        press(shown(exit), DialogInterface.BUTTON_POSITIVE);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PlayerService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptAfterTwoDaysUntilOk() {
        // Whole seconds since the epoch, in the same unit as the rate time the test stores and
        // reads back.
        long now = System.currentTimeMillis() / 1000;
        MyHelper.getUserId(RuntimeEnvironment.getApplication());

        // 60 seconds short of 172800 seconds (two days), so no prompt appears.
        MyHelper.updateRateTime(RuntimeEnvironment.getApplication(), now - 172800 + 60);
        start();
        assertNull("not before two days", shown(RATE));

        // Exactly 172800 seconds ago, so the prompt appears on this start.
        MyHelper.updateRateTime(RuntimeEnvironment.getApplication(), now - 172800);
        start();
        // The negative button stores a new rate time of at least now, which restarts the two-day
        // wait.
        press(shown(RATE), DialogInterface.BUTTON_NEGATIVE);
        long later = MyHelper.getRateTime(RuntimeEnvironment.getApplication());
        assertTrue("later restarts the wait", later >= now);
        start();
        assertNull(shown(RATE));

        // Moves that new time back two days so the prompt appears again.
        MyHelper.updateRateTime(RuntimeEnvironment.getApplication(), later - 172800);
        ActivityMainTabs activity = start();
        // The app link is stored before the press, so the positive button opens it.
        MyHelper.saveSharedInfo(activity, "", "", "http://apps.example/app", "");
        press(shown(RATE), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://apps.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
        // After OK the stored rate time is 1, and the next start shows no prompt.
        assertEquals(1, MyHelper.getRateTime(activity));
        start();
        assertNull("never after OK", shown(RATE));
    }
}
