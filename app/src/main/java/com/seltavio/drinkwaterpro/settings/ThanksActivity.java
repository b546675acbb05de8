/*
 * Shows a thanks web page in a WebView, hiding the progress bar once loading reaches 100 and
 * keeping followed links inside the same WebView. When the static urlPending flag is set, the page
 * is also opened once in an external viewer and the flag is cleared, so later creations skip that
 * step. The back key returns to LanguageSettingActivity.
 */
package com.seltavio.drinkwaterpro.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;

public class ThanksActivity extends BaseActivity {
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Static, so its value is shared by every instance and outlives a finished activity; onCreate
	 * reads it and clears it.
	 */
	private static boolean urlPending = false;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);	
		if (contentFailed) {
			return;
		}
		
	    progressBar = (ProgressBar) this.findViewById(R.id.More_pb);      
	    webView = (WebView) this.findViewById(R.id.More_webView);
	    webView.setWebChromeClient(new WebChromeClient() {
	        public void onProgressChanged(WebView view, int progress)   {
	            if(progress == 100){
	            	progressBar.setVisibility(View.GONE);
	            }
	        }    
		});         
		webView.setWebViewClient(new WebViewClient() {
	        // Loading the URL here and returning true keeps navigation in this WebView instead of
	        // handing links to another app.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	view.loadUrl(url);
	            return true;
	        }

	    });
		
		WebSettings webSettings = webView.getSettings();
		// Password and form-data saving are switched off for pages shown here.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		
		webView.loadUrl("http://thanks-page.example/language/thanks.html");
		if (urlPending) {
			openExternalUrl("http://thanks-page.example/language/thanks.html");
			urlPending = false;
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToLanguageSettings();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	private void returnToLanguageSettings() {
		Intent intent = new Intent(ThanksActivity.this, LanguageSettingActivity.class);
		startActivity(intent);
	    finish();
	}

	public void openExternalUrl(String url) {
		Uri uri = Uri.parse(url);
	
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);
		startActivity(intent);
	}
	@Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "Thanks");
    }

}
