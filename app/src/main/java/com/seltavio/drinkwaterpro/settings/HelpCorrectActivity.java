/*
 * Collects pairs of present text and suggested replacement, shows each saved pair as a removable
 * row, and sends all pairs in an email. The continue button only adds a pair. The send button adds
 * the current pair when both fields are filled and then builds a send intent. The history list and
 * the row views stay in step: adding appends to both, and a confirmed delete removes from both.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.AppUtils;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;

import java.util.ArrayList;
import java.util.Locale;

public class HelpCorrectActivity extends BaseActivity{
	private EditText presentInput;
	private EditText suggestInput;
	private LinearLayout historyList;
	private Button continueButton;
	private Button sendButton;
	/**
	 * Formatted pair strings in the order they were added, used as the email body. Removal is by
	 * value, so when two entries are identical the first one is removed.
	 */
	private ArrayList<String> history;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help_correct);
		// Order matters: the listeners created in setupButtons read the views and the history that
		// these two calls set up.
		bindViews();
		initHistory();
		setupButtons();
	}

	public void bindViews() {
		presentInput = (EditText) findViewById(R.id.old_string);
		suggestInput = (EditText) findViewById(R.id.new_string);
		historyList = (LinearLayout) findViewById(R.id.history_list);
		continueButton = (Button) findViewById(R.id.continue_report);
		sendButton = (Button) findViewById(R.id.send);
	}
	
	public void setupButtons() {
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.help_us_correction));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		continueButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both fields are trimmed, so input of only whitespace counts as empty and gets
				// the matching tip. The present field is checked first.
				String oldStr = presentInput.getText().toString().trim();
				String newStr = suggestInput.getText().toString().trim();
				if(oldStr.equals("")){
					Toast.makeText(HelpCorrectActivity.this, R.string.input_present_tip, Toast.LENGTH_SHORT).show();
				}
				else if(newStr.equals("")){
					Toast.makeText(HelpCorrectActivity.this, R.string.input_suggest_tip, Toast.LENGTH_SHORT).show();
				}
				else{
					addHistory(oldStr, newStr);
				}
			}});
		sendButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				String oldStr = presentInput.getText().toString().trim();
				String newStr = suggestInput.getText().toString().trim();
				// With no saved pairs the current pair is required, so a report with no pairs is
				// never sent.
				if(history.size() == 0){
					if(oldStr.equals("")){
						Toast.makeText(HelpCorrectActivity.this, R.string.input_present_tip, Toast.LENGTH_SHORT).show();
					}
					else if(newStr.equals("")){
						Toast.makeText(HelpCorrectActivity.this, R.string.input_suggest_tip, Toast.LENGTH_SHORT).show();
					}
					else{
						addHistory(oldStr, newStr);
						sendEmail();
					}
				}
				else{
					// With saved pairs, a half-filled current pair is dropped without a tip, and
					// only the saved pairs are sent.
					if (!oldStr.equals("") && !newStr.equals("")) {
						addHistory(oldStr, newStr);
					}
					sendEmail();
				}
			}});
	}
	
	public void initHistory(){
		history = new ArrayList<String>();
	}
	
	/**
	 * Inflates one row for a saved pair and makes the list visible. The delete icon asks for
	 * confirmation first. On OK the row and its string are removed together, and the list is
	 * hidden again once its last row is gone.
	 */
	private void addHistoryView(final String item){
		historyList.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent; addView attaches the row afterwards.
		final View itemView = inflater.inflate(R.layout.help_us_correct_item, null);
		TextView textView = (TextView) itemView.findViewById(R.id.input_history);
		ImageView delete = (ImageView) itemView.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(HelpCorrectActivity.this);
				alertDialog.setMessage(getString(R.string.delete_tip));
				alertDialog.setPositiveButton(getString(R.string.btnOK), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	historyList.removeView(itemView);
	                	history.remove(item);
	                	if(historyList.getChildCount() == 0){
	                		historyList.setVisibility(View.GONE);
	                	}
	                }
	            });
				alertDialog.setNegativeButton(getString(R.string.btnCancel), null);
				alertDialog.create().show();
			}
			
		});
		textView.setText(item);
		historyList.addView(itemView);
	}
	
	/**
	 * Clears both inputs and stores the pair as two lines, each tagged with a localized label.
	 * Example: "abc" and "xyz" give abc(P), a newline, then xyz(S), where P and S are the present
	 * and suggest strings.
	 */
	private void addHistory(String oldStr, String newStr){
		presentInput.setText("");
		suggestInput.setText("");
		//set history
		StringBuffer inputHistory = new StringBuffer();
		inputHistory.append(oldStr).append("(").append(getString(R.string.present))
				.append(")");
		inputHistory.append("\n").append(newStr).append("(").append(getString(R.string.suggest))
				.append(")");
		history.add(inputHistory.toString());
		
		addHistoryView(inputHistory.toString());
    }
	
	/**
	 * Fills the localized intro with the UI locale written as display name plus language_country,
	 * then appends each non-empty pair after a blank line. Example: for an English US locale the
	 * intro receives English(en_US). The subject gets only the display language.
	 */
	private void sendEmail(){
		 Locale systemLocal = getResources().getConfiguration().locale;
		
		 StringBuffer inputHistory = new StringBuffer();
		 inputHistory.append(getString(R.string.set_help_us_correct_content,
				    systemLocal.getDisplayLanguage(systemLocal)+"("+systemLocal.getLanguage()+"_"+systemLocal.getCountry()+")"
				    ));

		 for(int i = 0; i < history.size(); i++) {
			 if(!history.get(i).equals("")) {
			     inputHistory.append("\n\n").append(history.get(i));
			 }
		 }

		 String mailAddress = getString(R.string.mailAddress);
		 try {
    		 Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.set_help_us_correct_title,
            		systemLocal.getDisplayLanguage(systemLocal)));
            i.putExtra(Intent.EXTRA_TEXT, inputHistory.toString());
            // When AppUtils reports the mail app as installed, the intent is pinned to that
            // package. If that launch finds no activity, the catch block sends the same content
            // without a package, so any app that handles plain-text sends can answer.
            if(AppUtils.isGmailInstalled(this)){
        		i.setPackage("com.google.android.gm");
        	} 
            startActivity(i);
		 }catch(ActivityNotFoundException e) {
			 e.printStackTrace();
    		Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.set_help_us_correct_title,
            		systemLocal.getDisplayLanguage(systemLocal)));
            i.putExtra(Intent.EXTRA_TEXT, inputHistory.toString());
            startActivity(i);
 		 }
	}

	/**
	 * Back and Up both open LanguageSettingActivity explicitly and finish this screen, so unsent
	 * pairs are discarded.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToLanguageSettings();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			returnToLanguageSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "HelpCorrectActivity");
	}

	private void returnToLanguageSettings() {
		Intent intent = new Intent(this, LanguageSettingActivity.class);
		startActivity(intent);
		finish();
	}
}
