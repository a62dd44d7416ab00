/*
 * Robolectric tests that drive the plugin through execute and then inspect the views, dialogs,
 * files, intents and JavaScript URLs that result. Each test starts a fresh MainActivity and looks
 * up the plugin from the Cordova web view's plugin manager. exec calls execute on the test thread
 * and then drains the main looper, so posted UI work has run before the asserts. execOnBridge does
 * the same from a worker thread. Result keeps the last PluginResult, which tests read for status
 * and message.
 */
package com.lorvenix.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LorveNixTest {

    /**
     * The email body expected from ARTICLE: emailCopy, a blank line, then content.
     */
    private static final String BODY = "Copy\n\nhttp://www.lorvenix.com/a";
    /**
     * Article JSON whose action String.format fills in, e.g. "email" or "cloud".
     */
    private static final String ARTICLE = "{\"subject\":\"Subj\",\"emailCopy\":\"Copy\",\"content\":\"http://www.lorvenix.com/a\",\"action\":\"%s\"}";

    private MainActivity activity;
    private CordovaWebView appView;
    private LorveNix plugin;
    private ViewGroup root;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so the web view and plugins
        // exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appView = (CordovaWebView) activity.findViewById(100);
        plugin = (LorveNix) appView.pluginManager.getPlugin("LorveNix");
        root = (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Test
    public void startAndStopWork() throws JSONException {
        // startWork answers with its argument upper-cased under "dateStr".
        assertEquals("{\"dateStr\":\"HELLO\"}", exec("startWork", "hello").result.getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("stopWork").result.getStatus());
    }

    @Test
    public void shareStartsChooserWithSubjectAndBody() throws JSONException {
        exec("share", String.format(ARTICLE, "share"));
        // The share action sends SEND with the subject and email body, typed text/html.
        assertEquals("text/html", chosen(Intent.ACTION_SEND, BODY).getType());
    }

    @Test
    public void saveToCloudSendsEmailOrSavesToCloud() throws JSONException {
        // The article's action picks the route: "email" gives a mailto SENDTO, and "cloud" gives a
        // text/plain SEND carrying only the content.
        exec("saveToCloud", String.format(ARTICLE, "email"));
        assertEquals("mailto:", chosen(Intent.ACTION_SENDTO, BODY).getDataString());

        exec("saveToCloud", String.format(ARTICLE, "cloud"));
        assertEquals("text/plain", chosen(Intent.ACTION_SEND, "http://www.lorvenix.com/a").getType());
    }

    @Test
    public void sideMenuShowsHidesAndRunsItsLinks() throws Exception {
        exec("setupSideMenu", "{\"html\":\"<a href='pulloutmenu://doIt()'>Do</a>\"}");
        WebView menu = (WebView) root.findViewById(99999999);
        File file = new File(activity.getFilesDir(), "menu.html");
        // The menu HTML is written verbatim to menu.html in the files directory.
        assertEquals("<a href='pulloutmenu://doIt()'>Do</a>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("file://" + file.getAbsolutePath(), shadowOf(menu).getLastLoadedUrl());
        // The menu starts hidden after setup.
        assertEquals(View.GONE, menu.getVisibility());

        exec("toogleSideMenu");
        assertEquals(View.VISIBLE, menu.getVisibility());
        // While the menu shows, a view with id 9999999 is also present, and toggling back removes
        // it.
        assertNotNull(root.findViewById(9999999));
        exec("toogleSideMenu");
        assertEquals(View.GONE, menu.getVisibility());
        assertNull(root.findViewById(9999999));

        // Two shows in a row must not leave an extra view behind: after the link tap, both the
        // menu and that view are gone.
        exec("showSideMenu");
        exec("showSideMenu");
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, "pulloutmenu://doIt()"));
        idle();
        assertEquals("javascript:doIt()", lastAppUrl());
        assertEquals(View.GONE, menu.getVisibility());
        assertNull(root.findViewById(9999999));
    }

    @Test
    public void sideMenuPageCallsLoadMenu() throws JSONException {
        exec("setupSideMenu", "{\"html\":\"<p>menu</p>\"}");
        exec("showSideMenu");
        // The page can also reach the plugin through the "pulloutmenu" JavaScript interface. Its
        // loadMenu runs the argument in the app view after "javascript: " and hides the menu.
        WebView menu = (WebView) root.findViewById(99999999);
        ((PullOutMenu.WebAppInterface) shadowOf(menu).getJavascriptInterface("pulloutmenu")).loadMenu("doIt()");
        idle();
        assertEquals("javascript: doIt()", lastAppUrl());
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void loadPageShowsContentWithRoomForAds() throws JSONException {
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/b\"}");
        // 4100 is the content layout, and content() reaches the WebView two levels inside it.
        View layout = root.findViewById(4100);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("http://www.lorvenix.com/b", shadowOf(content()).getLastLoadedUrl());
        assertEquals(0, ((FrameLayout.LayoutParams) layout.getLayoutParams()).bottomMargin);

        // This URL contains the "adpage" entry, so the layout leaves a 75 dp bottom margin, the
        // same height as AdsModel's banner.
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/adpage/1\",\"urlFroo\":\"f\",\"appCode\":\"c\",\"adPages\":[\"adpage\"]}");
        assertEquals("http://www.lorvenix.com/adpage/1", shadowOf(content()).getLastLoadedUrl());
        assertEquals(dp(75), ((FrameLayout.LayoutParams) layout.getLayoutParams()).bottomMargin);

        // A URL matching no adPages entry gets no bottom margin again.
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/b\",\"adPages\":[\"adpage\"]}");
        assertEquals(0, ((FrameLayout.LayoutParams) layout.getLayoutParams()).bottomMargin);
    }

    @Test
    public void contentPageSendsItsEvents() throws JSONException {
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/form/1\"}");
        WebView content = content();
        android.webkit.WebViewClient client = shadowOf(content).getWebViewClient();

        // Page start reaches the app view as 'myplugin.contentwebview_shouldStartLoadWithRequest',
        // with the URL JSON-quoted.
        client.onPageStarted(content, "http://www.lorvenix.com/form/1", null);
        idle();
        assertTrue(lastAppUrl().contains("'myplugin.contentwebview_shouldStartLoadWithRequest'"));
        assertTrue(lastAppUrl().contains("e.url=" + JSONObject.quote("http://www.lorvenix.com/form/1")));

        client.onPageFinished(content, "http://www.lorvenix.com/form/1");
        // The page-loaded event and the script using '#deviceUuid' arrive only after a delay,
        // which idleFor lets pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(lastAppUrl().contains("'myplugin.pageLoaded'"));
        assertTrue(lastAppUrl().contains("e.pageUrl=" + JSONObject.quote("http://www.lorvenix.com/form/1")));
        assertTrue(shadowOf(content).getLastLoadedUrl().contains("$('#deviceUuid')"));

        ((ContentWebview.WebAppInterface) shadowOf(content).getJavascriptInterface("faxData")).saveFax("x");
        // After saveFax("x") on the "faxData" interface, the app view gets a 'faxTransaction'
        // event with faxId "x".
        idle();
        assertTrue(lastAppUrl().contains("'faxTransaction'"));
        assertTrue(lastAppUrl().contains("ev.faxId = \"x\""));

        // Links on the page's own host stay in the content view. Other hosts, even one that merely
        // contains the same name, start an outside activity with the URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(content, "http://www.lorvenix.com/c"));
        assertTrue(client.shouldOverrideUrlLoading(content, "http://other.example/c"));
        assertEquals("http://other.example/c", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(content, "http://lorvenix.other.example/dailyrx"));
        assertEquals("http://lorvenix.other.example/dailyrx", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(content, "nosuchapp://c"));
    }

    @Test
    public void backAndCloseLeaveTheContent() throws JSONException {
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/b\"}");
        // With history, backWebview goes back and keeps the content visible. Without history, it
        // hides the content and sends 'myplugin.pageClose'.
        shadowOf(content()).setCanGoBack(true);
        exec("backWebview");
        assertEquals(1, shadowOf(content()).getGoBackInvocations());
        assertEquals(View.VISIBLE, root.findViewById(4100).getVisibility());

        shadowOf(content()).setCanGoBack(false);
        exec("backWebview");
        assertEquals(View.GONE, root.findViewById(4100).getVisibility());
        assertTrue(lastAppUrl().contains("'myplugin.pageClose'"));

        // loadWebViewUrl takes a bare URL argument and shows the content again; closeWebview hides
        // it.
        exec("loadWebViewUrl", "http://www.lorvenix.com/c");
        assertEquals(View.VISIBLE, root.findViewById(4100).getVisibility());
        exec("closeWebview");
        assertEquals(View.GONE, root.findViewById(4100).getVisibility());
    }

    @Test
    public void contextualMenuTogglesAndSendsItsAction() throws JSONException {
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/b\"}");
        exec("menuWebview");
        // 9100 is the contextual menu frame, and its first child is the menu's WebView.
        FrameLayout menu = (FrameLayout) root.findViewById(9100);
        WebView menuWeb = (WebView) menu.getChildAt(0);
        assertTrue(shadowOf(menuWeb).getWebViewClient().shouldOverrideUrlLoading(menuWeb, "menuAction://share"));
        idle();
        assertTrue(lastAppUrl().contains("'myplugin.pageMenuAction'"));
        assertTrue(lastAppUrl().contains("e.action=\"share\""));
        assertNull(root.findViewById(9100));

        // menuWebview toggles the menu: one call adds it and the next removes it.
        exec("menuWebview");
        assertNotNull(root.findViewById(9100));
        exec("menuWebview");
        assertNull(root.findViewById(9100));
    }

    @Test
    public void noNetworkShowsConnectivityError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network there is no connectivity. The request runs on a worker thread, as
        // it would from the bridge.
        shadowOf(cm).setActiveNetworkInfo(null);
        execOnBridge("loadWebViewUrl", "http://www.lorvenix.com/b");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Connectivity Error", shadowOf(alert).getTitle().toString());
        // An alert titled "Connectivity Error" shows, and the content layout is never created.
        assertNull(root.findViewById(4100));
    }

    @Test
    public void backKeyGoesBackInContentElseToAppView() throws JSONException {
        exec("loadPage", "{\"url\":\"http://www.lorvenix.com/b\"}");
        WebView content = content();
        // Content pages use RxExternalWebView, and this test checks its back-key handling.
        assertTrue(content instanceof RxExternalWebView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        shadowOf(content).setCanGoBack(true);
        // Back with history goes back inside the content view and consumes the key.
        assertTrue(content.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(content).getGoBackInvocations());

        shadowOf(content).setCanGoBack(false);
        appView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, true);
        // With no history and back routed to JavaScript, the key is still consumed, but goBack is
        // not called again, so the count stays at 1.
        assertTrue(content.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(content).getGoBackInvocations());
    }

    @Test
    public void adIsPlacedShownHiddenAndRemoved() throws Exception {
        // The arguments are the partner id, the filters, and x and y in dp. The banner is the last
        // child added to the content root.
        exec("setupAd", "partner<7>", "f=1", 10, 20);
        WebView ad = (WebView) root.getChildAt(root.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(dp(10), params.leftMargin);
        assertEquals(dp(20), params.topMargin);
        assertEquals(dp(75), params.height);
        String url = shadowOf(ad).getLastLoadedUrl();
        String page = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), "UTF-8");
        // The partner id arrives HTML-encoded inside its attribute.
        assertTrue(page.contains("data-partner='partner&lt;7&gt;'"));
        assertTrue(page.contains(">Ad<"));

        exec("hideAd");
        assertEquals(View.GONE, ad.getVisibility());
        exec("showAd");
        assertEquals(View.VISIBLE, ad.getVisibility());
        exec("refreshAd");
        assertEquals(1, shadowOf(ad).getReloadInvocations());
        exec("removeAd");
        // removeAd detaches the view from the root.
        assertNull(ad.getParent());
    }

    @Test
    public void inAppWebViewShowsTitledPanelAndCloses() throws JSONException {
        // The arguments are title, URL, x, y, width and height, with all geometry in dp.
        exec("showInAppWebView", "Help", "http://www.lorvenix.com/help", 5, 6, 200, 300);
        ViewGroup panel = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        assertEquals(dp(5), params.leftMargin);
        assertEquals(dp(6), params.topMargin);
        assertEquals(dp(200), params.width);
        assertEquals(dp(300), params.height);
        assertNotNull(findText(panel, "Help"));
        // Child 0 is the title bar and child 1 is the web view.
        RxExternalWebView web = (RxExternalWebView) panel.getChildAt(1);
        assertEquals("http://www.lorvenix.com/help", shadowOf(web).getLastLoadedUrl());

        // The Close button removes the whole panel from the root.
        findText(panel, "Close").performClick();
        assertNull(panel.getParent());
    }

    @Test
    public void conditionsPickAnswersTheCondition() throws Exception {
        String flu = "{\"name\":\"Flu\",\"id\":2}";
        // Tapping the second row answers the callback with that item's JSON under "condition".
        assertEquals(flu, pickSecondRow("showConditionsView", "{\"favterms\":[{\"name\":\"Asthma\",\"id\":1}," + flu + "]}", "Flu"));
    }

    @Test
    public void locationsPickAnswersTheLocation() throws Exception {
        String south = "{\"name\":\"South\",\"address\":{\"address_1\":\"2 Elm St\"}}";
        // Location rows read the name, a newline, then address_1.
        assertEquals(south, pickSecondRow("showLocationsView",
                "{\"locations\":[{\"name\":\"North\",\"address\":{\"address_1\":\"1 Main St\"}}," + south + "]}", "South\n2 Elm St"));
    }

    @Test
    public void hoursShowNameAddressAndSelectedDay() throws JSONException {
        // Input that is not JSON answers JSON_EXCEPTION and shows no dialog.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("showHoursView", "not json").result.getStatus());
        assertNull(ShadowDialog.getLatestDialog());

        // Builds all seven days as JSON arrays. Only Monday and Tuesday hold one 9:00 to 17:00
        // span, and the rest are empty.
        String week = "";
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            String hours = day.equals("Monday") || day.equals("Tuesday") ? "{\"starthours\":\"9:00\",\"endhours\":\"17:00\"}" : "";
            week += (week.isEmpty() ? "" : ",") + "\"" + day + "\":[" + hours + "]";
        }
        // The location name holds "&" to check that it is HTML-escaped in the page.
        exec("showHoursView", "{\"day\":\"Tuesday\",\"locations\":[{\"name\":\"North & Co\",\"address\":{\"address_1\":\"1 Main St\",\"address_2\":\"\","
                + "\"city\":\"Troy\",\"state\":\"NY\",\"zip\":\"12180\"},\"hours\":{" + week + "}}]}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView wv = (WebView) ((ViewGroup) dialog.findViewById(12000)).getChildAt(0);
        String html = shadowOf(wv).getLastLoadData().data;
        assertTrue(html.contains("North &amp; Co"));
        assertTrue(html.contains("1 Main St") && html.contains("Troy, NY, 12180"));
        // The day named by "day" gets the 'selected' class.
        assertTrue(html.contains("<div class='hours selected'><div class='column1'>Tuesday</div><div class='column2'>9:00 - 17:00</div>"));
        // A day with no span reads "Closed" in italics.
        assertTrue(html.contains("Wednesday</div><div class='column2' style='font-style:italic;'>Closed</div>"));
    }

    @Test
    public void termsAcceptOrDeclineAnswerTheCallback() throws JSONException {
        Result accepted = exec("showTandCView", "<p>Terms</p>");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The terms dialog carries this title and cannot be cancelled, so only its buttons close
        // it.
        assertEquals("Terms and Conditions", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        TextView accept = findText(dialog.getWindow().getDecorView(), "Accept");
        // The button row's parent is the vertical layout, and that layout's first child is the
        // terms WebView.
        WebView wv = (WebView) ((ViewGroup) accept.getParent().getParent()).getChildAt(0);
        assertEquals("<p>Terms</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        accept.performClick();
        // Accept answers OK and dismisses the dialog; Decline answers ERROR.
        assertEquals(PluginResult.Status.OK.ordinal(), accepted.result.getStatus());
        assertFalse(dialog.isShowing());

        Result declined = exec("showTandCView", "<p>Terms</p>");
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Decline").performClick();
        assertEquals(PluginResult.Status.ERROR.ordinal(), declined.result.getStatus());
    }

    @Test
    public void quitFinishesAndUnknownActionIsRefused() throws JSONException {
        // An unknown action makes execute return false.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new Result(appView)));
        // quitApp finishes the activity.
        exec("quitApp");
        assertTrue(activity.isFinishing());
    }

    /**
     * Runs the action as the bridge would, checks the second row's text, taps that row, and
     * returns the "condition" object from the callback's JSON message.
     */
    private String pickSecondRow(String action, String json, String rowText) throws Exception {
        Result r = execOnBridge(action, json);
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(12000)).getChildAt(0);
        // Rows are plain strings, so getItem returns the row text.
        assertEquals(rowText, list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        idle();
        return new JSONObject(r.result.getMessage()).getJSONObject("condition").toString();
    }

    private Intent chosen(String action, String text) {
        // Consumes the next activity started for result, which must be a chooser wrapping the real
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        assertEquals("Subj", inner.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, inner.getStringExtra(Intent.EXTRA_TEXT));
        return inner;
    }

    private WebView content() {
        // The content WebView sits two ViewGroups below the view with id 4100.
        return (WebView) ((ViewGroup) ((ViewGroup) root.findViewById(4100)).getChildAt(0)).getChildAt(0);
    }

    private static TextView findText(View view, String text) {
        // Depth-first search for the first TextView, Buttons included, whose text equals the given
        // text. Returns null if none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private String lastAppUrl() {
        return shadowOf(appView).getLastLoadedUrl();
    }

    private int dp(int value) {
        // Rounds value times density to pixels, for comparison with the dp margins and sizes the
        // plugin sets.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void idle() {
        // Runs every task posted to the main looper, including runOnUiThread work sent from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Result exec(String action, Object... args) throws JSONException {
        Result r = new Result(appView);
        // execute must return true for a known action. The args list becomes the JSONArray the
        // plugin reads.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), r));
        idle();
        return r;
    }

    // The host calls execute on its JavaScript bridge thread, not on the UI thread
    private Result execOnBridge(String action, Object... args) throws Exception {
        Result r = new Result(appView);
        // get() waits for execute to return on the worker thread, and the UI work it posted runs
        // only at idle().
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> plugin.execute(action, new JSONArray(Arrays.asList(args)), r)).get());
        idle();
        return r;
    }

    /**
     * Replaces sending results to the web view by keeping the last PluginResult for the
     * assertions.
     */
    private static class Result extends CallbackContext {
        PluginResult result;

        Result(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }
}
