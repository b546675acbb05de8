/*
 * Shows the privacy policy page inside a WebView and hides a progress bar once loading reaches 100
 * percent. Links tapped in the page load in the same WebView. The back key returns to
 * SettingActivity rather than moving back through the page history.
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
import com.seltavio.drinkwaterpro.SettingActivity;

public class PrivacyPolicyActivity extends BaseActivity {
	private static boolean openInBrowser = false;
	private WebView webView;
	private ProgressBar progressBar;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		if (contentFailed) {
			return;
		}

		progressBar = (ProgressBar) findViewById(R.id.More_pb);
		webView = (WebView) findViewById(R.id.More_webView);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only the final value hides the bar, so a page that never reaches 100 keeps it
				// visible.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			};
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every tapped link inside this
				// WebView instead of passing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings webSettings = webView.getSettings();
		// The WebView is told not to store entered passwords or form input.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webView.loadUrl("http://www.waterapp.example/privacypolicy.html");

		if (openInBrowser) {
			openUrl("http://www.waterapp.example/privacypolicy.html");
			openInBrowser = false;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves the screen, even when the WebView has pages in its history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW, in its own task because of
	 * FLAG_ACTIVITY_NEW_TASK. startActivity throws ActivityNotFoundException if no app can handle
	 * the intent.
	 */
	public void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setData(uri);
		startActivity(it);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "PrivacyPolicy");
	}
}
