/*
 * Supplies three chart pages (weekly, monthly and yearly), each with its tab title taken from
 * string resources. Each chart fragment is a DummyFragment subtype. The fixed count of 3 matches
 * the cases handled in getPageTitle and getItem.
 */
package com.seltavio.drinkwaterpro.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.fragments.DummyFragment;
import com.seltavio.drinkwaterpro.fragments.WaterChartFragment;
import com.seltavio.drinkwaterpro.fragments.WaterMonthlyChartFragment;
import com.seltavio.drinkwaterpro.fragments.WaterWeeklyChartFragment;

public class WaterChartPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	public WaterChartPagerAdapter(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		this.context = context;
	}

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence pageTitle = "";
        switch (position) {
            case 0:
                pageTitle = context.getString(R.string.week);
                break;
            case 1:
                pageTitle = context.getString(R.string.month);
                break;
            case 2:
                pageTitle = context.getString(R.string.year);
                break;
        }
        return pageTitle;
    }

    /**
     * POSITION_NONE makes the pager detach and reattach every chart page on notifyDataSetChanged,
     * so their charts are built again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
		DummyFragment chartFragment = null;
		switch (position) {
		case 0:
			chartFragment = new WaterWeeklyChartFragment();
			break;
		case 1:
			chartFragment = new WaterMonthlyChartFragment();
			break;
		case 2:
			chartFragment = new WaterChartFragment();
			break;
		}
		
		return chartFragment;
	}

	@Override
	public int getCount() {
		return 3;
	}
}
