package com.fendano.sudannewspapers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendano.sudannewspapers.classes.Website;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: ActivityRss and FragmentRss list one row per feed item; a tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private static void assertOneRowPerItemOpeningItsLink(ListView list, AppCompatActivity activity) {
        assertEquals(3, list.getCount());
        assertEquals("أخبار السودان اليوم", ((Website) list.getItemAtPosition(0)).getNewspaperName());
        assertEquals("الرياضة", ((Website) list.getItemAtPosition(2)).getNewspaperName());
        Host.click(list, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOpenWebsite.class.getName(), open.getComponent().getClassName());
        assertEquals("الاقتصاد والأسواق", open.getStringExtra("NAME"));
        assertEquals("http://news.example/articles/2", open.getStringExtra("LINK"));
    }

    @Test
    public void activityListsTheFeedOfItsLink() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRss.class)
                .putExtra("LINK", "http://alsudani.example").putExtra("NAME", "السوداني").putExtra("ID", 1);
        ActivityRss activity = Robolectric.buildActivity(ActivityRss.class, intent).setup().get();
        assertEquals("السوداني", activity.getTitle().toString());
        assertOneRowPerItemOpeningItsLink(Host.loadedList(activity.getWindow().getDecorView()), activity);
    }

    @Test
    public void fragmentListsItsFeed() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentRss fragment = new FragmentRss();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertOneRowPerItemOpeningItsLink(Host.loadedList(fragment.getView()), activity);
    }
}
