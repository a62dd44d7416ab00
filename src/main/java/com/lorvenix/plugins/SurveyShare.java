/*
 * Hands an article to other apps through a system chooser, either as an email or as plain shared
 * text. Both are started for result under the request code given at construction.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public class SurveyShare {

	private Activity activity;
	private int requestCode;

	public SurveyShare(Activity activity, int requestCode, WebView webView) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	public void sendViaEmail(ArticleInternal article) {
		// SENDTO with a bare mailto: URI limits the chooser to email apps. The body is emailCopy,
		// then a blank line, then content, e.g. "Copy\n\n" followed by the content.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, article.subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, article.emailCopy + "\n\n" + article.content);

		activity.startActivityForResult(Intent.createChooser(emailIntent, "Send email using"), requestCode);
	}

	public void cloudSave(ArticleInternal article) {
		Intent saveIntent = new Intent(Intent.ACTION_SEND);
		saveIntent.setType("text/plain");
		saveIntent.putExtra(Intent.EXTRA_SUBJECT, article.subject);
		// Only content is sent, without the email introduction.
		saveIntent.putExtra(Intent.EXTRA_TEXT, article.content);

		activity.startActivityForResult(Intent.createChooser(saveIntent, "Save using"), requestCode);
	}
}
