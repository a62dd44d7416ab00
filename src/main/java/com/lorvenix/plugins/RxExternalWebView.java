/*
 * WebView that uses the back key to step through its own history and passes every other key-up to
 * the app's web view.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

public class RxExternalWebView extends WebView {
	
	private WebView appView;

	public RxExternalWebView(Activity activity, WebView theAppView) {
		super(activity);
		this.appView = theAppView;
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handledKey = false;


        // When there is no page to go back to, appView decides whether the back key is handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && (this.canGoBack())) {
        	this.goBack();
        	handledKey = true;
        } else {
        	handledKey = appView.onKeyUp(keyCode, event);
        }

        return handledKey;
    }

}
