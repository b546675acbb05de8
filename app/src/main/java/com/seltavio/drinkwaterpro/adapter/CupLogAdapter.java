/*
 * Backs a list that mixes daily summary rows and single drink entries. Each element is either a
 * HashMap of strings holding "Date" and "Total", or a DrinkRecord, and getItemViewType splits them
 * into two view types. getView uses those types to inflate, and to recycle, a separate layout and
 * holder for each kind of row. Amounts carry a unit label read from the stored water unit on every
 * call, and drink times are rewritten in 12-hour form when the clock preference asks for it.
 */
package com.seltavio.drinkwaterpro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ResourceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CupLogAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds HashMap summary rows and DrinkRecord rows; getView casts by view type, so an element
	 * of any other type fails the cast.
	 */
	private List<Object> items;
	private Preferences settings;
	public CupLogAdapter(Context context, List<Object> items, Preferences settings){
		this.context = context;
		this.items = items;
		this.settings = settings;
	}
	
	/**
	 * Only swaps the backing list; the rows redraw once notifyDataSetChanged is called.
	 */
	public void setItems(List<Object> items){
		this.items = items;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id changes whenever rows are inserted or removed
		// above it.
		return position;
	}

	@Override
	public int getItemViewType(int paramInt) {
		if (items.get(paramInt) instanceof HashMap) // only HashMap has other type
			return 0;
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns: 0 for summaries and 1 for drink
		// records.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
        String unit = "";
        // Only "ml", compared ignoring case, gets the millilitre label; any other stored unit gets
        // the ounce label.
        if (Preferences.getInstance(context).getUserWaterUnit()
                .equalsIgnoreCase("ml"))
            unit = context.getString(R.string.ml);
        else
            unit = context.getString(R.string.oz);
		if(getItemViewType(position)==0){
			SumViewHolder holder = null;

			HashMap<String, String> map = (HashMap<String, String>) item;

			// A recycled view is reused only if its tag is a summary holder; otherwise a fresh
			// summary layout is inflated and tagged, so drink rows are never drawn into summary
			// views.
			if(convertView != null && convertView.getTag() instanceof SumViewHolder){
				holder = (SumViewHolder) convertView.getTag();
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.cup_log_item_sum, null);
				TextView dateView = (TextView) convertView.findViewById(R.id.cup_log_item_sum_date);
				TextView totalView = (TextView) convertView.findViewById(R.id.cup_log_item_total);

				holder = new SumViewHolder();
				holder.dateView = dateView;
				holder.totalView = totalView;

				convertView.setTag(holder);
			}

			String date = map.get("Date");
			String dateStr = DateFormatUtil.formatDateByLocale(context, date);
			holder.dateView.setText(dateStr);
			
			
			String total = context.getString(R.string.total);
			// The stored total is parsed as a float and widened to double before formatting, e.g.
			// "1500" becomes "1500.0" before formatOneDecimal.
			String f = ""+ (double) Float.valueOf(map.get("Total"));
			String formattedTotal = NumberFormatter.formatOneDecimal(f);
			// The total label from resources is joined straight to the number, followed by a space
			// and the unit.
			holder.totalView.setText(total+formattedTotal+" "+unit);
			
		}else{
			ItemViewHolder holder = null;

			DrinkRecord record = (DrinkRecord) item;

			if(convertView != null && convertView.getTag() instanceof ItemViewHolder){
				holder = (ItemViewHolder) convertView.getTag();
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.cup_log_item, null);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.cup_log_item_image);
				TextView number = (TextView) convertView.findViewById(R.id.cup_log_item_number);
				TextView time = (TextView) convertView.findViewById(R.id.cup_log_item_time);

				holder = new ItemViewHolder();
				holder.imageView = imageView;
				holder.numberView = number;
				holder.timeView = time;

				convertView.setTag(holder);
			}

			// The drawable is looked up by name: "thumbnail_" plus the record's image key.
			holder.imageView.setImageResource(ResourceHelper.getDrawableId(context, "thumbnail_"+record.getImage()));

			// Capacity is shown as stored; only the unit label switches between ml and oz.
			String number = "" + record.getCapacity();
			number = NumberFormatter.formatOneDecimal(number);
			holder.numberView.setText(number+" "+unit);
			String time = record.getTime();
			time = formatTime(time);
			holder.timeView.setText(time);
		}


		return convertView;
	}

	private String formatTime(String time) {
		// get if user used 24 hour,default is true.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean is24 = preferences.getBoolean("clock24key", true);
		if(!is24){
			// Stored times are read as 24-hour "HH:mm" and rewritten as "hh:mm a", e.g. "14:05"
			// becomes "02:05 PM" in an English locale.
			SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm",context.getResources().getConfiguration().locale);
			SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a",context.getResources().getConfiguration().locale);
			
			try {
				Date d = sdf1.parse(time);
				time = sdf2.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return time;
	}
	
	/**
	 * Holder for the summary layout, stored in the row view's tag.
	 */
	private class SumViewHolder{
		TextView dateView, totalView;
	}

	private class ItemViewHolder{
		ImageView imageView;
		TextView numberView, timeView;
	}

}
