/*
 * Shows the drink log as a list of records grouped under per-day header rows, and lets the user
 * edit or delete a record. Records are read from WaterDBManager in pages of 300 into the records
 * field. Each load posts message 1 to RecordsHandler, which calls updateList to rebuild the
 * adapter items. Tapping a record snapshots its capacity and time and opens RecordEditorDialog,
 * which can pass through a time picker and back. Edits and deletes go through CupRecordManager and
 * are followed by reloadAll.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.adapter.CupLogAdapter;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.RecordEditorDialog;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.intake.CupRecordManager;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.xlist.XListView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordsFragment extends BaseFragment
{
    private TextView emptyText;
    private XListView listView;
    List<DrinkRecord> records;
    int selectedPosition;
    private Preferences settings;
    private CupRecordManager dataStore;
    private int page;
    private int totalCount;

    /**
     * Capacity and time of the tapped record, taken before editing; they restore the record when
     * the editor is dismissed and decide whether a save changed anything.
     */
    private double selectedCapacity;
    private String selectedTime;

    /**
     * Created at field init, so it is bound to the Looper of the thread that constructs the
     * fragment; each load posts to it instead of touching views directly.
     */
    private final RecordsHandler handler = new RecordsHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

    	dataStore = new CupRecordManager();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.record_list;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Init.
        if (!viewCreateFailed) {
        	
         	settings = new Preferences(getActivity());
        	
        	setHasOptionsMenu(true);

        	emptyText = (TextView) getView().findViewById(R.id.no_records_text);
            
        	listView = (XListView) getView().findViewById(R.id.record_list);
        	
        	// Both pull gestures start off; updateList turns pull-to-load on only while fewer
        	// records are loaded than totalCount.
        	listView.setPullRefreshEnable(false);
        	listView.setPullLoadEnable(false);
        	listView.setXListViewListener(new XListView.XListViewListener() {
				
				@Override
				public void onRefresh() {
				}
				
				@Override
				public void onLoadMore() {
					GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "RecordList", "LoadMore", 0l);
					
					// page is advanced before loading, so loadPage fetches the next page and
					// appends it to what records already holds.
					page++;
					loadPage();
				}
			});
        	
            records = new ArrayList<DrinkRecord>();
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                	GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "RecordMenu", "Tap", 0l);
                	activity.openContextMenu(listView);
                	
                	// The list view returns its adapter wrapped. These casts assume the wrapped
                	// one is the CupLogAdapter set in updateList.
                	HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter)listView.getAdapter();
                	CupLogAdapter adapter = (CupLogAdapter)wrapperAdapter.getWrappedAdapter();

            		// Converts the list position to an adapter index by subtracting header rows,
            		// and ignores taps that fall outside the adapter's range.
            		if (position - listView.getHeaderViewsCount() <= adapter.getCount() - 1 &&
            				position - listView.getHeaderViewsCount() >= 0) {
            			Object obj = adapter.getItem(position - listView.getHeaderViewsCount());
            			// Per-day header rows are HashMaps, so only DrinkRecord items open the
            			// editor.
            			if (obj instanceof DrinkRecord) {
            				selectedPosition = position;
            				DrinkRecord r = (DrinkRecord) obj;
            				selectedCapacity = r.getCapacity();
            				selectedTime = r.getTime();
            				showEditDialog(r);
            			}
            		}
                }

            });

        	// Load all
        	resetAndLoad();
        }
    }

    private void resetAndLoad() {
    	
		// totalCount is what updateList compares the loaded size against to decide whether more
		// pages exist.
		totalCount = WaterDBManager.getInstance().getDrinkRecordCount(getActivity());
		
		Log.e("RecordsFragment", "page:" + page);
		
		// Starts from the first page; loadPage appends to records rather than replacing them.
		page = 0;
    	
		loadPage();
    }
    
    protected void loadPage() {
    	
		// A null result adds nothing, but the list is still refreshed through the handler.
		List<DrinkRecord> list = WaterDBManager.getInstance().getDrinkRecordsPage(getActivity(), page, 300);
		if (list != null) {
			records.addAll(list);
		}

		// updateList runs later from the handler rather than inline.
		handler.sendEmptyMessage(1);
    }
    
    private void reloadAll() {
        totalCount = WaterDBManager.getInstance().getDrinkRecordCount(getActivity());
        // Re-reads page 0 with the number of records already loaded as the size argument, so after
        // an edit or delete the list keeps the span the user had paged through. The size is read
        // before records is cleared.
        List<DrinkRecord> list = WaterDBManager.getInstance().getDrinkRecordsPage(getActivity(), 0, records.size());
    	records.clear();
		if (list != null && list.size() > 0) {
			records.addAll(list);
		}

		handler.sendEmptyMessage(1);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    	super.onCreateOptionsMenu(menu, menuInflater);
    	if(getActivity()!=null){
    		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.drink_log));
    	}
    }
    
    private void showTimePicker(final DrinkRecord record) {
    	
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	// Record times are stored as HH:mm text; if parsing fails, cal keeps the current time and
    	// the picker opens at now.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH); 
    	Calendar cal = Calendar.getInstance();
    	try
    	{
    		cal.setTime(sdf.parse(record.getTime()));
    	}
    	catch (ParseException e)
    	{
    		e.printStackTrace();
    	}
    	int selectHour = cal.get(Calendar.HOUR_OF_DAY);
    	int selectMinute = cal.get(Calendar.MINUTE);

    	// Falls back to a 24-hour picker when the preference is unset.
    	boolean clock24key = sp.getBoolean("clock24key", true);
    	
    	SimpleTimePickerDialog dialog = new SimpleTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

    		@Override
    		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    			Calendar cal = Calendar.getInstance();
    			cal.set(Calendar.HOUR_OF_DAY, view.getCurrentHour().intValue());
    			cal.set(Calendar.MINUTE, view.getCurrentMinute().intValue());
    				
    			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    			String time = sdf.format(cal.getTime());
    			// The record is changed in place, so the reopened editor shows the new time; its
    			// dismiss paths restore selectedTime if the edit is not kept.
    			record.setTime(time);
    			
    			showEditDialog(record);
    		}
    	}, selectHour, selectMinute, clock24key);
    	
    	// For a record dated today, the picker cannot go past the current time.
    	if (record.getDate().equals(settings.getCurrentDate())) {
    		Calendar calendar = Calendar.getInstance();
			dialog.setMaxTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    	}
		
    	// Setting a time, clicking a button and cancelling all return to the editor for the same
    	// record.
    	dialog.setClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showEditDialog(record);
			}
		});
    	
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				showEditDialog(record);
			}
		});

		trackDialog(dialog);
    }
    
    protected void showEditDialog(final DrinkRecord record) {
    	if (getActivity() == null){
    		return;
    	}
    	
        RecordEditorDialog editor = new RecordEditorDialog(getActivity(), record, new RecordEditorDialog.Listener() {
			
			@Override
			public void onRecordSaved(DrinkRecord input) {
				// Writes to the store only when capacity or time differs from the snapshot taken
				// on tap; an unchanged save does nothing.
				if (input.getCapacity() != selectedCapacity ||
	                    !input.getTime().equals(selectedTime)) {
                    saveRecord(input);
				}
			}
			
			@Override
			public void onDeleteClicked() {
                confirmDelete(record);
			}
			
			@Override
			public void onCopyClicked() {
			}
			
			@Override
			public void onTimeClicked() {
                showTimePicker(record);
			}
		}, false);
    	
    	// Puts the snapshot values back, so changes the editor or time picker made in place do not
    	// stay in the list's record object.
    	editor.setClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				record.setCapacity(selectedCapacity);
                record.setTime(selectedTime);
			}
		});
        
    	editor.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				record.setCapacity(selectedCapacity);
                record.setTime(selectedTime);
			}
		});
    	
    	trackDialog(editor);
    }
    
    protected void saveRecord(DrinkRecord record) 
    {
    	dataStore.updateCupRecord(record);
        // The reload follows the update so the rows and per-day totals reflect the new values.
        reloadAll();
    }
    
    private void confirmDelete(final DrinkRecord record) {
    	if (getActivity() == null) {
    		return;
    	}
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());  		
		dialog.setTitle(R.string.areyousure);
		dialog.setMessage(R.string.deletethislogo);
		dialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRecord(record);
			}
		})	
		.setNegativeButton(R.string.btnCancel, null);
		trackDialog(dialog.create());
    }
    
    private void deleteRecord( DrinkRecord record ) {
    	if(getActivity()==null){
    		return;
    	}
    	dataStore.deleteCupRecord(record);
    	reloadAll();
    }

    @Override
    public void onStart() 
    {
        super.onStart();
		GoogleAnalyticsHelper.sendScreenViewWithDebug(getActivity(), "Home(Records)");
    }
    
    @Override
    public void onPause() {
    	super.onPause();

        if (viewCreateFailed) {
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    public void updateList() {
    	if (getActivity() == null) {
    		return;
    	}
    	
    	// A null or empty list shows the no-records text instead of the list.
    	if (records != null && records.size() != 0) {
        	emptyText.setVisibility(View.GONE);
        	listView.setVisibility(View.VISIBLE);
        	
    		if (records.size() < totalCount) {
            	listView.setPullLoadEnable(true);
    		} else {
            	listView.setPullLoadEnable(false);
    		}
    		
    		List<Object> list = new ArrayList<Object>();
    		HashMap<String, String> map;
    		String date = null;
    		
    		// Per-date totals come from the database, not from summing the loaded records, so a
    		// header can show a full day even when only part of it is loaded.
    		HashMap<String, Double> daily = WaterDBManager.getInstance().getDailyTotals(getActivity());
    		
    		for(DrinkRecord record: records) {
    			// A header map is inserted each time the date changes from the previous record.
    			// For example, records dated A, A, B produce header A, two records, header B, one
    			// record.
    			if (date == null || !date.equals(record.getDate())) {
    				date = record.getDate();
    				
    				map = new HashMap<String, String>();
    				map.put("Date", date);
    				map.put("Total", "" + daily.get(date));
    				list.add(map);
    			}
    			list.add(record);
    		}
    		// The first build creates the adapter; later builds reuse it through the header
    		// wrapper that the list view returns.
    		if(listView.getAdapter() == null){
	    		CupLogAdapter adapter = new CupLogAdapter(getActivity(), list, settings);
	        	listView.setAdapter(adapter);
    		}else{
    			HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter)listView.getAdapter();
            	CupLogAdapter adapter = (CupLogAdapter)wrapperAdapter.getWrappedAdapter();
				adapter.setItems(list);
				adapter.notifyDataSetChanged();
    		}
        } else {
        	emptyText.setVisibility(View.VISIBLE);
        	listView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the fragment weakly, so a queued message does not keep a destroyed fragment in memory;
     * a cleared reference drops the message.
     */
    private static class RecordsHandler extends Handler {
    	WeakReference<RecordsFragment> fragmentRef;
    	
    	public RecordsHandler (RecordsFragment fragment) {
    		this.fragmentRef = new WeakReference<RecordsFragment>(fragment);
    	}

        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
        	RecordsFragment fragment = fragmentRef.get();
        	if (fragment == null) {
        		return;
        	}
        	
        	switch(msg.what) {
        	case 1:
        		fragment.updateList();
        		break;
        	}
        }

    };

}
