/*
 * Shows a row of drawable icons from a list of resource IDs and marks one selected icon with a
 * gray rounded background. setSelectedIndex rebinds only the old and new positions, and
 * bindViewHolder picks each background by comparing its position with the stored index.
 */
package com.seltavio.drinkwaterpro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seltavio.drinkwaterpro.R;

import java.util.List;

public class CupIconListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Drawable resource IDs; null counts as an empty list. setItems does not notify, so the caller
     * must refresh.
     */
    private List<Integer> items;

    /**
     * Starts at 0, so the first icon is highlighted until another index is set.
     */
    private int selectedIndex;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CupIconViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }

    public CupIconListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Integer> iconIds){
        items = iconIds;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Refreshing both positions clears the old highlight and draws the new one without rebinding
     * the whole list; setting the current index again does nothing.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (this.selectedIndex != selectedIndex) {
            int oldIndex = this.selectedIndex;
            this.selectedIndex = selectedIndex;
            notifyItemChanged(oldIndex);
            notifyItemChanged(this.selectedIndex);
        }
    }

    public CupIconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        View iconItem = LayoutInflater.from(context).inflate(R.layout.cup_icon_list_item, null,false);
        CupIconViewHolder cupListItem = new CupIconViewHolder(iconItem);
        return cupListItem;
    }

    public void bindViewHolder(CupIconViewHolder holder, int position) {
        int iconId = items.get(position);
        holder.icon.setImageResource(iconId);
        if (position == selectedIndex) {
            holder.icon.setBackgroundResource(R.drawable.gray_round_rectangle);
        } else {
            // Needed on recycled holders that last showed the highlight.
            holder.icon.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public Integer getItem(int position) {
        return items.get(position);
    }

    public static class CupIconViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public CupIconViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
        }
    }

}
