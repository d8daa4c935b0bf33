/*
 * Main screen that shows four fragment tabs in a ViewPager linked to a TabLayout. The options menu
 * opens the favourites screens, store links, a share chooser and an email chooser. Pressing back
 * shows a dialog to close the app (stopping PlayerService), send it to the home screen, or cancel.
 * A rating prompt appears on launch, driven by a value that MyHelper stores: 1 means the user
 * chose to rate, and any other stored value is compared as a seconds timestamp of the last
 * postponement.
 */
package com.fendano.sudannewspapers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fendano.sudannewspapers.ui.SectionsPagerAdapter;

public class ActivityMainTabs extends AppCompatActivity {
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPageAdapter;
    /**
     * The four fragments are created once in onCreate and handed to the pager adapter in
     * setupViewPager.
     */
    private FragmentSudanNewspapers mFragmentSudanNewspapers;
    private FragmentSudanRadios mFragmentSudanRadios;
    private FragmentInterRadios mFragmentInterRadios;
    private FragmentMoreGames mFragmentMoreGames;

    private long mUserId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);

        // To remove shadow under The ActionBar
        getSupportActionBar().setElevation(0f);

        mUserId = MyHelper.getUserId(this);

        mFragmentSudanNewspapers = new FragmentSudanNewspapers();
        mFragmentSudanRadios = new FragmentSudanRadios();
        mFragmentInterRadios = new FragmentInterRadios();
        mFragmentMoreGames = new FragmentMoreGames();

        mSectionsPageAdapter = new SectionsPagerAdapter(ActivityMainTabs.this, getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.view_pager);
        setupViewPager(mViewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are built from the pager's adapter, so setupViewPager must run before this
        // call.
        tabLayout.setupWithViewPager(mViewPager);

        // Ask for a rating at most every two days, unless the user already rated
        if (((System.currentTimeMillis()/1000) - MyHelper.getRateTime(this)) >= 172800 && MyHelper.getRateTime(this) != 1) {
            showRateAppMessage();
        }


    }

    /**
     * The order of the addFragment calls sets the tab and page order, with newspapers at index 0
     * and games at index 3.
     */
    private void setupViewPager(ViewPager viewPager) {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(ActivityMainTabs.this, getSupportFragmentManager());
        adapter.addFragment(mFragmentSudanNewspapers, "الصحف");
        adapter.addFragment(mFragmentSudanRadios, "الراديو");
        adapter.addFragment(mFragmentInterRadios, "راديو عالمي");
        adapter.addFragment(mFragmentMoreGames, "العاب");
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.favorites_newspapers:
                Intent webFavorites = new Intent(ActivityMainTabs.this, ActivityFavoritesNewspapers.class);
                startActivity(webFavorites);
                return true;
            case R.id.favorites_radios:
                Intent favRadios = new Intent(ActivityMainTabs.this, ActivityFavoritesRadios.class);
                startActivity(favRadios);
                return true;
            case R.id.more:
                // The link comes from MyHelper and is opened with ACTION_VIEW by whatever app
                // handles that URI.
                String devMarketLink = MyHelper.getDeveloperLink(this);
                Uri devMarketUri = Uri.parse(devMarketLink);
                Intent devIntent = new Intent(Intent.ACTION_VIEW, devMarketUri);
                startActivity(devIntent);
                return true;
            case R.id.rate:
                String appMarketLink = MyHelper.getAppLink(this);
                Uri appMarketUri = Uri.parse(appMarketLink);
                Intent appIntent = new Intent(Intent.ACTION_VIEW, appMarketUri);
                startActivity(appIntent);
                return true;
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String strAppLink = MyHelper.getAppLink(this);
                // The app name and link are joined with no separator between them.
                String shareMessage = "حمل تطبيق " + " \n " + getString(R.string.app_name) + strAppLink;
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "share via"));
                return true;
            case R.id.suggest:
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                Intent sugIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@mail.example", null));
                sugIntent.putExtra(Intent.EXTRA_SUBJECT, " + اقتراح " + getResources().getString(R.string.app_name));
                startActivity(Intent.createChooser(sugIntent, " اختر تطبيق البريد الالكتروني"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose item ids are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.actions_btns, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * super is not called, so back never closes the activity directly; only the dialog's close
     * button finishes it.
     */
    @Override
    public void onBackPressed() {
        // Create AlertDialog for exit
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainTabs.this);
        builder.setMessage("هل تريد إغلاق التطبيق ؟")
                .setPositiveButton(" إغلاق ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stopping PlayerService before finish ends playback together with the
                        // screen.
                        Intent intent = new Intent(ActivityMainTabs.this, PlayerService.class);
                        ActivityMainTabs.this.stopService(intent);
                        finish();
                    }
                }).setNeutralButton(" تصغيير ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launching the home screen leaves this task in the background with
                        // PlayerService untouched.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).setNegativeButton(" إلغاء ", new DialogInterface.OnClickListener() {
                    // Intentionally empty; clicking this button only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        final AlertDialog alert = builder.create();

        // The buttons are fetched in the show listener because they are available only once the
        // dialog is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.green));
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.green));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));
            }
        });

        alert.show();
    }


    /**
     * Shows the rating prompt; each button writes the rate time that onCreate checks.
     */
    public void showRateAppMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainTabs.this);
        builder.setMessage("ادعمنا بتقييم التطبيق")
                .setPositiveButton(" موافق ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Go to app link
                        String appLink = MyHelper.getAppLink(getApplicationContext());
                        Uri appUri = Uri.parse(appLink);
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, appUri);
                        // Storing 1 before leaving for the store stops onCreate from ever showing
                        // the prompt again.
                        MyHelper.updateRateTime(getApplicationContext(), 1);
                        startActivity(appIntent);
                    }
                }).setNegativeButton(" مرة اخرى ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remember when the rating was postponed
                        long currTime = System.currentTimeMillis()/1000;
                        // Storing the current time in seconds delays the next prompt by at least
                        // 172,800 s.
                        MyHelper.updateRateTime(getApplicationContext(), currTime);
                    }
                });
        final AlertDialog alert = builder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Postponing is shown in black and rating in green.
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green));
            }
        });

        alert.show();
    }
}
