/*
 * Shows a second WebView over the app's own WebView and reports what happens in it back to that
 * app WebView as JavaScript events dispatched on its document. A call to loadPage or
 * loadWebViewUrl tears down any earlier content WebView, builds a fresh one on demand through the
 * lazy getters, sets the container's margins from the URL, and makes the container visible.
 * CustomWebViewClient keeps matching hosts inside the view, sends other links to outside apps, and
 * raises events as each page starts and finishes. A small HTML menu in a second WebView is toggled
 * by shareMenu, and its link taps come back as menu action events. All view changes are posted to
 * the UI thread.
 */
package com.lorvenix.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class ContentWebview {
    /**
     * View IDs used to find the content container and the menu overlay again with findViewById on
     * the root view.
     */
    private final int WEB_RELATIVELAYOUT_ID = 4100;
    private final int LAYOUT_CONTEXTUAL_MENU_ID = 9100;

    private WebView contentWebview;
    private RelativeLayout contentWebRelativeLayout;
    private RelativeLayout webviewRelativeLayout;
    private RelativeLayout contextMenuRelativeLayout;
    private RelativeLayout spinnerRelativeLayout;
    private View loadingSpinner;

    private ViewGroup rootView;

    private WebView contextualMenuWebView;
    private FrameLayout flcontextualMenu;

    static final int MIN_DISTANCE = 300;
    private final DisplayMetrics displaymetrics;
    /**
     * Screen size in dp rather than pixels, taken once in the constructor; it is used to place the
     * menu against the right edge.
     */
    private final int screenWidth, screenHeight;
    /**
     * Width of the menu in dp; the same 160 px width is set in the menu's own CSS.
     */
    private final static int TOP_MENU_WIDTH = 160;

    private Activity activity;

    /**
     * Set by resizeContentWebview on each load and page start from the current URL, and read
     * straight away to choose the margins.
     */
    private boolean conditionsBar, askQuestionBar, askCategoryBar, adFlag;

    private WebView appWebview;

    /**
     * URL fragments that give a page a bottom margin; each element is read with getAsString, so it
     * must be a JSON string.
     */
    private JsonArray noAd = new JsonArray();

    private String url = "";

    private String urlFroo = "";

    private String appCode = "";

    public ContentWebview(Activity activity, WebView webview) {
        this.activity = activity;
        appWebview = webview;

        //      Set screen dimensions to variables for resizing functionality
        displaymetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixels divided by density gives dp, for example 1080 px at density 2.625 rounds to 411
        // dp.
        screenWidth = Math.round(displaymetrics.widthPixels/displaymetrics.density);
        screenHeight = Math.round(displaymetrics.heightPixels/displaymetrics.density);

    }

    /**
     * Stores the page settings first, because loadWebViewUrl resizes with the stored url field and
     * not with its argument.
     */
    public void loadPage(String url, JsonArray noAd, String urlFroo, String appCode) {
        this.url = url;
        // A null list becomes empty so that the loop in resizeContentWebview can always call
        // size().
        this.noAd = noAd != null ? noAd : new JsonArray();
        this.urlFroo = urlFroo;
        this.appCode = appCode;
        loadWebViewUrl(url);
    }

    /**
     * Builds the content WebView only once per teardown; removeWeb sets the field back to null, so
     * the next getContentWebview call rebuilds it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupContentWebview() {

        if (contentWebview == null) {
            contentWebview = new RxExternalWebView(activity, appWebview);
            contentWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            contentWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            contentWebview.setWebViewClient(new CustomWebViewClient(activity));

            // Pages loaded here can call saveFax on the object named faxData; the script injected
            // on form pages depends on this name.
            contentWebview.addJavascriptInterface(new WebAppInterface(), "faxData");

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);

            // Goes into the bottom layer of the container, so the menu and spinner layers added
            // later are drawn above it.
            getWebviewRelativeLayout().addView(contentWebview, params);

            WebSettings webviewSettings = contentWebview.getSettings();
            webviewSettings.setJavaScriptEnabled(true);
//        Append an app marker to the UserAgent so the site can recognize that this is running on a mobile app
            webviewSettings.setUserAgentString(contentWebview.getSettings().getUserAgentString() + "/friggapp/friggask");

        }
    }

    /**
     * Builds the overlay each time no view with the menu ID is attached to the root; otherwise it
     * returns the attached one. A full-screen clickable frame catches taps outside the menu and
     * closes it.
     */
    public FrameLayout setupContextualMenuWebview() {


        FrameLayout flcontextualMenulocal = (FrameLayout) getRootView().findViewById(LAYOUT_CONTEXTUAL_MENU_ID);

        if (flcontextualMenulocal == null) {

            contextualMenuWebView = new WebView(activity);

            contextualMenuWebView.setWebViewClient(new ContextualMenuWebViewClient());
            contextualMenuWebView.setVerticalScrollBarEnabled(false);

            String htmlMenu = "<html>" +
                    "<head>" +
                    "<title>Mobile Menu</title>" +
                    "<style>" +
                    ".androidMenu {" +
                    "display: block;" +
                    "position: absolute;" +
                    "background-color: #fff;" +
                    "top: 0px;" +
                    "left:0px;" +
                    "z-index: 1000;" +
                    "text-align: left;" +
                    "width: 160px;" +
                    "}" +
                    ".androidMenu .androidShare {" +
                    "display: block;" +
                    "height: 40px;" +
                    "background: #F8F8F8;" +
                    "text-align: left;" +
                    "line-height: 40px;" +
                    "font-size: 16px;" +
                    "color: #000;" +
                    "border: 1px solid #8F8F8F !important;" +
                    "padding-left: 10px;" +
                    "padding-right: 20px;" +
                    "}" +
                    "a {" +
                    "text-decoration:none;" +
                    "font-family: 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                    "}" +
                    "</style>" +
                    "</head>" +
                    "<body>" +
                    "<div class='androidMenu' id='contentMenu'>" +
                    "<a class='androidShare' href='menuAction://share' id='sharePage' name='sharePage'>Share</a>" +
                    "<a class='androidShare'  href='menuAction://save' id='savePage' name='savePage'>Add to Favorites</a>" +
                    "<a class='androidShare'  href='menuAction://settings' id='goToSettings' name='goToSettings'>Settings</a>" +
                    "</div>" +
                    "</body>" +
                    "</html>";

            // Menu links use the menuAction scheme, so ContextualMenuWebViewClient gets every tap
            // and turns it into an event.
            contextualMenuWebView.loadData(htmlMenu, "text/html", "UTF-8");

            FrameLayout.LayoutParams layout_webView = new FrameLayout.LayoutParams(getDP(TOP_MENU_WIDTH), getDP(126), Gravity.TOP);
            // Left margin that puts the menu's right edge at the screen edge, for example 411 -
            // 160 = 251 dp on a 411 dp wide screen.
            int y = screenWidth - TOP_MENU_WIDTH;
            layout_webView.setMargins(getDP(y), getDP(46), 0, 0);
            contextualMenuWebView.setLayoutParams(layout_webView);

            // The ID set here is how hideContextualMenu and shareMenu find the overlay later.
            flcontextualMenulocal = new FrameLayout(activity);
            flcontextualMenulocal.setId(LAYOUT_CONTEXTUAL_MENU_ID);
            flcontextualMenulocal.setClickable(true);
            flcontextualMenulocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideContextualMenu();
                }
            });
            FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            flcontextualMenulocal.setLayoutParams(relativeParams);

            flcontextualMenulocal.addView(contextualMenuWebView);
        }
        return flcontextualMenulocal;
    }
    /**
     * Tears down the old view first, then either loads the page and shows the container, or shows
     * the offline alert and loads nothing.
     */
    public void loadWebViewUrl(final String urlLoad) {
        removeWeb();
        if ( checkInternetConnection() ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getContentWebview().loadUrl(urlLoad);
                    // Resizes with the URL stored by loadPage, which may differ from urlLoad when
                    // this method is called directly.
                    resizeContentWebview(ContentWebview.this.url);
                    getContentWebRelativeLayout().setVisibility(View.VISIBLE);

                }
            });
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    networkAlert();
                }
            });
        }
    }
    /**
     * False when there is no active network at all, as well as when the active one is unavailable
     * or not connected.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager con_manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return con_manager.getActiveNetworkInfo() != null && con_manager.getActiveNetworkInfo().isAvailable()
                && con_manager.getActiveNetworkInfo().isConnected();
    }

    /**
     * The OK button only closes the dialog; the page is not retried.
     */
    private void networkAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        // Setting Dialog Title
        alertDialog.setTitle("Connectivity Error");

        // Setting Dialog Message
        alertDialog.setMessage("No network connection detected.  Please check the network connection and try again.");

        // The dialog cannot be closed with the back key, only with OK.
        alertDialog.setCancelable(false);

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        // Setting OK Button
        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }


    /**
     * Destroys the content WebView and hides its container while keeping the container and the
     * other layers for reuse.
     */
    public void removeWeb() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextualMenuWebView != null) {
                    // The menu WebView sits inside the frame with the menu ID, so this removal
                    // only drops the field; the frame is removed by hideContextualMenu.
                    getRootView().removeView(contextualMenuWebView);
                    contextualMenuWebView = null;
                }

                if (contentWebRelativeLayout != null) {

                    if (contentWebview != null) {
                        // The WebView is detached before destroy and the field is cleared, so the
                        // next getContentWebview call builds a new one.
                        webviewRelativeLayout.removeView(contentWebview);
                        contentWebview.destroy();
                        contentWebview = null;
                    }
                    contentWebRelativeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Goes back one step in the page history when possible; with no history it closes the content
     * view and tells the app page with a pageClose event whose dismissed flag is true.
     */
    public void backWebview() {
        hideContextualMenu();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContentWebview().canGoBack()) {
                    getContentWebview().goBack();

                } else {
                    removeWeb();
                    String js = "javascript:var e = document.createEvent('Events');e.initEvent('myplugin.pageClose',true,true);e.dismissed=true;document.dispatchEvent(e);";
                    appWebview.loadUrl(js);
                }
            }
        });

    }

    /**
     * The activity's content frame is looked up once and cached; every overlay and container is
     * added to it.
     */
    private ViewGroup getRootView() {
        if ( rootView == null ) {
            rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        return rootView;
    }

    /**
     * Any caller may get a freshly built WebView here, for example right after removeWeb.
     */
    private WebView getContentWebview() {
        if ( contentWebview == null ) {
            setupContentWebview();
        }
        return contentWebview;
    }

    private View getContextualMenu() {
        FrameLayout view = flcontextualMenu;
        if(flcontextualMenu == null){
            view = setupContextualMenuWebview();
        }
        return view;
    }

    /**
     * Turns every menu link into an event and never lets the menu WebView navigate.
     */
    private class ContextualMenuWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String action = url.substring( url.indexOf("//") + 2);

            String js = String.format("javascript:var e = document.createEvent('Events');e.initEvent('myplugin.pageMenuAction',true,true); e.action=%s; document.dispatchEvent(e);", jsString(action));
            appWebview.loadUrl(js);
            hideContextualMenu();
            return true;
        }
    }


    /**
     * Converts dp to whole pixels for the current density, truncating, so 46 dp at density 2.625
     * gives 120 px.
     */
    private int getDP(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, activity.getResources().getDisplayMetrics());
    }

    /**
     * Makes a double-quoted JavaScript string literal with quotes and backslashes escaped, so page
     * values cannot end the injected script; a null value becomes the text null in quotes.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    private class CustomWebViewClient extends WebViewClient {
        private Activity activity;

        public CustomWebViewClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returning false lets the WebView load the URL itself; every other path returns true and
         * cancels the load in this view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnVal = true;
            String host = Uri.parse(url).getHost();
            // When offline the link is not followed at all, only the alert is shown.
            if ( !checkInternetConnection() ) {
                networkAlert();
            } else if (host == null || !host.matches("(.+\\.)?(lorvenix|dailyrx)\\.[a-z]+")){
                // Passed to whatever app handles the URL, such as a browser or dialer; the content
                // view stays on its current page.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app opens this link: stay on the page
                }
            } else {
                returnVal = false;
            }
            return returnVal;
        }

        /**
         * Runs for every page in the content view, so margins, menu, spinner and the start event
         * always follow the page that is loading.
         */
        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favIcon) {
            resizeContentWebview(url);
            hideContextualMenu();
            // Hidden again in onPageFinished; the spinner layer covers the page with a translucent
            // white sheet while loading.
            getLoadingSpinner().setVisibility(View.VISIBLE);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String js = String.format("javascript: var e = document.createEvent('Events');e.initEvent('myplugin.contentwebview_shouldStartLoadWithRequest',true,true);e.url=%s;document.dispatchEvent(e);", jsString(url));
                    appWebview.loadUrl(js);
                }
            });
        }

        /**
         * Hides the spinner, adjusts some pages, and sends the URL with a cut-down title to the
         * app page as a pageLoaded event.
         */
        @Override
        public void onPageFinished (WebView view, String url) {
            super.onPageFinished(view, url);
            getLoadingSpinner().setVisibility(View.GONE);

            StringBuilder titleBuilder = new StringBuilder();
            // Keeps the title text before the first bar, so "Aspirin | Drugs" gives "Aspirin "
            // with its trailing space; a null title or one with no bar throws and leaves the text
            // empty.
            try {
                titleBuilder.append(view.getTitle().substring(0, view.getTitle().indexOf("|")));
            } catch (Exception e)
            {
                // No title or no "|" separator: leave the title empty
            }

            //Escape quotes so that the title is not cut off.
            final String title = jsString(titleBuilder.toString());
            // Pads the element with ID wrapper on pages from one host; void 0 keeps the script
            // from returning a value.
            if (url.contains("caas.lorvenix.com")) {
                String js = "javascript: document.getElementById(\"wrapper\").style.padding=\"13px\"; void 0";
                getContentWebview().loadUrl(js);
            }
            // On form pages, after a 500 ms delay the script fills in deviceUuid with the Android
            // ID and relays any of the five prescriptionSubmitted events to saveFax as JSON.
            if (url.contains("form/")) {

                final String android_id = Settings.Secure.getString(getRootView().getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

//          Fill in the device id and forward submitted prescriptions to saveFax
                Handler handler = new Handler();
                // The Handler is bound to the thread that runs this callback, so the delayed
                // script also runs on that thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String js = "javascript: $('#deviceUuid').attr('value','" + android_id + "');window.addEventListener('prescriptionSubmitted', function(e){faxData.saveFax(JSON.stringify(e.dataObj));});window.addEventListener('prescriptionSubmitted1', function(e){faxData.saveFax(JSON.stringify(e.dataObj));});window.addEventListener('prescriptionSubmitted2', function(e){faxData.saveFax(JSON.stringify(e.dataObj));});window.addEventListener('prescriptionSubmitted3', function(e){faxData.saveFax(JSON.stringify(e.dataObj));});window.addEventListener('prescriptionSubmitted4', function(e){faxData.saveFax(JSON.stringify(e.dataObj));});";
                        getContentWebview().loadUrl(js);
                    }
                }, 500);

            }
            //          Pass loaded URL to the plugin for handling
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        // The URL and title are both passed through jsString, so quotes in them do
                        // not break the script.
                        String js = String.format("javascript:var e = document.createEvent('Events'); e.initEvent('myplugin.pageLoaded',true,true); e.pageUrl=%s; e.pageName=%s; document.dispatchEvent(e);", jsString(url), title);
                        appWebview.loadUrl(js);
                }
            });
            // Gives focus back to the app WebView after every page in the content view has loaded.
            appWebview.requestFocus();
        }
    }  //End CustomWebViewClient

    /**
     * Methods here are called from page script through the name faxData given in
     * setupContentWebview.
     */
    public class WebAppInterface {

        /**
         * The WebView calls JavaScript interface methods on a background thread, so the work is
         * posted to the UI thread before the app WebView is touched.
         */
        @JavascriptInterface
        public void saveFax (final String faxData) {
            Log.d("plugin", "SaveFax called within Android");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("plugin", "event runnable triggered");
                   // Passes the submitted JSON text on unchanged as the event's faxId string.
                   appWebview.loadUrl("javascript:var ev = document.createEvent('Events');ev.initEvent('faxTransaction',true,true);ev.faxId = " + jsString(faxData) + ";document.dispatchEvent(ev);");
                }
            });

        }
    }

    /**
     * Base top margin 47 dp, plus 30 for URLs with field_conditions and 40 for URLs with askrx; a
     * URL with both gets 117 dp.
     */
    public void resizeContentWebview(String url) {
        conditionsBar = url.contains("field_conditions");
        askQuestionBar = url.contains("askrx");

        // URLs containing exchange never get the bottom margin, even when they match an entry in
        // noAd.
        if ( !url.contains("exchange") ) {
            adFlag = false;
            // The first noAd entry found inside the URL sets the flag and stops the search.
            for (int i =0; i< noAd.size(); i++){
                if (url.contains(noAd.get(i).getAsString())){
                    adFlag = true;
                    break;
                }
            }
        } else {
            adFlag = false;
        }

//      if there is a conditions bar or ask question need more padding
        int topparam = 47;
        topparam += conditionsBar ? 30 : 0;
        topparam += askQuestionBar ? 40 : 0;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams ( MATCH_PARENT, MATCH_PARENT);
        // A matched URL gets 75 dp of bottom margin, and otherwise none.
        params.setMargins(0, getDP(topparam), 0, getDP(adFlag ? 75 : 0));

        // Touching the container through its getter builds it and adds it to the root view if
        // needed.
        getContentWebRelativeLayout().setLayoutParams(params);

    }

    /**
     * Adds the overlay to the root view on the UI thread; shareMenu checks first that none is
     * attached, since a view that already has a parent cannot be added again.
     */
    private void showContextualMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRootView().addView(getContextualMenu());
            }
        });
    }

    /**
     * Removes whichever view carries the menu ID, so an overlay built in an earlier call is also
     * removed.
     */
    private void hideContextualMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRootView().removeView(getRootView().findViewById(LAYOUT_CONTEXTUAL_MENU_ID));
            }
        });
    }
    /**
     * Toggles the menu: shows it when none is attached and hides it otherwise.
     */
    public void shareMenu() {
        if ( getRootView().findViewById(LAYOUT_CONTEXTUAL_MENU_ID) == null ) {
            showContextualMenu();
        } else {
            hideContextualMenu();
        }
    }

    /**
     * Builds the container once with three full-size layers in order, WebView, menu and spinner,
     * so later layers draw on top.
     */
    private RelativeLayout getContentWebRelativeLayout() {
        if ( contentWebRelativeLayout == null ) {
            contentWebRelativeLayout = new RelativeLayout(activity);
            contentWebRelativeLayout.setId(WEB_RELATIVELAYOUT_ID);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);

            contentWebRelativeLayout.addView(getWebviewRelativeLayout(), params);
            contentWebRelativeLayout.addView(getContextMenuRelativeLayout(), params);
            contentWebRelativeLayout.addView(getSpinnerRelativeLayout(), params);
            // Starts hidden; loadWebViewUrl shows it and removeWeb hides it again.
            contentWebRelativeLayout.setVisibility(View.GONE);
            getRootView().addView(contentWebRelativeLayout);
        }
        return contentWebRelativeLayout;
    }

    private RelativeLayout getWebviewRelativeLayout() {
        if ( webviewRelativeLayout == null ) {
            webviewRelativeLayout = new RelativeLayout(activity);
        }
        return webviewRelativeLayout;
    }

    private RelativeLayout getContextMenuRelativeLayout() {
        if ( contextMenuRelativeLayout == null ) {
            contextMenuRelativeLayout = new RelativeLayout(activity);
        }
        return contextMenuRelativeLayout;
    }

    private RelativeLayout getSpinnerRelativeLayout() {
        if ( spinnerRelativeLayout == null ) {
            spinnerRelativeLayout = new RelativeLayout(activity);
        }
        return spinnerRelativeLayout;
    }

    private View getLoadingSpinner() {
        if ( loadingSpinner == null ) {
            RelativeLayout spinnerLayout;
            RelativeLayout.LayoutParams params;
            spinnerLayout = new RelativeLayout(activity);
            params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            // Alpha 178 of 255 makes the white sheet about 70 percent opaque, so the page shows
            // faintly through it.
            spinnerLayout.setBackgroundColor(Color.argb(178, 255, 255, 255));
            ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            spinner.setIndeterminate(true);
            RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            spinnerLayout.addView(spinner, spinnerParams);
            // Added to the top layer only once; later calls only switch its visibility.
            getSpinnerRelativeLayout().addView(spinnerLayout, params);
            loadingSpinner = spinnerLayout;
        }
        return loadingSpinner;
    }
}
