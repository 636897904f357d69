/*
 * Builds its screen in code from the intent extras the Builder set: a coloured bar with a close
 * mark, the title and the page URL, over a WebView that loads the URL when one was given. The bar
 * has no back, forward or menu icons and there is no progress bar, where the library's toolbar
 * offers back, forward and a menu.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the FinestWebView library's activity: a title bar (title, the page URL when asked
 * and a close button) over a WebView showing the page FinestWebView.Builder.show was given.
 */
public class FinestWebViewActivity extends Activity {

	private TextView mTitleView;
	private TextView mUrlView;
	private boolean mUpdateTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra(FinestWebView.EXTRA_URL);
		int toolbarColor = intent.getIntExtra(FinestWebView.EXTRA_TOOLBAR_COLOR, Color.DKGRAY);
		int titleColor = intent.getIntExtra(FinestWebView.EXTRA_TITLE_COLOR, Color.WHITE);
		int iconColor = intent.getIntExtra(FinestWebView.EXTRA_ICON_COLOR, titleColor);
		mUpdateTitle = intent.getBooleanExtra(FinestWebView.EXTRA_UPDATE_TITLE, true);
		boolean showUrl = intent.getBooleanExtra(FinestWebView.EXTRA_SHOW_URL, true);
		if (intent.hasExtra(FinestWebView.EXTRA_STATUS_BAR_COLOR))
			getWindow().setStatusBarColor(intent.getIntExtra(FinestWebView.EXTRA_STATUS_BAR_COLOR, 0));

		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

		LinearLayout bar = new LinearLayout(this);
		bar.setBackgroundColor(toolbarColor);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(pad, pad, pad, pad);

		TextView close = new TextView(this);
		close.setText("\u2715");
		close.setTextColor(iconColor);
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		close.setPadding(0, 0, pad, 0);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.addView(close);

		LinearLayout titles = new LinearLayout(this);
		titles.setOrientation(LinearLayout.VERTICAL);
		mTitleView = new TextView(this);
		mTitleView.setTextColor(titleColor);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setSingleLine(true);
		mTitleView.setText(intent.getStringExtra(FinestWebView.EXTRA_TITLE));
		Typeface font = loadFont(intent.getStringExtra(FinestWebView.EXTRA_TITLE_FONT));
		if (font != null)
			mTitleView.setTypeface(font);
		titles.addView(mTitleView);
		mUrlView = new TextView(this);
		mUrlView.setTextColor(titleColor);
		mUrlView.setSingleLine(true);
		mUrlView.setText(url);
		mUrlView.setVisibility(showUrl ? View.VISIBLE : View.GONE);
		titles.addView(mUrlView);
		bar.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				mUrlView.setText(pageUrl);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (mUpdateTitle && title != null)
					mTitleView.setText(title);
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		if (url != null)
			webView.loadUrl(url);
	}

	private Typeface loadFont(String font) {
		if (font == null)
			return null;
		try {
			return Typeface.createFromAsset(getAssets(), "fonts/" + font);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
