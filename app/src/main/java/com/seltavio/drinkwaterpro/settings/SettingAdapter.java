/*
 * Shows a list of SettingItem rows in a RecyclerView, using one of four row layouts.
 * getItemViewType picks a view type from each item's runtime class, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder hands the item to that holder's bind. The holders form
 * a chain. BaseItemHolder fills the title and its enabled color, and SubtitleItemHolder adds the
 * subtitle and image. The switch and checkbox holders add a toggle on top of the subtitle row. The
 * adapter keeps the caller's list by reference, so the caller must notify it after changing that
 * list.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.AlarmItem;
import com.seltavio.drinkwaterpro.model.ReminderEntry;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.SettingItem2;
import com.seltavio.drinkwaterpro.model.WaterRecord;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows come straight from this list, and getItemCount treats a null list as empty, so no rows
     * are shown until a list is set.
     */
    private List<SettingItem> items;

    public SettingAdapter(List<SettingItem> list){
        items = list;
    }

    /**
     * Only swaps the reference and does not notify the RecyclerView, so the caller must call
     * notifyDataSetChanged or a similar method afterwards.
     */
    public void setItems(List<SettingItem> items){
        this.items = items;
    }

    // View types: 1 section header, 2 subtitle, 3 switch, 4 checkbox
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemHolder holder = null;
        // Any other type gets a subtitle row, including the 0 that getItemViewType falls back to,
        // so such items must still be SettingItem2 for SubtitleItemHolder.bind's cast to succeed.
        switch (viewType){
            case 1:
                holder = createSectionHolder(parent);
                break;
            case 2:
                holder = createSubtitleHolder(parent);
                break;
            case 3:
                holder = createSwitchHolder(parent);
                break;
            case 4:
                holder = createCheckboxHolder(parent);
                break;
            default:
                holder = createSubtitleHolder(parent);
                break;
        }
        return holder;
    }

    private SubtitleItemHolder createSubtitleHolder(ViewGroup parent){
        // Inflating with attachToRoot false lets RecyclerView add the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_subtitle_v2, parent, false);
        return new SubtitleItemHolder(view);
    }

    private SwitchItemHolder createSwitchHolder(ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_switch_v2, parent, false);
        return new SwitchItemHolder(view);
    }

    private CheckBoxItemHolder createCheckboxHolder(ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checkbox, parent, false);
        return new CheckBoxItemHolder(view);
    }

    private SectionHeadHolder createSectionHolder(ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_head, parent, false);
        return new SectionHeadHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder built in onCreateViewHolder extends BaseItemHolder, so this cast holds, and
        // bind dispatches to the row's own subclass.
        BaseItemHolder baseHolder = (BaseItemHolder)holder;
        baseHolder.bind(items.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        SettingItem item = items.get(position);
        // The first matching instanceof wins. If one of these classes extends another, the
        // subclass check must stay above its parent's: for example, a WaterRecord that is also a
        // SettingItem2 gets 4, a checkbox row, rather than 2.
        if (item instanceof AlarmItem) {
            return 1;
        } else if (item instanceof WaterRecord) {
            return 4;
        } else if (item instanceof ReminderEntry) {
            return 3;
        } else if (item instanceof SettingItem2) {
            return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    public static class SectionHeadHolder extends BaseItemHolder{
        public SectionHeadHolder(View itemView) {
            super(itemView);
            // Replaces the list_item_title lookup done in the base constructor with the section
            // layout's own title view.
            title = (TextView) itemView.findViewById(R.id.list_section_title);
        }
        @Override
        public void bind(SettingItem item) {
            super.bind(item);
            // Runs after super.bind, so the header color always overrides the enabled or disabled
            // title color.
            title.setTextColor(itemView.getResources().getColor(R.color.group_header_text));
        }
    }
    /**
     * Row with a title, an optional subtitle and an optional image, and also the base for the
     * switch and checkbox rows.
     */
    public static class SubtitleItemHolder extends BaseItemHolder{
        protected TextView subtitle;
        protected ImageView image;
        protected ImageView newFeatureIcon;
        public SubtitleItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.list_item_title);
            subtitle = (TextView) itemView.findViewById(R.id.list_item_subtitle);
            image = (ImageView) itemView.findViewById(R.id.list_item_image);
            newFeatureIcon = (ImageView) itemView.findViewById(R.id.new_feature);
        }
        @Override
        public void bind(SettingItem item) {
            super.bind(item);
            // Requires a SettingItem2. The switch and checkbox holders also reach this line
            // through super.bind, so their items must be SettingItem2 as well.
            SettingItem2 item2 = (SettingItem2) item;

            subtitle.setText(item2.getSubtitle());

            // The visibility of the image's parent is toggled, not the image's, so the whole image
            // slot collapses when isShowImage is false.
            if (item2.isShowImage()) {
                image.setImageResource(item2.getImageResId());
                ((ViewGroup)image.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((ViewGroup)image.getParent()).setVisibility(View.GONE);
            }

            if (item2.isShowSubtitle()) {
                subtitle.setText(item2.getSubtitle());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            Context context = title.getContext();
            // Repeats the base title coloring and also colors the subtitle, so both dim together
            // on a disabled row.
            if (item.isEnable()) {
                title.setTextColor(context.getResources().getColor(R.color.title_text));
                subtitle.setTextColor(context.getResources().getColor(R.color.subtitle_text));
            } else {
                title.setTextColor(context.getResources().getColor(R.color.disabled_text));
                subtitle.setTextColor(context.getResources().getColor(R.color.disabled_text));
            }
        }

    }

    /**
     * Subtitle row plus a SwitchCompat. It is bound only to ReminderEntry items, which
     * getItemViewType maps to type 3.
     */
    public static class SwitchItemHolder extends SubtitleItemHolder {
        protected SwitchCompat switchView;
        public SwitchItemHolder(View itemView) {
            super(itemView);
            switchView = (SwitchCompat) itemView.findViewById(R.id.list_item_switch);
            subtitle = (TextView) itemView.findViewById(R.id.list_item_subtitle);
        }
        @Override
        public void bind(SettingItem item) {
            super.bind(item);
            ReminderEntry entry = (ReminderEntry) item;
            // Checked state and enabled flag are both set on every bind, because a recycled holder
            // would otherwise keep the previous row's switch state.
            switchView.setChecked(entry.isChecked());
            switchView.setEnabled(item.isEnable());
        }
    }

    /**
     * Subtitle row plus a CheckBox. It is bound only to WaterRecord items, which getItemViewType
     * maps to type 4.
     */
    public static class CheckBoxItemHolder extends SubtitleItemHolder {
        protected CheckBox checkBox;
        public CheckBoxItemHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox);
            subtitle = (TextView) itemView.findViewById(R.id.list_item_subtitle);
        }
        @Override
        public void bind(SettingItem item) {
            super.bind(item);
            WaterRecord entry = (WaterRecord) item;
            // Set on every bind for the same reason as the switch row, since recycled holders keep
            // old check states.
            checkBox.setChecked(entry.isChecked());
            checkBox.setEnabled(item.isEnable());
        }
    }

    /**
     * Root holder: it looks up the title view once and, on bind, sets the title text and picks its
     * color from the item's enabled flag.
     */
    public static class BaseItemHolder extends RecyclerView.ViewHolder{

        protected TextView title;

        public BaseItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.list_item_title);
        }

        public void bind(SettingItem item){
            title.setText(item.getTitle());
            if (item.isEnable()) {
                title.setTextColor(itemView.getResources().getColor(R.color.title_text));
            } else {
                title.setTextColor(itemView.getResources().getColor(R.color.disabled_text));
            }
        }

    }
}
