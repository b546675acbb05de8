/*
 * Shows water charts in a tabbed pager, with an options menu that switches chart preferences. The
 * pager and tab strip are wired once the activity exists, and the second tab is selected after a
 * posted delay. The menu reads three stored flags (ChartMode, ShowWaterAnnual, ShowWaterWeek) to
 * pick radio or check icons. Choosing an item flips its flag, redraws the icons and notifies the
 * pager adapter. The seven-day-line item is visible only while the first page is selected, and the
 * tab strip is hidden on pause and shown again on resume.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.adapter.WaterChartPagerAdapter;
import com.seltavio.drinkwaterpro.util.Preferences;

public class WaterChartsFragment extends BaseFragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * These menu items stay null until onCreateOptionsMenu runs, which is why the page listener
     * checks sevenDayLineItem before using it.
     */
    private MenuItem percentModeItem;
    private MenuItem capacityModeItem;
    private MenuItem averageLineItem;
    private MenuItem sevenDayLineItem;

    /**
     * These four tinted icons are built lazily on the first updateMenuIcons call and reused on
     * each later menu rebuild.
     */
    private Drawable radioOnIcon;
    private Drawable radioOffIcon;
    private Drawable checkOnIcon;
    private Drawable checkOffIcon;

    @Override
    protected int getLayoutId() {
        return R.layout.water_chart_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        setupViewPager();

    }


    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(getActivity(), "Home(WaterChart)");
    }

    private void setupViewPager() {
        // The pager and tab strip are looked up through the host activity, not this fragment's own
        // view, so they must exist in the activity's layout.
        viewPager = (ViewPager) activity.findViewById(R.id.viewpager);
        WaterChartPagerAdapter adapter = new WaterChartPagerAdapter(getChildFragmentManager(), activity);
        viewPager.setAdapter(adapter);
        // One page is kept alive on each side of the current page.
        viewPager.setOffscreenPageLimit(1);
        tabLayout = (TabLayout) activity.findViewById(R.id.pager_indicator);
        Handler handler = new Handler();
        // Tab setup is posted to the main looper so it runs after the current message finishes,
        // and it then starts the user on tab index 1 rather than 0.
        handler.post(new Runnable() {
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.getTabAt(1).select();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int i, float v, int i1) {
            }

            public void onPageSelected(int i) {
                if (sevenDayLineItem != null) {
                    // Page 0 is the only page that offers the seven-day line toggle; selecting any
                    // other index hides it.
                    if (i == 0) {
                        sevenDayLineItem.setVisible(true);
                    } else {
                        sevenDayLineItem.setVisible(false);
                    }
                }
            }

            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void refreshChart() {
        // The adapter may be null if setup has not run, so the notify call is guarded.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A detached fragment has no action bar to set, so menu creation is skipped.
        if(getActivity() == null)
        {
            return;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.drink_report));

        inflater.inflate(R.menu.water_chart_menu, menu);

        // The icon update below dereferences all four items, so each id must exist in
        // water_chart_menu.
        percentModeItem = menu.findItem(R.id.percent_mode);
        capacityModeItem = menu.findItem(R.id.capacity_mode);
        sevenDayLineItem = menu.findItem(R.id.show_seven_day_line);
        averageLineItem = menu.findItem(R.id.show_average_line);

        updateMenuIcons();

    }

    private void updateMenuIcons() {
        // A null radioOnIcon marks that none of the four icons has been built yet.
        if (radioOnIcon == null) {
            int inactiveColor = getResources().getColor(R.color.gray_6d);
            int activeColor = getResources().getColor(R.color.nav_green);

            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // users of the same resource.
            radioOffIcon = ContextCompat.getDrawable(activity, R.drawable.abc_btn_radio_to_on_mtrl_000).mutate();
            radioOffIcon.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP));
            radioOnIcon = ContextCompat.getDrawable(activity, R.drawable.abc_btn_radio_to_on_mtrl_015).mutate();
            radioOnIcon.setColorFilter(new PorterDuffColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP));

            checkOffIcon = ContextCompat.getDrawable(activity, R.drawable.abc_btn_check_to_on_mtrl_000).mutate();
            checkOffIcon.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP));
            checkOnIcon = ContextCompat.getDrawable(activity, R.drawable.abc_btn_check_to_on_mtrl_015).mutate();
            checkOnIcon.setColorFilter(new PorterDuffColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP));
        }

        // ChartMode true means capacity mode; the default false means percent mode, so exactly one
        // radio shows as on.
        boolean showCapacity = Preferences.getInstance(activity).getBoolean("ChartMode", false);
        if (showCapacity) {
            capacityModeItem.setIcon(radioOnIcon);
            percentModeItem.setIcon(radioOffIcon);
        } else {
            capacityModeItem.setIcon(radioOffIcon);
            percentModeItem.setIcon(radioOnIcon);
        }

        // Both line flags default to true, so the lines count as shown until the user turns them
        // off.
        boolean showAverageLine = Preferences.getInstance(getActivity()).getBoolean("ShowWaterAnnual", true);
        if (showAverageLine) {
            averageLineItem.setIcon(checkOnIcon);
        } else {
            averageLineItem.setIcon(checkOffIcon);
        }

        boolean showSevenDayLine = Preferences.getInstance(getActivity()).getBoolean("ShowWaterWeek", true);
        if (showSevenDayLine) {
            sevenDayLineItem.setIcon(checkOnIcon);
        } else {
            sevenDayLineItem.setIcon(checkOffIcon);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // viewCreateFailed comes from BaseFragment; the strip is restored only if the view was
        // built and the strip was hidden.
        if (!viewCreateFailed && tabLayout != null && tabLayout.getVisibility() == View.GONE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tab strip lives in the activity layout, so it is hidden on pause to keep it off
        // other screens.
        if (!viewCreateFailed && tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Preferences pref = Preferences.getInstance(activity);
        switch (item.getItemId()) {
            case R.id.percent_mode:
                // Choosing percent mode while it is already active changes nothing and falls
                // through to the superclass.
                boolean showCapacity = pref.getBoolean("ChartMode", false);
                if (showCapacity) {
                    pref.setBoolean("ChartMode", false);
                    updateMenuIcons();
                    refreshChart();
                    return true;
                }

                break;
            case R.id.capacity_mode:
                showCapacity = pref.getBoolean("ChartMode", false);
                // Likewise, choosing capacity mode acts only when ChartMode is currently false.
                if (!showCapacity) {
                    pref.setBoolean("ChartMode", true);
                    updateMenuIcons();
                    refreshChart();
                    return true;
                }

                break;
            case R.id.show_average_line:
                // Toggle example: a stored true becomes false, the icon switches to checkOffIcon
                // and the event label sent is "Hideaverage".
                if (pref.getBoolean("ShowWaterAnnual", true)) {
                    pref.setBoolean("ShowWaterAnnual", false);
                } else {
                    pref.setBoolean("ShowWaterAnnual", true);
                }
                // The flag is read again after writing, so the analytics label reflects the new
                // state.
                boolean show = pref.getBoolean("ShowWaterAnnual", true);
                GoogleAnalyticsHelper.sendEventWithDebug(activity,
                        "Event",
                        "WaterChart",
                        show ? "Show" : "Hideaverage",
                        0L);
                updateMenuIcons();
                refreshChart();
                return true;
            case R.id.show_seven_day_line:
                // Same toggle as the average line, but for the ShowWaterWeek flag; turning it off
                // sends the label "Hide7 days average".
                if (pref.getBoolean("ShowWaterWeek", true)) {
                    pref.setBoolean("ShowWaterWeek", false);
                } else {
                    pref.setBoolean("ShowWaterWeek", true);
                }
                show = pref.getBoolean("ShowWaterWeek", true);
                GoogleAnalyticsHelper.sendEventWithDebug(activity,
                        "Event",
                        "WaterChart",
                        show ? "Show" : "Hide7 days average",
                        0L);
                updateMenuIcons();
                refreshChart();
                return true;
        }
        // Unknown ids, and mode items that were already active, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
