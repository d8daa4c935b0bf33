package com.fendano.sudannewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendano.sudannewspapers.classes.Channel;
import com.fendano.sudannewspapers.classes.Game;
import com.fendano.sudannewspapers.classes.Website;
import com.fendano.sudannewspapers.ui.SectionsPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.List;

/** Jobs 2 to 5: each tab lists what the content stand-in serves, and a tap starts what it should. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static ActivityMainTabs start() {
        return Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
    }

    @Test
    public void newspapersTabListsStoresAndSavesSettings() throws Exception {
        ActivityMainTabs activity = start();
        ListView list = Host.loadedList(Host.page(activity, 0));
        assertEquals(4, list.getCount());
        Website first = (Website) list.getItemAtPosition(0);
        assertEquals("السوداني", first.getNewspaperName());
        assertEquals(4, Host.count("SELECT count(*) FROM websites"));
        assertEquals("http://newsapps.example/app", MyHelper.getAppLink(context));
        assertEquals("http://newsapps.example/developer", MyHelper.getDeveloperLink(context));
        assertTrue(MyHelper.getLastTime(context) > 0);

        Host.click(list, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOpenWebsite.class.getName(), open.getComponent().getClassName());
        assertEquals("الانتباهة", open.getStringExtra("NAME"));
        assertEquals("http://alintibaha.example", open.getStringExtra("LINK"));
        assertEquals(2, open.getIntExtra("ID", 0));
    }

    @Test
    public void newspapersTabListsTheDatabaseWithinFiveMinutes() throws Exception {
        SQLiteDatabase db = new AssetsDBHelper(context).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("id", 9);
        row.put("name", "stored");
        row.put("link", "http://stored.example");
        db.insert("websites", null, row);
        db.close();
        MyHelper.saveSharedInfo(context, "banner-id", "", "", "");
        MyHelper.saveLastTime(context, System.currentTimeMillis() / 1000 - 200);

        ListView list = Host.loadedList(Host.page(start(), 0));
        assertEquals(1, list.getCount());
        assertTrue("rows above the banner", Host.idleUntil(() -> list.getHeight() > 0 && list.getChildCount() == 1));
        assertEquals("stored", ((Website) list.getItemAtPosition(0)).getNewspaperName());

        MyHelper.saveLastTime(context, System.currentTimeMillis() / 1000 - 301);
        ListView fresh = Host.page(start(), 0).findViewById(R.id.list);
        assertTrue("after five minutes the server's rows", Host.idleUntil(() -> fresh.getCount() == 4));
    }

    @Test
    public void sudanRadiosTabListsAndOpensThePlayer() throws Exception {
        ActivityMainTabs activity = start();
        ListView list = Host.loadedList(Host.page(activity, 1));
        assertEquals(3, list.getCount());
        assertEquals(3, Host.count("SELECT count(*) FROM channels"));
        ImageView image = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView);
        assertTrue("the stand-in's 48 px image, through Picasso", Host.idleUntil(() ->
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48));

        Host.click(list, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOpenChannel.class.getName(), open.getComponent().getClassName());
        assertEquals("main", open.getStringExtra("FROM"));
        assertEquals("channel", open.getStringExtra("RADIO"));
        assertEquals("إذاعة أم درمان", open.getStringExtra("NAME"));
        assertEquals("http://newsapps.example/streams/omdurman", open.getStringExtra("URL"));
        assertEquals("http://newsapps.example/images/sudan.png", open.getStringExtra("IMAGE"));
    }

    @Test
    public void worldRadiosTabListsAndOpensThePlayer() throws Exception {
        ActivityMainTabs activity = start();
        ListView list = Host.loadedList(Host.page(activity, 2));
        assertEquals("بي بي سي عربي", ((Channel) list.getItemAtPosition(0)).getName());
        assertEquals(3, Host.count("SELECT count(*) FROM trending"));

        Host.click(list, 2);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("trending", open.getStringExtra("RADIO"));
        assertEquals(3, open.getIntExtra("ID", 0));
    }

    @Test
    public void gamesTabListsAndOpensTheGame() throws Exception {
        ActivityMainTabs activity = start();
        ListView list = Host.loadedList(Host.page(activity, 3));
        Game game = (Game) list.getItemAtPosition(1);
        assertEquals("Sudoku", game.getName());
        assertEquals("Number puzzles for every day", game.getDescription());

        Host.click(list, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://api.example/games/sudoku", open.getDataString());
    }

    @Test
    public void gamesTabOfflineAndOnFailureOffersRetry() throws Exception {
        ActivityMainTabs activity = start();
        Host.loadedList(Host.page(activity, 1));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View page = Host.page(activity, 3);
        TextView message = page.findViewById(R.id.message);
        View retry = page.findViewById(R.id.reTryBtn);
        ListView list = page.findViewById(R.id.list);
        Host.idleUntil(() -> list.getCount() > 0, 2000);
        assertEquals("No internet connection", message.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(0, list.getCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            retry.performClick();
            assertTrue(Host.idleUntil(() -> "Something went wrong!".equals(message.getText().toString())));
            assertEquals(View.VISIBLE, retry.getVisibility());
        } finally {
            System.setProperty("http.proxyPort", port);
        }

        retry.performClick();
        assertTrue("retry loads again", Host.idleUntil(() -> list.getCount() == 2));
        assertEquals(View.GONE, page.findViewById(R.id.waitLayout).getVisibility());
    }

    @Test
    public void radioAndNewspaperTabsKeepOneBannerOnceAnswered() throws Exception {
        MyHelper.saveSharedInfo(context, "banner-id", "", "", "");
        try (Host.HeldCalls held = new Host.HeldCalls()) {
            ActivityMainTabs activity = start();
            Host.page(activity, 1);
            assertTrue(Host.idleUntil(() -> held.calls.size() == 4));
            held.answer("{\"websites\":[],\"channels\":[],\"banner\":\"banner-id\",\"interstitial\":\"\",\"app_link\":\"\",\"dev_link\":\"\"}");
            SectionsPagerAdapter pages = (SectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
            List<View> tabs = List.of(pages.getItem(0).getView(), pages.getItem(1).getView(), pages.getItem(2).getView());
            assertTrue(Host.idleUntil(() -> tabs.stream().allMatch(tab -> tab.findViewById(R.id.waitLayout).getVisibility() == View.GONE)));
            for (View tab : tabs) assertEquals(1, ((FrameLayout) tab.findViewById(R.id.mainBannerFrame)).getChildCount());
        }
    }

    @Test
    public void tabsRetryAFailedLoadOnlyAfterAPause() throws Exception {
        try (Host.HeldCalls held = new Host.HeldCalls()) {
            start();
            held.assertFailedCallsRetriedOnlyAfterAPause(2);
        }
    }

    @Test
    public void tabsLeftBeforeTheirAnswerLetItGo() throws Exception {
        try (Host.HeldCalls held = new Host.HeldCalls()) {
            ActivityController<ActivityMainTabs> main = Robolectric.buildActivity(ActivityMainTabs.class).setup();
            Host.page(main.get(), 3);
            assertTrue(Host.idleUntil(() -> held.calls.size() == 6));
            main.pause().stop().destroy();
            held.answer("{}");
            Host.idleUntil(() -> !held.crashes.isEmpty(), 2000);
            assertEquals(List.of(), held.crashes);
        }
    }
}
