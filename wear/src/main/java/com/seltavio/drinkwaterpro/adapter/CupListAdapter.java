package com.seltavio.drinkwaterpro.adapter;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.entity.Cup;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * The handheld's cups as watch list rows: picture and capacity with unit.
 */
public class CupListAdapter extends WearableListView.Adapter {
    private final Context context;
    private List<Cup> cups;

    public CupListAdapter(Context context, List<Cup> cups) {
        this.context = context;
        this.cups = cups;
    }

    /**
     * A null list (nothing stored) shows no rows.
     */
    public void setCups(List<Cup> cups) {
        this.cups = cups;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WearableListView.ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.list_item_cup, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        Cup cup = cups.get(position);
        CircledImageView image = (CircledImageView) holder.itemView.findViewById(R.id.cup_image);
        TextView capacity = (TextView) holder.itemView.findViewById(R.id.cup_capacity);
        // As on the handheld, the picture is the drawable "thumbnail_" + the cup's image name.
        image.setImageResource(context.getResources().getIdentifier("thumbnail_" + cup.getImage(),
                "drawable", context.getPackageName()));
        // Whole millilitres; ounces keep one optional decimal, as HomeActivity shows amounts.
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
        boolean ml = "ml".equalsIgnoreCase(cup.getUnit());
        format.applyPattern(ml ? "###" : "###.#");
        capacity.setText(format.format(cup.getCapacity()) + " " + context.getString(ml ? R.string.ml : R.string.oz));
    }

    @Override
    public int getItemCount() {
        return cups == null ? 0 : cups.size();
    }

    @Override
    public long getItemId(int position) {
        return cups.get(position).getId();
    }
}
