/*
 * Shows the user's cups in a vertical RecyclerView where they can be dragged into a new order,
 * deleted, resized or added. onCreate loads the stored order through CupOrderHelper into `cups`
 * and hands the same list to CupListAdapter. Drags from ItemTouchHelper reach moveCup, which
 * reorders the adapter's list and saves it. Edits go through CupCapacityDialog and additions go
 * through CustomCupFragment. Both then write to WaterDBManager, reload the stored order into
 * `cups` and push it back into the adapter with refreshCupList. All setup is skipped when
 * BaseActivity reports contentFailed, so later callbacks check the same flag before touching
 * fields.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.FragmentHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.CupCapacityDialog;
import com.seltavio.drinkwaterpro.dialog.ToastHelper;
import com.seltavio.drinkwaterpro.fragments.CustomCupFragment;
import com.seltavio.drinkwaterpro.intake.CupOrderHelper;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ResourceHelper;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemActionListener;

import java.util.Collections;
import java.util.List;

/**
 * Acts as the adapter's ItemActionListener, so each row's edit and delete buttons call back into
 * editCup and deleteCup here with the row's view holder.
 */
public class CupSettingActivity extends BaseActivity implements ItemActionListener {

    private RecyclerView cupList;
    /**
     * Shared with the adapter: each row's drag handle calls startDrag on this helper. A row can
     * therefore only be dragged after initCupList has created it.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Created only when the layout loaded; onPause releases it under the same contentFailed check
     * so it is never used while null.
     */
    private FragmentHelper fragmentHelper;

