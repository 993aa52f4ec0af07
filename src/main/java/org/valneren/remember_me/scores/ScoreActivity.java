/*
 * Hosts the scores screen: a ViewPager with a tab strip over three pages (highest scores, the
 * recent daily chart and totals), opened on the middle page. Pages add themselves to
 * mOnChangeListeners, and refresh() calls each one, which happens after the optional background
 * score sync finishes. The activity also scales the tab text with its zoom factor and keeps a
 * broadcast receiver registered from onCreate until onDestroy.
 */
package org.valneren.remember_me.scores;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ZoomActivity;

public class ScoreActivity extends ZoomActivity {

    private final static int NUM_ITEMS = 3;
    private boolean mReceiversRegistered;
    private PagerTabStrip mTabStrip;
    private ScoresUpdateReceiver mUpdateReceiver;
    public final List<OnChangeListener> mOnChangeListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the views created later use it.
        Tools.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        String username = Account.getCurrent().username;

        // Syncing needs a connection, the autosync preference (on by default) and a non-empty
        // username.
        if (Tools.connected() && mPrefs.getBoolean("autosync_pref", true) &&
                username != null && username.length() > 0) {

            // Sync in the background and then refresh the UI when it completes
            new AsyncTask<Void, Void, Void>() {

                protected Void doInBackground(Void... voids) {

                    new SyncScores(ScoreActivity.this).sync();
                    return null;
                }

                // Runs on the main thread after the sync, so the pages can rebuild their views
                // from the updated data.
                protected void onPostExecute(Void result) {

                    refresh();
                }

            }.execute();
        }

        Tools.tweakGraphics(this);
        setContentView(R.layout.activity_score);

        // Set the Toolbar as the activity's app bar (i.e. Action Bar)
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.scores);
        getSupportActionBar().setSubtitle(getString(R.string.scores_long));

        ScoreAdapter adapter = new ScoreAdapter(getSupportFragmentManager(), this);

        mTabStrip = findViewById(R.id.tabstrip);
        mTabStrip.setTabIndicatorColor(getResources().getColor(R.color.accent));
        mTabStrip.setTextColor(getResources().getColor(R.color.accent));
        ViewPager.LayoutParams params = (ViewPager.LayoutParams)mTabStrip.getLayoutParams();
        // isDecor keeps the tab strip as a fixed part of the ViewPager instead of being treated as
        // a page.
        params.isDecor = true;

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Starts on page 1, the latest scores chart.
        pager.setCurrentItem(1);

        mUpdateReceiver = new ScoresUpdateReceiver(this);
        // The receiver listens for the verses data change broadcast and is unregistered in
        // onDestroy.
        Broadcast.register(mUpdateReceiver, new IntentFilter(Broadcast.ACTION_DATA_VERSES_CHANGED));
        mReceiversRegistered = true;

        // Called last, once mTabStrip is set, because the override sizes the tab text.
        setZoomFactor(mZoomFactor);
    }

    @Override
    protected void onDestroy() {

        // The flag makes sure the receiver is unregistered at most once.
        if (mReceiversRegistered) {
            Broadcast.unregister(mUpdateReceiver);
            mReceiversRegistered = false;
        }
        super.onDestroy();
    }

    public void refresh() {

        for (OnChangeListener listener : mOnChangeListeners) {
            listener.onChange();
        }
    }

    @Override
    public void setZoomFactor(float factor) {

        super.setZoomFactor(factor);
        float density = getResources().getDisplayMetrics().scaledDensity;
        // Tab text is 16 scaled pixels times the factor: factor 1.25 with density 2 gives 40
        // pixels.
        mTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_PX, (16 * factor) * density);
    }

    public static class ScoreAdapter extends FragmentPagerAdapter {

        private ZoomActivity mActivity;

        public ScoreAdapter(FragmentManager fm, ZoomActivity activity) {

            super(fm);
            mActivity = activity;
        }

        @Override
        public int getCount() {

            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 to 2 match getCount, and any other position yields null.
            switch (position) {

                case 0:
                    return new HighestScoresFragment();

                case 1:
                    return new LatestScoresFragment();

                case 2:
                    return new TotalScoreFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0:
                    return mActivity.getString(R.string.highest);

                case 1:
                    return mActivity.getString(R.string.latest);

                case 2:
                    return mActivity.getString(R.string.total);
                default:
                    return null;
            }
        }
    }
}
