package com.fendano.sudannewspapers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 8 and 14: the website screen, the favourite newspapers and the ads. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {
    private static final String LINK = "http://alsudani.example";
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    private ActivityOpenWebsite openWebsite() {
        Intent intent = new Intent(context, ActivityOpenWebsite.class)
                .putExtra("NAME", "السوداني").putExtra("LINK", LINK).putExtra("ID", 1);
        ActivityOpenWebsite activity = Robolectric.buildActivity(ActivityOpenWebsite.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The star in the screen's action bar, as the user sees it. */
    private static MenuItem star(ActivityOpenWebsite activity) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.favorite);
    }

    private static void tapStar(ActivityOpenWebsite activity) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.favorite, 0);
    }

    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void websiteLoadsTheLinkAndBackWalksItsHistory() {
        ActivityOpenWebsite activity = openWebsite();
        assertEquals("السوداني", activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.about_webview);
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        View indicator = activity.findViewById(R.id.about_loading_indicator);
        shadowOf(web).getWebViewClient().onPageStarted(web, LINK, null);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, LINK);
        assertEquals(View.GONE, indicator.getVisibility());

        shadowOf(web).pushEntryToHistory(LINK);
        shadowOf(web).pushEntryToHistory(LINK + "/news");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue("the up arrow closes once the history is walked", activity.isFinishing());
    }

    @Test
    public void websiteOfflineToastsAndLoadsNothing() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityOpenWebsite activity = openWebsite();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.about_webview)).getLastLoadedUrl());
    }

    @Test
    public void websiteSharesTheAppLinkAndStarTogglesTheFavorite() {
        MyHelper.saveSharedInfo(context, "", "", "http://apps.example/app", "");
        ActivityOpenWebsite activity = openWebsite();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://apps.example/app"));

        assertEquals(R.drawable.grade_white, icon(star(activity)));
        tapStar(activity);
        assertEquals(1, Host.count("SELECT count(*) FROM favorites WHERE id=1"));
        assertEquals(R.drawable.grade_accent, icon(star(activity)));
        assertEquals("reopened, the star follows the row", R.drawable.grade_accent, icon(star(openWebsite())));

        tapStar(activity);
        assertEquals(0, Host.count("SELECT count(*) FROM favorites WHERE id=1"));
        assertEquals(R.drawable.grade_white, icon(star(activity)));
    }

    @Test
    public void favoriteNewspapersListTheStarredAndOpenThem() throws Exception {
        ActivityFavoritesNewspapers empty = Robolectric.buildActivity(ActivityFavoritesNewspapers.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((ListView) empty.findViewById(R.id.list)).getCount());

        ActivityOpenWebsite website = openWebsite();
        tapStar(website);

        ActivityFavoritesNewspapers activity = Robolectric.buildActivity(ActivityFavoritesNewspapers.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        ListView list = Host.loadedList(activity.getWindow().getDecorView());
        assertEquals(1, list.getCount());
        Host.click(list, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOpenWebsite.class.getName(), open.getComponent().getClassName());
        assertEquals("السوداني", open.getStringExtra("NAME"));
        assertEquals(LINK, open.getStringExtra("LINK"));
        assertEquals(1, open.getIntExtra("ID", 0));
    }

    @Test
    public void bannersWhereAnIdIsSavedAndInterstitialOnEverySecondBack() throws Exception {
        ActivityFavoritesNewspapers without = Robolectric.buildActivity(ActivityFavoritesNewspapers.class).setup().get();
        assertEquals(0, ((FrameLayout) without.findViewById(R.id.favoritesBannerFrame)).getChildCount());

        MyHelper.saveSharedInfo(context, "banner-id", "interstitial-id", "", "");
        ActivityFavoritesNewspapers with = Robolectric.buildActivity(ActivityFavoritesNewspapers.class).setup().get();
        assertTrue(((FrameLayout) with.findViewById(R.id.favoritesBannerFrame)).getChildAt(0) instanceof AdView);
        ActivityFavoritesRadios radios = Robolectric.buildActivity(ActivityFavoritesRadios.class).setup().get();
        assertTrue(((FrameLayout) radios.findViewById(R.id.favoBannerFrame)).getChildAt(0) instanceof AdView);
        View tab = Host.page(Robolectric.buildActivity(ActivityMainTabs.class).setup().get(), 0);
        assertTrue(((FrameLayout) tab.findViewById(R.id.mainBannerFrame)).getChildAt(0) instanceof AdView);

        openWebsite().onBackPressed();
        assertEquals(1, MyHelper.getAdCount(context));
        openWebsite().onBackPressed();
        assertEquals("the second back reaches the interstitial", 0, MyHelper.getAdCount(context));
    }
}
