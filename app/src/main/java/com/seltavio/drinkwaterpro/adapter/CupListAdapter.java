/*
 * Backs a list of cup presets with a fixed Custom entry first, then the cups, then a settings row
 * last. An adapter position p above 0 maps to items[p - 1], and getItemCount and getItemViewType
 * agree on where the settings row falls. In edit mode each cup row shows edit and delete controls
 * that pass its holder to CupItemActionListener. The cup whose id equals selectedId is marked as
 * the default.
 */
package com.seltavio.drinkwaterpro.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ResourceHelper;

import java.util.List;

public class CupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * setItems does not notify, so the caller must refresh after swapping the list.
     */
    private List<Cup> items;
    private boolean editable;
    /**
     * Compared with Cup.getId() to show the default mark; setSelectedId does not notify either.
     */
    private int selectedId;

    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int typeCup = 0;
    private final int typeSetting = 1;

    public static class CupItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView capacityText;
        public ImageView deleteIcon;
        public ImageView defaultIcon;
        public LinearLayout capacityLayout;
        public ImageView editIcon;

        public CupItemViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.cup_image);
            capacityText = (TextView) view.findViewById(R.id.cup_capacity);
            deleteIcon = (ImageView) view.findViewById(R.id.delete);
            defaultIcon = (ImageView) view.findViewById(R.id.default_icon);
            capacityLayout = (LinearLayout) view.findViewById(R.id.capacity_layout);
            editIcon = (ImageView) view.findViewById(R.id.edit_icon);
            editIcon.setColorFilter(view.getContext().getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);
        }
    }

    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        public SettingViewHolder(View view) {
            super(view);
        }
    }

    private CupItemActionListener actionListener;

    public CupListAdapter(Context context, CupItemActionListener actionListener) {
        this.context = context;
        this.actionListener = actionListener;
    }

    public List<Cup> getItems() {
        return items;
    }

    public void setItems(List<Cup> items) {
        this.items = items;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Rebinds all rows, since every cup row's delete and edit controls depend on this flag.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setSelectedId(int id) {
        this.selectedId = id;
    }

    /**
     * Positions past items.size() are the settings row: with 3 cups, position 4 is settings, and 0
     * to 3 are cup-type rows, including the Custom row at 0.
     */
    @Override
    public int getItemViewType(int position) {
        return position > items.size() ? typeSetting : typeCup;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder listItem = null;
        if (viewType == typeCup) {
            View cupItem = LayoutInflater.from(context).inflate(R.layout.cup_list_item, parent, false);
            listItem = new CupItemViewHolder(cupItem);
        } else {
            View settingItem = LayoutInflater.from(context).inflate(R.layout.cup_setting_item, parent, false);
            listItem = new SettingViewHolder(settingItem);
        }
        return listItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class; the settings row has nothing to bind.
        if (holder instanceof CupItemViewHolder) {
            bindCupViewHolder((CupItemViewHolder) holder, position);
        } else if (holder instanceof SettingViewHolder) {
            bindSettingViewHolder((SettingViewHolder) holder, position);
        }
    }

    private void bindSettingViewHolder(SettingViewHolder holder, int position) {
    }

    private void bindCupViewHolder(final CupItemViewHolder holder, int position) {
        holder.deleteIcon.setColorFilter(context.getResources().getColor(R.color.gray_e0), PorterDuff.Mode.MULTIPLY);
        // Position 0 is the Custom entry: its thumbnail follows the user's unit, it has no delete,
        // edit or default marks, and its capacity area is not clickable.
        if (position == 0) {
            String userUnit = Preferences.getInstance(context).getUserWaterUnit();
            if (userUnit.equalsIgnoreCase("ml")) {
                holder.icon.setImageResource(R.drawable.thumbnail_ml);
            } else {
                holder.icon.setImageResource(R.drawable.thumbnail_oz);
            }
            holder.capacityText.setText(R.string.custom);
            holder.deleteIcon.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
            // Clearing the listener matters for recycled holders that last showed an editable cup.
            holder.capacityLayout.setOnClickListener(null);
        } else {
            // Offset by one because of the Custom entry at position 0.
            Cup cup = items.get(position - 1);
            int id = ResourceHelper.getDrawableId(context, "thumbnail_" + cup.getImage());
            holder.icon.setImageResource(id);
            // The label uses the cup's own unit, not the user's current one.
            String userUnit = cup.getUnit();
            String unit = "";
            if (userUnit.equalsIgnoreCase("ml")) {
                unit = context.getString(R.string.ml);
            } else {
                unit = context.getString(R.string.oz);
            }
            holder.capacityText.setText(formatCapacity(cup.getCapacity()) + " " + unit);
            if (!editable) {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.editIcon.setVisibility(View.GONE);
                holder.capacityLayout.setOnClickListener(null);
            } else {
                // With a single cup the delete control is hidden, so the last cup cannot be
                // removed from here.
                if (items.size() == 1) {
                    holder.deleteIcon.setVisibility(View.GONE);
                } else {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    // The listeners capture this holder and are installed again on each bind, so
                    // they always refer to the row's current binding.
                    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actionListener != null) {
                                actionListener.onDeleteClick(holder);
                            }
                        }
                    });
                }
                holder.editIcon.setVisibility(View.VISIBLE);
                holder.capacityLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onEditClick(holder);
                        }
                    }
                });
            }
            if (cup.getId() == selectedId) {
                holder.defaultIcon.setVisibility(View.VISIBLE);
            } else {
                holder.defaultIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends the double to an empty string and lets NumberFormatter limit it to one decimal
     * place.
     */
    private String formatCapacity(double cap) {
        return NumberFormatter.formatOneDecimal(cap + "");
    }

    /**
     * Counts the Custom row and, when there are cups, the settings row: 3 cups give 5 rows, 0 cups
     * give 1 (the Custom row alone), and a null list gives 0.
     */
    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        int count = items.size();
        if (count > 0) {
            count += 2;
        } else {
            count++;
        }
        return count;
    }

    /**
     * Returns null for the Custom row at 0 and for the settings row after the last cup.
     */
    public Cup getCupAt(int position) {
        if (position > 0 && position <= items.size())
            return items.get(position - 1);
        return null;
    }

    public interface CupItemActionListener {
        public void onDeleteClick(RecyclerView.ViewHolder holder);

        public void onEditClick(RecyclerView.ViewHolder holder);
    }
}
