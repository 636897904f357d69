package com.sellenor.afriquelive;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellenor.afriquelive.uiutils.ViewUtilities;

/**
 * Shows an article's web page (extra url) in a WebView, under the article's title (extra title,
 * else its category).
 */
public class FeedWebActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_web);
		ViewUtilities.updateStatusBarColor(this);

		String url = null, title = null, category = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			title = extras.getString("title");
			category = extras.getString("category");
		}
		// An empty title falls back to the category; with neither, the activity keeps its own
		// label.
		if (title != null && !title.equals(""))
			setTitle(title);
		else if (category != null)
			setTitle(category);

		mWebView = (WebView) findViewById(R.id.feed_webview);
		// Links followed from the page stay in this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Without a url the WebView stays blank.
		if (url != null && !url.equals(""))
			mWebView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and leaves the activity only when there is none.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return;
		}
		super.onBackPressed();
	}
}
