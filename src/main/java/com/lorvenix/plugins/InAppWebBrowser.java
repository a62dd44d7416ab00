/*
 * Opens a titled web panel with a Close button, placed over the activity's content view. setup
 * only stores the title, URL and dp geometry. show reads them when its UI-thread runnable runs and
 * rebuilds the whole panel each time. At most one panel exists, because show first closes any
 * earlier one, and close releases the panel's WebView.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class InAppWebBrowser {

	private Activity activity;
	private WebView appWebView;
	private String title, url;
	private int x, y, width, height;

	private LinearLayout panel;
	private WebView webView;

	public InAppWebBrowser(Activity activity) {
		this.activity = activity;
	}

	public void setup(String title, String url, int x, int y, int width, int height) {
		this.title = title;
		this.url = url;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setWebview(WebView appWebView) {
		this.appWebView = appWebView;
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Removes any panel left from an earlier show, so repeated calls never stack
				// panels.
				close();

				LinearLayout titleBar = new LinearLayout(activity);
				titleBar.setBackgroundColor(Color.rgb(0x28, 0x78, 0xff));
				titleBar.setGravity(Gravity.CENTER_VERTICAL);

				TextView titleView = new TextView(activity);
				titleView.setText(title);
				titleView.setTextColor(Color.WHITE);
				titleView.setPadding(getDP(10), 0, 0, 0);
				// Zero width with weight 1 lets the title take all the width the Close button
				// leaves.
				titleBar.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

				Button closeButton = new Button(activity);
				closeButton.setText("Close");
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});
				titleBar.addView(closeButton);

				// Receives whatever setWebview last stored, or null if setWebview was never
				// called.
				webView = new RxExternalWebView(activity, appWebView);
				// With a WebViewClient set, followed links load in this view instead of leaving
				// for a browser.
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url);

				panel = new LinearLayout(activity);
				panel.setOrientation(LinearLayout.VERTICAL);
				panel.setBackgroundColor(Color.WHITE);
				panel.addView(titleBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
				panel.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

				// All geometry is in dp: x 5, y 6, width 200 and height 300 give margins of 5 and
				// 6 dp and a 200 by 300 dp panel.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDP(width), getDP(height), Gravity.TOP);
				params.setMargins(getDP(x), getDP(y), 0, 0);
				getRootView().addView(panel, params);
			}
		});
	}

	/**
	 * Runs only on the UI thread, from show's runnable or the button. Afterwards panel is null, so
	 * a second call does nothing.
	 */
	private void close() {
		if (panel != null) {
			getRootView().removeView(panel);
			webView.destroy();
			panel = null;
			webView = null;
		}
	}

	private ViewGroup getRootView() {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	private int getDP(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}
}
