/*
 * Shows a full-screen, frameless dialog holding a horizontal list of cups that the user can
 * choose, add, delete and reorder. The adapter shows a custom-cup entry at position 0 and a
 * settings entry at the last position, with the saved cups between them, so a cup's index in the
 * item list is its adapter position minus 1. Taps, long presses and drags change the item list,
 * which is then written back through CupOrderHelper and WaterDBManager; the selected cup id lives
 * in Preferences. Results go to the host through CupsListener. Two one-time hints share a single
 * tip layout, and each is turned off by a Preferences flag.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.ErrorDialog;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.adapter.CupListAdapter;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.intake.CupOrderHelper;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.CupItemDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.Collections;
import java.util.List;

public class CupsFragment extends DialogFragment {

    private RecyclerView cupsRecyclerView;
    private CupsListener listener;
    private RelativeLayout tipLayout;

    private boolean viewCreateFailed = false;

    /**
     * onCustomCupSelected comes from position 0, onCupChosen from a tapped cup, onCupLongPress
     * from an item's edit action, onSelectedCupChanged from deleting the selected cup, and
     * onDismiss from a backdrop tap.
     */
    public interface CupsListener {
        public void onCustomCupSelected();
        public void onCupChosen(Cup cup);
        public void onCupLongPress(Cup cup);
        public void onSelectedCupChanged(Cup cup);
        public void onDismiss();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = null;
        try {
            root = inflater.inflate(R.layout.cup_settings_fragment, container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            viewCreateFailed = true;
            ErrorDialog ad = new ErrorDialog(getActivity());
            ad.show();
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the Dialog exists, for the frameless transparent style to
        // apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_theme_transparent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!viewCreateFailed) {
            setupViews();
        }
    }

    @Override
    public void onStart() {
        try {
            // A failure anywhere in starting dismisses the dialog rather than crashing it; a
            // failing dismiss is only logged.
            super.onStart();
            if (!viewCreateFailed) {
                GoogleAnalyticsHelper.sendScreenViewWithDebug(getContext(), "CupsChooser");

                Dialog dialog = getDialog();
                if (dialog != null) {
                    int width = ViewGroup.LayoutParams.MATCH_PARENT;
                    int height = ViewGroup.LayoutParams.MATCH_PARENT;
                    // A full-screen window lets the root frame catch every tap outside the list
                    // and treat it as a dismissal.
                    dialog.getWindow().setLayout(width, height);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                dismiss();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    public void setListener(CupsListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        FrameLayout root = (FrameLayout) getView().findViewById(R.id.cup_setting_frame);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from dismiss are ignored so that onDismiss still reaches the listener.
                try {
                    dismiss();
                } catch (Exception ex) {
                    //ignore
                }

                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        setupRecyclerView();
        setupTip();
    }

    /**
     * The add tip (flag "CupAddTip") comes first. Only once its flag is false is the setting tip
     * ("CupSettingTip") considered, and when both flags are false the layout is hidden. Both flags
     * default to true, so a fresh install shows the add tip.
     */
    private void setupTip() {
        tipLayout = (RelativeLayout) getView().findViewById(R.id.tip_layout);
        boolean showAddTip = Preferences.getInstance(getContext()).getBoolean("CupAddTip", true);
        ImageButton closeTip = (ImageButton) getView().findViewById(R.id.close_tip);
        // MULTIPLY darkens the close icon's existing colours rather than replacing them.
        closeTip.getDrawable().setColorFilter(Color.parseColor("#7F000000"), PorterDuff.Mode.MULTIPLY);
        TextView tipTextView = (TextView) getView().findViewById(R.id.tip_text);
        if (showAddTip) {
            tipTextView.setText(R.string.choose_cup);
            closeTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipLayout.setVisibility(View.GONE);
                    Preferences.getInstance(getContext()).setBoolean("CupAddTip", false);
                }
            });
        } else {
            boolean showSettingTip = Preferences.getInstance(getContext()).getBoolean("CupSettingTip", true);
            if (showSettingTip) {
                tipTextView.setText(R.string.cup_setting_tip);
                closeTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipLayout.setVisibility(View.GONE);
                        Preferences.getInstance(getContext()).setBoolean("CupSettingTip", false);
                    }
                });
            } else {
                tipLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the list, its adapter callbacks, the click and long-click handling and the
     * drag-to-reorder helper. It depends on getView() being non-null, which onActivityCreated
     * ensures by checking viewCreateFailed.
     */
    private void setupRecyclerView() {
        cupsRecyclerView = (RecyclerView) getView().findViewById(R.id.cups_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cupsRecyclerView.setLayoutManager(layoutManager);

        CupListAdapter adapter = new CupListAdapter(getContext(), new CupListAdapter.CupItemActionListener() {
            @Override
            public void onDeleteClick(RecyclerView.ViewHolder viewHolder) {
                // NO_POSITION means the holder is no longer bound to an item, so the action is
                // dropped.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                CupListAdapter adapter1 = (CupListAdapter) cupsRecyclerView.getAdapter();

                //minus 1 to skip custom cup
                Cup cup = adapter1.getItems().remove(position - 1);

                // If the deleted cup was the selected one, the selection moves to the first
                // remaining cup. For example, with cups [A, B, C] and A selected, deleting
                // position 1 removes index 0 and makes B both the stored and the highlighted
                // selection. getCupId is a string and is parsed before the comparison.
                Preferences pref = Preferences.getInstance(getContext());
                if (cup.getId() == Integer.valueOf(pref.getCupId())) {
                    Cup firstCup = adapter1.getItems().get(0);
                    pref.setCupId(firstCup.getId() + "");
                    adapter1.setSelectedId(firstCup.getId());
                    if (listener != null) {
                        listener.onSelectedCupChanged(firstCup);
                    }
                }

                // A full refresh is used because every later position shifts and the selection
                // highlight may also have moved.
                adapter1.notifyDataSetChanged();
                // The cup row is deleted from the database, and saveCups then writes the shortened
                // order.
                WaterDBManager.getInstance().deleteCup(getContext(), cup.getId());

                saveCups();

                // Any editing action counts as having learned the setting tip.
                hideSettingTip();

                TrackerLog.getInstance(getContext()).logToService("Delete cup at " + position + ":" +
                        cup.getImage() + " " + cup.getCapacity());

                GoogleAnalyticsHelper.sendEvent(getContext(), "CupsChooser", "Action", "Delete");
            }

            @Override
            public void onEditClick(RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                CupListAdapter adapter = (CupListAdapter) cupsRecyclerView.getAdapter();
                // The edit action goes out through onCupLongPress; this is the only place that
                // callback is called.
                Cup cup = adapter.getCupAt(position);
                if (cup != null && listener != null) {
                    listener.onCupLongPress(cup);
                }
            }
        });

        List<Cup> cups = CupOrderHelper.loadOrder(getContext());

        adapter.setItems(cups);

        // Integer.valueOf throws NumberFormatException on non-numeric text, so the stored cup id
        // must be a number.
        int selectedId = Integer.valueOf(Preferences.getInstance(getContext()).getCupId());
        adapter.setSelectedId(selectedId);

        cupsRecyclerView.setAdapter(adapter);

        cupsRecyclerView.addItemDecoration(new CupItemDecoration(getContext()));

        ItemClickSupport.addTo(cupsRecyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        //click on empty white spaces.
                        if (position == RecyclerView.NO_POSITION)
                            return;

                        // Without a listener every tap is ignored, including the settings entry's
                        // toggle of edit mode.
                        if (listener == null) {
                            return;
                        }

                        if (position == 0) {
                            //touch add custom cup.
                            try {
                                dismiss();
                            } catch (Exception ex) {
                                //ignore
                            }

                            listener.onCustomCupSelected();

                            TrackerLog.getInstance(getContext()).logToService("Touch custom cup");

                            GoogleAnalyticsHelper.sendEvent(getContext(), "CupsChooser", "Action", "CustomCup");

                        } else if (position == cupsRecyclerView.getAdapter().getItemCount() - 1) {
                            //touch add cups setting
                            Log.d("CupFragment", "setting item clicked");
                            toggleEditMode();

                        } else {
                            CupListAdapter cupAdapter = (CupListAdapter) recyclerView.getAdapter();
                            // In edit mode, tapping a cup only leaves edit mode and does not
                            // choose it.
                            if (cupAdapter.isEditable()) {
                                cupAdapter.setEditable(false);
                            } else {

                                try {
                                    dismiss();
                                } catch (Exception ex) {
                                    //ignore
                                }

                                Cup cup = cupAdapter.getCupAt(position);

                                listener.onCupChosen(cup);

                                TrackerLog.getInstance(getContext()).logToService("Touch cup at " + position + ":" +
                                        cup.getImage() + " " + cup.getCapacity());

                                hideAddTip();

                                GoogleAnalyticsHelper.sendEvent(getContext(), "CupsChooser", "Action", "AddCup");
                                // The event label is the tapped adapter position as text, for
                                // example "3" for the third cup, since cups start at position 1.
                                GoogleAnalyticsHelper.sendEvent(getContext(), "CupsChooser", "AddCup", "" + position);
                            }
                        }
                    }
                })
                .setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                        //skip empty space, custom cup and setting item.
                        if (position <= 0 || position == recyclerView.getAdapter().getItemCount() - 1)
                            return true;

                        CupListAdapter cupAdapter = (CupListAdapter) cupsRecyclerView.getAdapter();

                        if (cupAdapter.getItems().size() > 0) {
                            if (!cupAdapter.isEditable()) {
                                cupAdapter.setEditable(true);
                            }
                        }
                        else {
                            if (cupAdapter.isEditable()) {
                                cupAdapter.setEditable(false);
                            }
                        }
                        return true;
                    }
                });


        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.START | ItemTouchHelper.END, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                CupListAdapter adapter = (CupListAdapter) recyclerView.getAdapter();

                //disable swap if there is only one cup, or the item to move is the custom cup or setting.
                if (adapter.getItems().size() == 1 || viewHolder.getAdapterPosition() == 0 ||
                        viewHolder.getAdapterPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                    return makeMovementFlags(0, 0);
                } else {
                    return super.getMovementFlags(recyclerView, viewHolder);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();

                // don't move onto the custom cup or the setting item.
                if (to == 0 || to == recyclerView.getAdapter().getItemCount() - 1) {
                    return false;
                }

                Log.d("CupsFragment", "Move item form " + from + " to " + to);
                CupListAdapter adapter = (CupListAdapter) cupsRecyclerView.getAdapter();
                // Adapter positions are converted to list indices by subtracting 1, and the cup is
                // moved one step at a time. For example, moving from 1 to 3 swaps indices (0,1)
                // and then (1,2), so the cup ends at index 2, which is position 3. Moving from 3
                // to 1 swaps (2,1) and then (1,0).
                if (from < to) {
                    for (int i = from - 1; i < to - 1; i++) {
                        Collections.swap(adapter.getItems(), i, i + 1);
                    }
                } else {
                    for (int i = from - 1; i > to - 1; i--) {
                        Collections.swap(adapter.getItems(), i, i - 1);
                    }
                }

                // notifyItemMoved takes adapter positions, not list indices, because the fixed
                // entries take part in the layout.
                adapter.notifyItemMoved(from, to);

                // ItemTouchHelper calls onMove each time the dragged cup passes a neighbour, so
                // one long drag saves the order several times.
                saveCups();

                hideSettingTip();

                TrackerLog.getInstance(getContext()).logToService("Move cup from " +
                        from + " to " + to);

                GoogleAnalyticsHelper.sendEvent(getContext(), "CupsChooser",
                        "Action", "Swap");
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int i) {
                // Highlights the item while it is dragged. getResources throws when the fragment
                // is detached, so a literal colour is used as the fallback.
                if (i != ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.gray_e7));
                    } catch (Exception ex) {
                        viewHolder.itemView.setBackgroundColor(Color.parseColor("#E7E7E7"));
                    }
                }
                super.onSelectedChanged(viewHolder, i);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                try {
                    // Restores the normal background when the drag ends, with the same fallback as
                    // onSelectedChanged.
                    viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.gray_fa));
                } catch (Exception ex) {
                    viewHolder.itemView.setBackgroundColor(Color.parseColor("#FAFAFA"));
                }
                super.clearView(recyclerView, viewHolder);
            }
        });

        touchHelper.attachToRecyclerView(cupsRecyclerView);
    }

    /**
     * With cups present this flips edit mode; with an empty list it can only turn edit mode off.
     */
    private void toggleEditMode() {
        CupListAdapter cupAdapter = (CupListAdapter) cupsRecyclerView.getAdapter();
        //leave edit mode if there are no cups.
        if (cupAdapter.getItems().size() > 0) {
            if (!cupAdapter.isEditable()) {
                cupAdapter.setEditable(true);
            }
            else {
                cupAdapter.setEditable(false);
            }
        }
        else {
            if (cupAdapter.isEditable()) {
                cupAdapter.setEditable(false);
            }
        }
    }

    /**
     * The tip layout is shared between both hints. If the add tip is on screen (both flags still
     * true), an edit hides the layout but clears only CupSettingTip, so the add tip shows again
     * the next time the dialog opens.
     */
    private void hideSettingTip() {
        if (Preferences.getInstance(getContext()).getBoolean("CupSettingTip", true)) {
            if (tipLayout.getVisibility() == View.VISIBLE) {
                tipLayout.setVisibility(View.GONE);
                Preferences.getInstance(getContext()).setBoolean("CupSettingTip", false);
            }
        }
    }

    /**
     * Clears the add tip only while its flag is still true. When the setting tip is the one
     * showing, the flag check fails and choosing a cup leaves it visible.
     */
    private void hideAddTip() {
        if (Preferences.getInstance(getContext()).getBoolean("CupAddTip", true)) {
            if (tipLayout.getVisibility() == View.VISIBLE) {
                tipLayout.setVisibility(View.GONE);
                Preferences.getInstance(getContext()).setBoolean("CupAddTip", false);
            }
        }
    }

    /**
     * Needs setupViews to have run first; before that cupsRecyclerView is null.
     */
    public void refreshAdapter() {
        ((CupListAdapter) cupsRecyclerView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Persists the adapter's item list, which holds only the real cups without the custom and
     * settings entries.
     */
    private void saveCups() {
        CupListAdapter cupAdapter = (CupListAdapter) cupsRecyclerView.getAdapter();
        CupOrderHelper.saveOrder(getContext(), cupAdapter.getItems());
    }

}