    /**
     * Latest cup order read from CupOrderHelper. It is replaced after each edit or add and passed
     * to the adapter by refreshCupList; until then it is the very list object the adapter holds.
     */
    private List<Cup> cups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cup_setting);
        // When the content failed to load, none of the views or helpers are set up, and the other
        // lifecycle methods rely on this flag to avoid null fields.
        if (!contentFailed) {
            fragmentHelper = new FragmentHelper(getSupportFragmentManager());
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.custom_cup));
            initCupList();
            initAddButton();
        }
    }

    private void initAddButton() {
        FloatingActionButton addButton = (FloatingActionButton)findViewById(R.id.add_cup);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsHelper.sendSampledEvent(CupSettingActivity.this, "Event", "AddCup", "CupSetting", 0L);
                showCustomCupDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (contentFailed) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!contentFailed) {
            GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "CupSetting");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!contentFailed) {
            fragmentHelper.release();
        }
    }

    /**
     * Builds the list with dividers, fills it from the stored order, then attaches drag-to-reorder
     * handling.
     */
    private void initCupList() {
        cupList = (RecyclerView)findViewById(R.id.cup_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        cupList.setLayoutManager(layoutManager);
        cupList.addItemDecoration(new DividerDecoration(this));

        cups = CupOrderHelper.loadOrder(this);
        // With no stored cups, only a toast is shown and no adapter is set; refreshCupList creates
        // one later if a cup is added.
        if (cups == null || cups.size() <= 0) {
            ToastHelper.show(this, getString(R.string.nodefaultcup));
        } else {
            CupListAdapter cupListAdapter = new CupListAdapter(cups, this);
            // A single cup gets no drag handle or delete button, so the last cup can never be
            // deleted from this screen.
            if (cups.size() == 1) {
                cupListAdapter.setShowControls(false);
            }
            cupList.setAdapter(cupListAdapter);
        }

        // Up and down are the only drag directions, and the swipe flags are 0, so rows cannot be
        // swiped away and onSwiped has no work to do.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN , 0) {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // No dragging with fewer than two cups
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Returning no movement flags blocks dragging a lone row even though its handle
                // starts a drag on touch.
                if (adapter.getItemCount() < 2) {
                    return makeMovementFlags(0, 0);
                }else{
                    return super.getMovementFlags(recyclerView, viewHolder);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                moveCup(viewHolder, target);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            // Highlights the row being dragged. If the color resource lookup throws, the same gray
            // is parsed from a literal instead.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.gray_e7));
                    } catch (Exception e) {
                        viewHolder.itemView.setBackgroundColor(Color.parseColor("#E7E7E7"));
                    }
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            // Resets the dropped row to transparent so the drag highlight does not stay on a
            // recycled view.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                try {
                    viewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } catch (Exception e) {}
                super.clearView(recyclerView, viewHolder);
            }
        });
        touchHelper.attachToRecyclerView(cupList);
    }

    /**
     * Moves one cup to a new position in the adapter's list and persists the order right away, so
     * every drag step is saved.
     */
    private void moveCup(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        int sourceIndex = viewHolder.getAdapterPosition();
        int targetIndex = target.getAdapterPosition();

        Log.d("CupsFragment", "Move item form " + sourceIndex + " to " + targetIndex);

        CupListAdapter adapter = (CupListAdapter)cupList.getAdapter();
        // Adjacent swaps shift every cup in between by one instead of trading the two ends. For
        // example, source 1 and target 3 on [A,B,C,D] swap (1,2) and then (2,3), giving [A,C,D,B].
        if (sourceIndex < targetIndex) {
            for (int i = sourceIndex; i < targetIndex; i ++) {
                Collections.swap(adapter.getCups(), i, i + 1);
            }
        } else {
            for (int i = sourceIndex; i > targetIndex; i --) {
                Collections.swap(adapter.getCups(), i, i - 1);
            }
        }
        adapter.notifyItemMoved(sourceIndex, targetIndex);

        saveCups();

        TrackerLog.getInstance(getApplicationContext()).logToService("Move cup from " + sourceIndex + " to " + targetIndex);
        GoogleAnalyticsHelper.sendEvent(getApplicationContext(),"CupsChooser", "Action", "Swap");
    }

    /**
     * Saves the adapter's current list, not the `cups` field, because drags and deletes change
     * only the adapter's list.
     */
    private void saveCups() {
        CupListAdapter adapter = (CupListAdapter)cupList.getAdapter();
        CupOrderHelper.saveOrder(this, adapter.getCups());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (contentFailed) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow takes the same route as the back key.
                backToSettings();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                backToSettings();

                return true;
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    /**
     * Opens the settings screen explicitly and finishes this one, rather than relying on the back
     * stack.
     */
    private void backToSettings() {
        Intent intent = new Intent(CupSettingActivity.this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * On save, the cup is updated in the database and the whole order is reloaded from storage
     * before the list is redrawn and synced to the wearable. The listener's `cup` parameter
     * shadows the method's own argument.
     */
    protected void openCupEditor(final Cup cup) {
        GoogleAnalyticsHelper.sendEventWithDebug(this, "Event", "EditCupSize", "Tap", 0L);

        CupCapacityDialog capacityDialog = new CupCapacityDialog(this, cup, new CupCapacityDialog.OnCapacityChangeListener() {
            @Override
            public void onCapacitySaved(Cup cup) {
                WaterDBManager.getInstance().updateCup(CupSettingActivity.this, cup);
                cups = CupOrderHelper.loadOrder(CupSettingActivity.this);
                refreshCupList();
                WearSync.syncCupList(CupSettingActivity.this);
            }

            @Override
            public void onCancelled() {

            }
        });
        showDialog(capacityDialog);
    }

    /**
     * Creates the adapter lazily when the first load was empty. It then installs the current
     * `cups` and shows the drag and delete controls only for more than one cup: two cups show
     * them, one cup hides them.
     */
    private void refreshCupList() {
        CupListAdapter adapter = ((CupListAdapter)cupList.getAdapter());
        if (adapter == null) {
            adapter = new CupListAdapter(cups, this);
            cupList.setAdapter(adapter);
        }
        adapter.setCups(cups);
        adapter.setShowControls(cups != null && cups.size() > 1);
        // setShowControls has already notified the adapter. This second full refresh also covers
        // the case where the flag did not change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the cup from the list and database and saves the new order. A position of -1 means
     * the holder is no longer bound to a row, so nothing happens.
     */
    @Override
    public void deleteCup(RecyclerView.ViewHolder holder) {
        int index = holder.getAdapterPosition();
        if (index != -1) {
            CupListAdapter adapter = (CupListAdapter)this.cupList.getAdapter();
            Cup cup = adapter.getCups().remove(index);
            // change cup id
            Preferences pre = Preferences.getInstance(this);
            // When the deleted cup was the selected cup stored in Preferences, the first remaining
            // cup becomes selected. A remaining cup exists because the delete button is hidden
            // once only one cup is left.
            if (cup.getId() == Integer.valueOf(pre.getCupId())){
                pre.setCupId("" + (adapter.getCups()).get(0).getId());
            }
            adapter.notifyDataSetChanged();
            WaterDBManager.getInstance().deleteCup(this, cup.getId());
            saveCups();
            // After deleting down to one cup, the handle and delete button are hidden so that last
            // cup stays.
            if (adapter.getCups().size() == 1) {
                adapter.setShowControls(false);
            }

            TrackerLog.getInstance(this).logToService("Delete cup at " + index + ":" + cup.getImage() + " " + cup.getCapacity());
            GoogleAnalyticsHelper.sendEvent(this, "CupsSetting", "Action", "Delete");
        }
    }

    /**
     * Looks up the cup at the row's current position when tapped, so rows moved since binding
     * still open the right cup.
     */
    @Override
    public void editCup(RecyclerView.ViewHolder holder) {
        int index = holder.getAdapterPosition();
        if (index != -1) {
            CupListAdapter adapter = (CupListAdapter)this.cupList.getAdapter();
            this.openCupEditor(adapter.getCup(index));
        }
    }

    /**
     * Does nothing while the activity is finishing, or when a fragment tagged with
     * CustomCupFragment's class name already exists. This avoids stacking a second add dialog.
     */
    private void showCustomCupDialog() {
        if (!isFinishing()) {
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(CustomCupFragment.class.getName());
            if (dialog == null) {
                CustomCupFragment cupDialog = new CustomCupFragment();
                cupDialog.setListener(new CustomCupFragment.CustomCupListener() {
                    @Override
                    public void onCupAdded(Cup cup) {
                        addOrMergeCup(cup);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                fragmentHelper.show(cupDialog);
            }
        }
    }

    /**
     * Avoids duplicate cups. A new cup whose image and capacity, compared to two decimals, match
     * an existing cup reuses that cup; otherwise the cup is inserted. Either way the resulting cup
     * becomes the selected cup in Preferences.
     */
    private void addOrMergeCup(final Cup cup) {
        Preferences preferences = Preferences.getInstance(this);
        Cup sameCup = null;
        List<Cup> sameImageCups = WaterDBManager.getInstance().getCupsByImage(this, cup.getImage());
        if (sameImageCups != null && sameImageCups.size() > 0) {
            for (Cup sameImageCup : sameImageCups) {
                if (DecimalCompare.compareDoublesScaled(cup.getCapacity(), sameImageCup.getCapacity(), 2) == 0){
                    sameCup = sameImageCup;
                    break;
                }
            }
        }

        if (sameCup != null) {
            TrackerLog.getInstance(this).logToService("Find same cup:" + sameCup.getId() + "," + sameCup.getImage() + "," + sameCup.getCapacity());
            preferences.setCupId("" + sameCup.getId());
            CupOrderHelper.moveToFront(this, sameCup);
        } else {
            // The database id is stored as the selection, narrowed to int on the cup, and placed
            // first in the saved order.
            long id = WaterDBManager.getInstance().insertCup(this, cup);
            TrackerLog.getInstance(this).logToService("Insert new cup:" + id + "," + cup.getImage() + "," + cup.getCapacity());
            preferences.setCupId("" + id);
            cup.setId((int) id);
            List<Cup> cups = CupOrderHelper.loadOrder(this);
            cups.add(0, cup);
            CupOrderHelper.saveOrder(this, cups);
        }
        // The reloaded order replaces `cups`, and the list scrolls to the top so the first row is
        // in view.
        this.cups = CupOrderHelper.loadOrder(this);
        refreshCupList();
        cupList.scrollToPosition(0);
    }

    /**
     * Binds each cup to a row with edit, delete and drag-handle controls. It holds a reference to
     * the list it is given and reorders or removes items in that same list.
     */
    private class CupListAdapter extends RecyclerView.Adapter<CupListAdapter.CupViewHolder>{

        private List<Cup> cupList;
        private ItemActionListener clickListener;
        /**
         * When false, rows hide the drag handle and delete button; the edit button always stays
         * visible.
         */
        private boolean showControls;

        public CupListAdapter(List<Cup> cupList, ItemActionListener clickListener) {
            this.showControls = true;
            this.cupList = cupList;
            this.clickListener = clickListener;
        }

        /**
         * Redraws every row so all visible items pick up the new control visibility at once.
         */
        public void setShowControls(boolean showControls) {
            this.showControls = showControls;
            notifyDataSetChanged();
        }

        public List<Cup> getCups() {
            return  cupList;
        }

        /**
         * Swaps the list without notifying the adapter; callers such as refreshCupList must notify
         * it themselves.
         */
        public void setCups(List<Cup> cups) {
            this.cupList = cups;
        }

        @Override
        public CupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(CupSettingActivity.this);
            View itemView = inflater.inflate(R.layout.cup_edit_list_item,viewGroup, false);
            return new CupViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final CupViewHolder holder,final int position) {
            Cup cup = cupList.get(position);

            // The thumbnail drawable is found by name as "thumbnail_" plus the cup's image value.
            holder.cupImage.setImageResource(ResourceHelper.getDrawableId(CupSettingActivity.this, "thumbnail_" + cup.getImage()));
            Context context = holder.cupImage.getContext();
            String waterUnit = Preferences.getInstance(context).getUserWaterUnit();
            String unitName;
            // A unit setting of "ml", in any letter case, shows the ml label; any other value
            // shows oz.
            if(waterUnit.equalsIgnoreCase("ml")) {
                unitName = context.getString(R.string.ml);
            } else {
                unitName = context.getString(R.string.oz);
            }
            holder.capacityText.setText(NumberFormatter.formatOneDecimal(String.valueOf(cup.getCapacity())) + " " + unitName);

            // The listeners capture the holder, not `position`, so a click reads the row's
            // position when it happens and still works after drags shift the rows.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null){
                        clickListener.editCup(holder);
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null){
                        clickListener.deleteCup(holder);
                    }
                }
            });

            holder.sequenceHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the handle starts a drag at once, without a long press. Returning
                    // false lets the event continue to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(holder);
                    }

                    return false;
                }
            });

            if (!showControls) {
                holder.sequenceHandle.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.sequenceHandle.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public long getItemId(int position) {
            // Uses the cup's database id as the item id.
            return cupList.get(position).getId();
        }

        /**
         * Returns null for an empty or null list. A position past the end of a non-empty list
         * still throws from the list.
         */
        public Cup getCup(int position){
            if (cupList != null && cupList.size() > 0) {
                return cupList.get(position);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the adapter can exist with no cups.
            return cupList == null ? 0 : cupList.size();
        }

        /**
         * Finds the row views once per holder and tints the handle and delete icons gray with
         * SRC_IN, which keeps each icon's shape but replaces its colors.
         */
        class CupViewHolder extends RecyclerView.ViewHolder {
            ImageView cupImage;
            TextView capacityText;
            TextView  editButton;
            ImageView sequenceHandle;
            ImageView deleteButton;

            public CupViewHolder(View itemView) {
                super(itemView);
                cupImage = (ImageView) itemView.findViewById(R.id.cup_image);
                capacityText = (TextView) itemView.findViewById(R.id.cup_capacity);
                editButton = (TextView) itemView.findViewById(R.id.edit_button);
                sequenceHandle = (ImageView) itemView.findViewById(R.id.sequence);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete);

                sequenceHandle.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray_a9), PorterDuff.Mode.SRC_IN));
                deleteButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray_a9), PorterDuff.Mode.SRC_IN));
            }
        }
    }
}
