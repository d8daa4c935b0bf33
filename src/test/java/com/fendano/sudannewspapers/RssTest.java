/*
 * Checks the feed list in its two hosts through one shared assertion: ActivityRss, built from an
 * intent carrying link, name and id, and FragmentRss, added to a bare AppCompatActivity. The last
 * test routes the app's calls to HeldCalls so it can fail them, check the pause before the retry,
 * then answer after the fragment is removed and require that no thread crashed.
 */
package com.fendano.sudannewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendano.sudannewspapers.classes.Website;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 13: ActivityRss and FragmentRss list one row per feed item; a tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * The NAME extra becomes the activity's title, and LINK names the feed to load.
     */
    private static Intent feed() {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityRss.class)
                .putExtra("LINK", "http://alsudani.example").putExtra("NAME", "السوداني").putExtra("ID", 1);
    }

    private static void assertOneRowPerItemOpeningItsLink(ListView list, AppCompatActivity activity, Runnable refresh)
            throws InterruptedException {
        // Refresh runs on a list that has already loaded, so the count of 3 shows that a second
        // load does not add items twice.
        refresh.run();
        View wait = activity.findViewById(R.id.waitLayout);
        // The wait layout turning GONE marks the end of loading.
        assertTrue(Host.idleUntil(() -> wait.getVisibility() == View.GONE));
        assertEquals("loaded again, each item once", 3, list.getCount());
        assertEquals("أخبار السودان اليوم", ((Website) list.getItemAtPosition(0)).getNewspaperName());
        assertEquals("الرياضة", ((Website) list.getItemAtPosition(2)).getNewspaperName());
        // Row 1 opens ActivityOpenWebsite with that item's name and link.
        Host.click(list, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOpenWebsite.class.getName(), open.getComponent().getClassName());
        assertEquals("الاقتصاد والأسواق", open.getStringExtra("NAME"));
        assertEquals("http://news.example/articles/2", open.getStringExtra("LINK"));
    }

    @Test
    public void activityListsTheFeedOfItsLink() throws Exception {
        ActivityRss activity = Robolectric.buildActivity(ActivityRss.class, feed()).setup().get();
        assertEquals("السوداني", activity.getTitle().toString());
        assertOneRowPerItemOpeningItsLink(Host.loadedList(activity.getWindow().getDecorView()), activity, activity::refresh);
    }

    @Test
    public void fragmentListsItsFeed() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentRss fragment = new FragmentRss();
        // commitNow creates the fragment's view before getView is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertOneRowPerItemOpeningItsLink(Host.loadedList(fragment.getView()), activity, fragment::refresh);
    }

    @Test
    public void failedFeedsRetryAfterAPauseAndARemovedFragmentLetsItsAnswerGo() throws Exception {
        try (Host.HeldCalls held = new Host.HeldCalls()) {
            Robolectric.buildActivity(ActivityRss.class, feed()).setup();
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            FragmentRss fragment = new FragmentRss();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // The activity and the fragment each make one call, so 2 calls are expected.
            held.assertFailedCallsRetriedOnlyAfterAPause(2);

            // The fragment is removed while its retried call is still held.
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            // An empty body answers both held calls.
            held.answer("");
            // Gives any late crash up to 2 s to appear; comparing with an empty list then names
            // each recorded exception in the failure.
            Host.idleUntil(() -> !held.crashes.isEmpty(), 2000);
            assertEquals(List.of(), held.crashes);
        }
    }
}
