/*
 * Shows the About page bundled in app assets in a WebView under a title bar with a back button.
 * onCreate sets the layout and then calls setupAll. The overrides here need setupViews to have
 * found the views before setupListeners and setupData use them. Links tapped inside the page are
 * handed to external apps rather than loaded in the WebView.
 */
package com.velsatia.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.widgets.TextViewTypeFaced;

public class AboutActivity extends BaseActivity {
	WebView webView;
	TextViewTypeFaced categoryTitle;
	ImageView backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		setupAll();

		BaseApplication application = (BaseApplication) getApplication();
		// AppTracker
		application.getTracker(BaseApplication.TrackerName.APP_TRACKER);
	}

	@Override
	protected void onStart() {
		super.onStart();
		trackScreen("Privacy Page");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A failure while looking up or casting the views only prints a stack trace.
	 */
	@Override
	public void setupViews() {
		super.setupViews();
		try {
			webView = (WebView) findViewById(R.id.webView);
			backButton = (ImageView) findViewById(R.id.imageViewBack);
			categoryTitle = (TextViewTypeFaced) findViewById(R.id.textViewCategory);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setupListeners() {
		super.setupListeners();
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void setupData() {
		super.setupData();
		showAboutPage();
	}

	private void showAboutPage() {
		setupWebView();
	}


	private void setupWebView() {
		webView.setVisibility(View.VISIBLE);
		categoryTitle.setText("About Us");
		categoryTitle.setVisibility(View.VISIBLE);
		// Creates the legacy cookie sync singleton for this context before syncing it.
		CookieSyncManager.createInstance(webView.getContext());
		CookieSyncManager.getInstance().sync();

		// Built-in zoom controls are off, while setSupportZoom keeps pinch zoom available. Wide
		// viewport with overview mode fits the page width to the screen.
		webView.getSettings().setBuiltInZoomControls(false);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new AboutWebViewClient());
		webView.loadUrl("file:///android_asset/AboutUs/about_mobileapp.html");
		// Sets the starting zoom to the WebView's current scale as a percentage, so a scale of 1.5
		// gives 150.
		webView.setInitialScale((int) (100 * webView.getScale()));
	}

	class AboutWebViewClient extends WebViewClient {
		/**
		 * Returns true for every URL, so the WebView never navigates itself. mailto links open a
		 * send-to intent and anything else opens a view intent. When no app handles the intent,
		 * the tap is dropped after a stack trace.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {


			try {
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(intent);
				}
				else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (url.contains("file://")) {
				categoryTitle.setText("About Us");
			}
			else {
				categoryTitle.setText(url);
			}
		}
	}
}
