/*
 * Supplies up to three day pages: a DayFragment in the middle, with a blank day page on each side.
 * The left blank page gets position 0 and the right one position 1. Any position outside 0 to 2
 * yields null, so pageCount must stay at 3 or less.
 */
package com.seltavio.drinkwaterpro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.seltavio.drinkwaterpro.fragments.BlankDayFragment;
import com.seltavio.drinkwaterpro.fragments.DayFragment;

public class DayPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;

    public DayPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        this.pageCount = pageCount;
    }

    /**
     * Takes effect once notifyDataSetChanged is called on the adapter.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * POSITION_NONE makes the pager detach and reattach every page on notifyDataSetChanged, so
     * their views are rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment dayFragment = null;
        switch (position) {
            case 1:
                dayFragment = new DayFragment();
                break;
            case 0:
                BlankDayFragment day = new BlankDayFragment();
                dayFragment = day;
                day.setPosition(0);
                break;
            case 2:
                BlankDayFragment day1 = new BlankDayFragment();
                dayFragment = day1;
                day1.setPosition(1);
                break;
        }
        return dayFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
