/*
 * Shows a fixed-height banner WebView over the activity's content view. setupFile writes the
 * banner page and must come first, since setupAd loads that file. Set the position before setupAd,
 * because its runnable reads posX and posY only when it runs. All view work is posted to the UI
 * thread, and show, hide and refresh do nothing while no banner view exists.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * The ad banner of the plugin. The ad network itself is not rebuilt: the page that
 * setupFile writes is its plain stand-in, a solid banner with the word "Ad" that
 * carries the partner id and the filters.
 */
public class AdsModel {
	/**
	 * Banner height in dp. The page's line-height uses the same 75, so its one line of text fills
	 * the banner.
	 */
	private static final int AD_HEIGHT = 75;

	private Activity activity;
	private LocalFile adFile;
	private WebView adWebView;
	private int posX, posY;

	public AdsModel(Activity activity, WebView webView) {
		this.activity = activity;
	}

	public void setupFile(String partnerId, String filters) {
		adFile = new LocalFile(activity, "ad.html");
		// htmlEncode stops quotes and angle brackets from ending the attributes, so "partner<7>"
		// is stored as "partner&lt;7&gt;". Each call overwrites the same ad.html.
		adFile.writefile("<html><body style='margin:0;background:#FFC107;color:#212121;font:bold 32px sans-serif;text-align:center;line-height:75px'"
				+ " data-partner='" + TextUtils.htmlEncode(partnerId) + "' data-filters='" + TextUtils.htmlEncode(filters) + "'>Ad</body></html>");
	}

	public void setPosX(int x) {
		posX = x;
	}

	public void setPosY(int y) {
		posY = y;
	}

	public void setupAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A repeat setupAd reuses the existing view and only moves it and reloads the
				// page.
				if (adWebView == null) {
					adWebView = new WebView(activity);
					getRootView().addView(adWebView);
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, getDP(AD_HEIGHT), Gravity.TOP);
				params.setMargins(getDP(posX), getDP(posY), 0, 0);
				adWebView.setLayoutParams(params);
				adWebView.loadUrl("file:///" + adFile.getPathFile());
			}
		});
	}

	public void showAd() {
		setVisibility(View.VISIBLE);
	}

	public void hideAd() {
		setVisibility(View.GONE);
	}

	public void refreshAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adWebView != null)
					adWebView.reload();
			}
		});
	}

	public void removeAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adWebView != null) {
					getRootView().removeView(adWebView);
					adWebView.destroy();
					// Cleared so that a later setupAd builds and adds a fresh view.
					adWebView = null;
				}
			}
		});
	}

	private void setVisibility(final int visibility) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adWebView != null)
					adWebView.setVisibility(visibility);
			}
		});
	}

	private ViewGroup getRootView() {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	private int getDP(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}
}
