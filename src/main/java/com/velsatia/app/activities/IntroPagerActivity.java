/*
 * Runs a swipeable onboarding sequence of text pages, one IntroPageFragment per entry in
 * pageTexts, with a row of indicator views whose highlight follows the selected page. The
 * adapter's page count comes from getNumberOfPages, so it always matches the array length. Only
 * the page whose text equals startEarningText is built with the last-page flag set. Back presses
 * are swallowed, and setPage moves the pager with a smooth scroll.
 */
package com.velsatia.app.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.fragments.IntroPageFragment;

public class IntroPagerActivity extends BaseActivity {


    ViewPager pager;

    private String buyPageText = "Buy\ndesigner products\nand get\nlots of compliments";
    private String sharePageText = "Share\ndesigner products\nand earn \nextra income";
    private String extraIncomeText = "More people you share products with, more extra income you will have over a year";
    private String extraIncomeDetailText = "More people you share products with, more extra income you will have over a year";
    private String ideasPageText = "GET \nMORE \nIDEAS";
    private String approvalPageText = "Ask friends' approval";
    private String startEarningText = "Start earning";
    /**
     * Only four of the strings above become pages; array order is page order, and index i is pager
     * position i.
     */
    private String[] pageTexts = {buyPageText, sharePageText, extraIncomeText, startEarningText};
    private ViewPager.OnPageChangeListener pageChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_pager);
        pager = (ViewPager) findViewById(R.id.view_pager);
        final LinearLayout pageIndicator = (LinearLayout) findViewById(R.id.page_indicator);

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return getNumberOfPages();
            }

            @Override
            public Fragment getItem(int i) {
                // Example: i = 3 holds "Start earning", equals startEarningText, so the flag is
                // true; pages 0 to 2 get false. equals compares content, so a duplicate text would
                // also get the flag.
                return IntroPageFragment.newInstance(i, pageTexts[i], null, pageTexts[i].equals(startEarningText));
            }
        };

        pager.setAdapter(adapter);
        pageChangeListener = new ViewPager.OnPageChangeListener() {

            // Starts at 0, so the first selection turns child 0 white; page_indicator must have a
            // child view for every page position.
            private int currentPosition = 0;

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                ((pageIndicator.getChildAt(currentPosition))).setBackgroundResource(R.drawable.page_indicator_white);
                ((pageIndicator.getChildAt(i))).setBackgroundResource(R.drawable.page_indicator_yellow);
                currentPosition = i;
            }
        };

        pager.addOnPageChangeListener(pageChangeListener);

        BaseApplication application = (BaseApplication) getApplication();
        application.getTracker(BaseApplication.TrackerName.APP_TRACKER);
    }

    public int getNumberOfPages() {
        return pageTexts.length;
    }

    public void setPage(int pageId) {
        pager.setCurrentItem(pageId, true);
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener before teardown so it no longer holds the indicator layout.
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        trackScreen("OnBoarding Page");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // BACK button is not allowed
    }
}
