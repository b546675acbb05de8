/*
 * Shows a help page inside a WebView and sends the user to the settings screen when Back is
 * pressed. onCreate first sets up a chrome client that hides the progress bar once loading reaches
 * 100, and a view client that opens each followed link in the same WebView. It then turns off
 * saved passwords and form data and starts loading the page. onStart reports a screen view to
 * analytics.
 */
package com.seltavio.drinkwaterpro.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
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

public class FAQActivity extends BaseActivity
{
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		// When the inherited contentFailed flag is set, setup stops right after the layout, so
		// webView and progressBar remain null.
		if (contentFailed) {
			return;
		}
		
		progressBar = (ProgressBar) findViewById(R.id.More_pb);
		webView = (WebView) findViewById(R.id.More_webView);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				//The progress meter disappears when we reach 100%
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}
		});

		// 不保存密码和表单数据
		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);

		String url = "http://app.example/FAQ.html";

		webView.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does not step through the WebView's page history; it goes straight to settings
			// and finishes this activity.
			returnToSettings();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void returnToSettings() {
		Intent intent = new Intent(this, SettingActivity.class);

		startActivity(intent);
		this.finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "FAQ");
	}
}
