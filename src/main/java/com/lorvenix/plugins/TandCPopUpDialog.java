/*
 * Shows the given HTML in a dialog with Decline and Accept buttons that settle a Cordova callback.
 * Accept reports success with no message, and Decline reports the error "Declined". Each button
 * then dismisses the dialog.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.cordova.CallbackContext;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TandCPopUpDialog extends Dialog {

    public TandCPopUpDialog(Activity activity, String html, final CallbackContext callbackContext) {
        super(activity);

        WebView wv = new WebView(getContext());
        // With a null base URL the page has no origin for relative links or resources.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        Button accept = new Button(getContext());
        accept.setText("Accept");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackContext.success();
                dismiss();
            }
        });

        Button decline = new Button(getContext());
        decline.setText("Decline");
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackContext.error("Declined");
                dismiss();
            }
        });

        LinearLayout buttons = new LinearLayout(getContext());
        // Equal zero-width weights split the row in half, with Decline on the left.
        buttons.addView(decline, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        buttons.addView(accept, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the page all the height above the button row.
        layout.addView(wv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        layout.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(layout);
    }
}
