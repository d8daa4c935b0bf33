/*
 * Builds the launcher activity through its full lifecycle, then swipes to each tab in turn and
 * waits until its list has rows. For each tab it prints the tab title, then one line per row as
 * laid out on screen.
 */
package com.fendano.sudannewspapers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app's launcher activity against the content stand-in and this
 * prints what the main screen shows. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        ActivityMainTabs activity = Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            ListView list = Host.page(activity, i).findViewById(R.id.list);
            // The idleUntil result is ignored, so a tab whose list stays empty for the whole wait
            // prints its title with no rows under it.
            Host.idleUntil(() -> list.getChildCount() > 0);
            System.out.println("[" + tabs.getTabAt(i).getText() + "]");
            // getChildCount counts only the rows the ListView has laid out as child views, not
            // every adapter item.
            for (int row = 0; row < list.getChildCount(); row++) {
                System.out.println("  " + texts(list.getChildAt(row)));
            }
        }
    }

    /**
     * Flattens a row depth-first: a TextView gives its own text, a ViewGroup joins its children's
     * non-empty texts with " - ", and any other view gives "". For example, a row holding an image
     * and TextViews "A" and "B" yields "A - B".
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        // Putting the instanceof check in the loop condition ends the loop at once for a view that
        // is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) out.append(out.length() == 0 ? "" : " - ").append(text);
        }
        return out.toString();
    }
}
