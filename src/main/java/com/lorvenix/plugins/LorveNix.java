/*
 * Cordova plugin that routes JavaScript calls, by action name, to helpers for sharing, a pull-out
 * side menu, an embedded content web view, ads, an in-app browser and several pop-up dialogs.
 * execute stores the current callback and passes each action its positional JSON arguments. The
 * helper objects are built lazily on first use, each bound to the Cordova activity, and are then
 * reused. Dialog actions run on the UI thread and answer their callback later, through a one-shot
 * broadcast receiver or the dialog itself, instead of before execute returns.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorveNix extends CordovaPlugin{

	public static final String TAG = "LorveNix";
	private static final String ACTION_START_WORK = "startWork";
	private static final String ACTION_STOP_WORK = "stopWork";
	private static final String ACTION_SHARE = "share"; 
	private static final String ACTION_QUIT_APP = "quitApp";
	private static final String ACTION_SAVE_TO_CLOUD = "saveToCloud";
	private static final String ACTION_SHOW_CONDITIONS_VIEW = "showConditionsView";
	private static final String ACTION_SHOW_LOCATIONS_VIEW = "showLocationsView";
	private static final String ACTION_SHOW_HOURS_VIEW = "showHoursView";
	private static final String ACTION_SHOW_TANDC_VIEW = "showTandCView";

	
	
	private static final String ACTION_SETUP_SIDE_MENU = "setupSideMenu";
	private static final String ACTION_TOOGLE_SIDE_MENU = "toogleSideMenu";
	private static final String ACTION_SHOW_SIDE_MENU = "showSideMenu";
	private static final String ACTION_HIDE_SIDE_MENU = "hideSideMenu";

	
	private static final String ACTION_LOAD_WEBVIEW = "loadPage";
	private static final String ACTION_LOAD_WEBVIEWURL = "loadWebViewUrl";
	private static final String ACTION_BACK_WEBVIEW = "backWebview";
	private static final String ACTION_CLOSE_WEBVIEW = "closeWebview";
	private static final String ACTION_SHARE_MENU = "menuWebview";

	private static final String ACTION_SETUP_AD = "setupAd";
	private static final String ACTION_SHOW_AD = "showAd";
	private static final String ACTION_HIDE_AD = "hideAd";
	private static final String ACTION_REFRESH_AD = "refreshAd";
	private static final String ACTION_REMOVE_AD = "removeAd";
	
	private static final String ACTION_SHOW_IN_APP_WEBVIEW = "showInAppWebView";
	
	/**
	 * Request code passed with the share chooser and to SurveyShare, so that sharing results can
	 * be told apart from other activity results.
	 */
	private static final int SHARING_ID = 1000;
	/**
	 * View id looked up in the content view before a dialog opens; while a view with this id is
	 * attached, the dialog actions do nothing.
	 */
	private static final int DIALOG_ID = 12000;
	
	private SurveyShare _surveyShare;
	private PullOutMenu _sideModel;
	private ContentWebview _webContainerModel;
	private AdsModel _adsModel;
	private InAppWebBrowser _inAppWebBrowser;
	

	/**
	 * Callback of the most recent execute call; each new call overwrites it, so startWork and
	 * stopWork answer only the latest request.
	 */
	public CallbackContext callbackContext;
	
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		// Sets Holo Light as the activity theme at plugin start, before any of this plugin's views
		// or dialogs are built from that activity.
		cordova.getActivity().setTheme(android.R.style.Theme_Holo_Light);
		
	}

	/**
	 * A missing or mistyped positional argument throws JSONException out of this method. Unknown
	 * actions return false, which Cordova reports to JavaScript as an invalid action. Every
	 * matched action returns true, even though most answer the callback later or not at all.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		this.callbackContext = callbackContext;

		if (ACTION_START_WORK.equals(action)) {
			startWork(args.getString(0));
		} else if(ACTION_STOP_WORK.equals(action)) { 
			stopWork();
		} else if( ACTION_SHARE.equals(action)) {
			share(args.getString(0));
			
		} else if(ACTION_SETUP_SIDE_MENU.equals(action)) {
			setupSideMenu(args.getString(0));
			
		} else if(ACTION_TOOGLE_SIDE_MENU.equals(action)) {
			toogleSideMenu();
		} else if(ACTION_SHOW_SIDE_MENU.equals(action)) {
			showSideMenu();
		} else if(ACTION_HIDE_SIDE_MENU.equals(action)) {
			hideSideMenu();
		} else if(ACTION_LOAD_WEBVIEW.equals(action)) {
			loadPage(args.getString(0));
		} else if(ACTION_LOAD_WEBVIEWURL.equals(action)) {
			loadWebViewUrl(args.getString(0));
		} else if(ACTION_BACK_WEBVIEW.equals(action)) {
			backWebView();
		} else if(ACTION_CLOSE_WEBVIEW.equals(action)) {
			closeWebView();
		} else if(ACTION_SHARE_MENU.equals(action)) {
			shareMenu();
		} else if (ACTION_SAVE_TO_CLOUD.equals(action)) {
			saveToCloud(args.getString(0));
			Log.d(TAG, "saveToCloud");
		} else if(ACTION_SETUP_AD.equals(action)) {
			// setupAd takes four positional arguments: two strings, then the integer x and y
			// position of the ad.
			String uid = args.getString(0);
			String partners = args.getString(1);
			int x = args.getInt(2);
			int y = args.getInt(3);
			setupAd(uid,partners,x,y);
		} else if(ACTION_SHOW_AD.equals(action)) {
			showAd();
		} else if(ACTION_HIDE_AD.equals(action)) {
			hideAd();
		} else if(ACTION_REFRESH_AD.equals(action)) {
			refreshAd();
		} else if(ACTION_REMOVE_AD.equals(action)) {
			removeAd();
		} else if(ACTION_SHOW_IN_APP_WEBVIEW.equals(action)) {
			String title = args.getString(0);
			String url = args.getString(1);
			int x = args.getInt(2);
			int y = args.getInt(3);
			int width = args.getInt(4);
			int height = args.getInt(5);
			showInAppWebView(title, url, x, y, width, height);
		} else if(ACTION_QUIT_APP.equals(action)) {
			quitApp();
		} 
		else if(ACTION_SHOW_CONDITIONS_VIEW.equals(action)) {
			showConditionsView(args.getString(0), callbackContext);
		} 		
		else if(ACTION_SHOW_LOCATIONS_VIEW.equals(action)) {
			showLocationsView(args.getString(0), callbackContext);
		}
		else if(ACTION_SHOW_HOURS_VIEW.equals(action)) {
			showHoursView(args.getString(0), callbackContext);
		}
		else if(ACTION_SHOW_TANDC_VIEW.equals(action)) {
			showTandCView(args.getString(0), callbackContext);
		}
		else {
			return false;
		}
		
		return true;
	}

	
	/**
	 * Echoes the argument back upper-cased with Locale.US, so the result doesn't vary with the
	 * device locale; e.g. "mon 3" returns {"dateStr":"MON 3"}.
	 */
	private void startWork(String data) throws JSONException {
		Log.d("LorveNix", "startWork");
		JSONObject r = new JSONObject();
		r.put("dateStr", data.toUpperCase(Locale.US));
		callbackContext.success(r);
	}
	
	private void stopWork() {
	
		Log.d("LorveNix", "stopWork");
		callbackContext.success();
	}

	/**
	 * Parses the article with Gson and opens the system chooser with a send intent; if parsing
	 * fails it logs to stderr and returns without answering the callback.
	 */
	private void share(String json) {
		
		ArticleInternal article = null;
		try {
			article = new Gson().fromJson(json,ArticleInternal.class);		
		} catch (Exception e) {
			System.err.println("Failed to create JSON");
			System.err.println(e.toString());
			return;
		}
		
	    // subject becomes the mail subject, and emailCopy becomes the body with content appended
	    // after a blank line; a field absent from the JSON is null and concatenates as the text
	    // "null".
	    String subject = article.subject;
	    String copy = article.emailCopy;
	    String link = article.content;
		
	    
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, copy + "\n\n" + link );
		

		// Starting the chooser through cordova with this plugin routes its result back to the
		// plugin under SHARING_ID.
		this.cordova.startActivityForResult(this, Intent.createChooser(sendIntent, "Share using"), SHARING_ID); 	    
	}
	
	/**
	 * Hands the parsed article to SurveyShare according to its action field: "cloud" saves it,
	 * "email" sends it by mail, and any other value does nothing; no callback result is sent in
	 * any case.
	 */
	public void saveToCloud(String json) {
		
		ArticleInternal article = null;
		try {
			article = new Gson().fromJson(json,ArticleInternal.class);		
		} catch (Exception e) {
			System.err.println("Failed to create JSON");
			System.err.println(e.toString());
			return;
		}
		
		if (article.action.equals("cloud")) {
			System.err.println("Sending to cloud");
			getSurveyShare().cloudSave(article);
		} else if (article.action.equals("email")) {
			getSurveyShare().sendViaEmail(article);
		}
		
		
	}

	/**
	 * Expects a JSON object string with an "html" key, e.g. {"html":"<ul>...</ul>"}; if the key is
	 * missing, JSONException propagates out of execute.
	 */
	private void setupSideMenu(String data) throws JSONException {
		Log.d("LorveNix", "setupSideMenu");
		JSONObject dataJO = new JSONObject(data);
		String html =  dataJO.getString("html");
		
		getSideMenuModel().setup(html);
	}

	
	private void toogleSideMenu() {
		Log.d("LorveNix", "toogleSideMenu");
		getSideMenuModel().toogleSideMenu();
	}

	private void showSideMenu() {
		getSideMenuModel().showSideMenu();
	}
	
	private void hideSideMenu() {
		getSideMenuModel().hideSideMenu();
	}
	
	/**
	 * Reads a JSON object in which "url" is required; when their keys are absent, "urlFroo" and
	 * "appCode" default to empty strings and "adPages" to null, and all four then go to the
	 * content web view.
	 */
	private void loadPage(String dataString)   {
	
		JsonElement data = new JsonParser().parse(dataString);
		String url =  data.getAsJsonObject().get("url").getAsString();
		String urlFroo = "";
		String appCode = "";
		
		if (data.getAsJsonObject().get("urlFroo") != null)   
			urlFroo = data.getAsJsonObject().get("urlFroo").getAsString();
		
		if (data.getAsJsonObject().get("appCode") != null)
			appCode = data.getAsJsonObject().get("appCode").getAsString();
		
		JsonArray ads = null;
		
		if (data.getAsJsonObject().get("adPages") != null)    
			ads = data.getAsJsonObject().get("adPages").getAsJsonArray();
		
		getWebContainerModel().loadPage(url, ads, urlFroo, appCode);

	}
	
	private void loadWebViewUrl(String url) {
		getWebContainerModel().loadWebViewUrl(url);
		
	}
	
	private void backWebView()   {
		getWebContainerModel().backWebview();
	}
	
	private void closeWebView()   {
		getWebContainerModel().removeWeb();
	}


	private void shareMenu()   {
		getWebContainerModel().shareMenu();
	}
	
	/**
	 * Configures the shared AdsModel and calls setupAd last, after the partner id, filters and x/y
	 * position have been set.
	 */
	private void setupAd(String partnerId, String filters, int x, int y)   {
		AdsModel am = getAdsModel();
		am.setupFile(partnerId, filters);
		am.setPosX(x);
		am.setPosY(y);
		am.setupAd();
		
	}

	public void showAd()   {
		getAdsModel().showAd();
	}
	
	public void hideAd()   {
		getAdsModel().hideAd();
	}
	
	public void refreshAd()   {
		getAdsModel().refreshAd();
	}
	
	/**
	 * Clearing the field after removal makes the next ad action build a fresh AdsModel through
	 * getAdsModel.
	 */
	public void removeAd()   {
		getAdsModel().removeAd();
		setAdsModel(null);
	}
	
	/**
	 * Reuses the single browser instance. Each call re-runs setup with the new title, url and
	 * bounds, then attaches the Cordova web view before showing it.
	 */
	public void showInAppWebView(String title, String url, int x, int y, int width, int height) {
		InAppWebBrowser iwb = getInAppWebBrowser();
		iwb.setup(title, url, x, y, width, height);
		iwb.setWebview(this.webView);
		iwb.show();
	}
	
	/**
	 * Builds the conditions dialog on the UI thread from the JSON string. It answers the callback
	 * passed in, not the shared field, once the dialog's broadcast arrives; invalid JSON answers
	 * at once with JSON_EXCEPTION instead.
	 */
	public void showConditionsView(final String _externalData, final CallbackContext callbackContext) throws JSONException {
		
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup rootView = (ViewGroup)cordova.getActivity().findViewById(android.R.id.content);
				// If a view with DIALOG_ID is already attached, nothing is shown and this call's
				// callback never receives a result.
				if(rootView.findViewById(DIALOG_ID) == null) {
					ConditionsPopUpDialog dialog;
					try {
						dialog = new ConditionsPopUpDialog(cordova.getActivity(), new JSONObject(_externalData));
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
						return;
					}
					dialog.show();
					// Each dialog gets a new receiver registered for this broadcast action; the
					// receiver unregisters itself on the first broadcast, so each dialog answers
					// its callback once.
					DialogConditionReceiver receiver = new DialogConditionReceiver(callbackContext);
					IntentFilter filter = new IntentFilter("com.lorvenix.pluginis.broadcast.conditionslistening");
					dialog.getContext().registerReceiver(receiver,filter);	
				}
			}
		});
	}
	
	/**
	 * Same flow as showConditionsView but with a LocationsPopUpDialog; it listens on the same
	 * broadcast action, so its result arrives in the same {"condition": ...} shape.
	 */
	public void showLocationsView(final String _externalData, final CallbackContext callbackContext) throws JSONException {
		
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup rootView = (ViewGroup)cordova.getActivity().findViewById(android.R.id.content);
				if(rootView.findViewById(DIALOG_ID) == null) {
					LocationsPopUpDialog dialog;
					try {
						dialog = new LocationsPopUpDialog(cordova.getActivity(), new JSONObject(_externalData));
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
						return;
					}
					dialog.show();
					DialogConditionReceiver receiver = new DialogConditionReceiver(callbackContext);
					IntentFilter filter = new IntentFilter("com.lorvenix.pluginis.broadcast.conditionslistening");
					dialog.getContext().registerReceiver(receiver,filter);	
				}
			}
		});
	}
	
	public Activity getWebActivity() {
		
		return cordova.getActivity();
	}
	
	/**
	 * Same flow as showConditionsView with an HoursPopUpDialog and the same broadcast action.
	 */
	public void showHoursView(final String _externalData, final CallbackContext callbackContext) throws JSONException {

		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		
				ViewGroup rootView = (ViewGroup)getWebActivity().findViewById(android.R.id.content);
				if(rootView.findViewById(DIALOG_ID) == null) {
					HoursPopUpDialog dialog = null;
					try {
						dialog = new HoursPopUpDialog(getWebActivity(), new JSONObject(_externalData));
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
						return;
					}
					
					dialog.show();
					DialogConditionReceiver receiver = new DialogConditionReceiver(callbackContext);
					IntentFilter filter = new IntentFilter("com.lorvenix.pluginis.broadcast.conditionslistening");
					dialog.getContext().registerReceiver(receiver,filter);	

				}
			}
			
		});
		
	
	}
	
	/**
	 * Shows the terms dialog full-screen from an HTML string. Unlike the other dialogs, no
	 * receiver is registered here; the callback is handed to the dialog itself.
	 */
	public void showTandCView(final String htmlString, final CallbackContext callbackContext) {
		
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
		     	ViewGroup vg = (ViewGroup)getWebActivity().findViewById(android.R.id.content);
		     	
	        	if (vg.findViewById(DIALOG_ID) == null) {
	        		
					TandCPopUpDialog dialog = new TandCPopUpDialog(getWebActivity(), htmlString, callbackContext);
					dialog.setTitle("Terms and Conditions");
					// The back key and outside touches won't dismiss the dialog.
					dialog.setCancelable(false);

					TextView myMsg = (TextView) dialog.findViewById(android.R.id.title);
					myMsg.setGravity(Gravity.CENTER);

					// Copies the window's current attributes and widens them to MATCH_PARENT in
					// both directions. They are applied after show(), so the dialog window already
					// exists with its defaults and the full-screen size then replaces them.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(dialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					dialog.show();
					dialog.getWindow().setAttributes(lp);

	        	}

			}
		});
	}


	/**
	 * Finishes the activity that hosts the Cordova web view, which ends the app's screen.
	 */
	public void quitApp() {
		cordova.getActivity().finish();
	}

	
 	/**
 	 * Lazy getters: each one creates its helper on the first call, with the Cordova activity (and
 	 * the web view where the constructor takes one), then returns that same instance until the
 	 * field is cleared.
 	 */
 	private PullOutMenu getSideMenuModel()  {
 		if (_sideModel == null)  
 			_sideModel = new PullOutMenu(cordova.getActivity(), this.webView);
 		
 		return _sideModel;
 	}
 	
 	private SurveyShare getSurveyShare()   {
 		if (_surveyShare == null)  
 			_surveyShare = new SurveyShare(cordova.getActivity(), SHARING_ID, this.webView);
 		
 		return _surveyShare;
 	}
	
 	private ContentWebview getWebContainerModel()  {
 		if (_webContainerModel == null)  
 			_webContainerModel = new ContentWebview(cordova.getActivity(), this.webView);
 		
 		return _webContainerModel;
 	}
 	
 	private AdsModel getAdsModel()   {
 		if (_adsModel == null)  
 			_adsModel = new AdsModel(cordova.getActivity(), this.webView);
 		
 		return _adsModel;
 	}
 	
 	private void setAdsModel(AdsModel am)   {
 		_adsModel = am;
 	}

 	private InAppWebBrowser getInAppWebBrowser()   {
 		if (_inAppWebBrowser == null)   
 			_inAppWebBrowser = new InAppWebBrowser(cordova.getActivity());
 		
 		return _inAppWebBrowser;
 	}

 	
 	
 	/**
 	 * Answers one dialog's callback when that dialog broadcasts its outcome.
 	 */
 	private class DialogConditionReceiver extends BroadcastReceiver {
		private final CallbackContext callbackContext;

		DialogConditionReceiver(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

	    @Override
	    public void onReceive(Context c, Intent i) {
		    // Unregistering before anything else makes this receiver handle only the first
		    // broadcast it gets.
		    cordova.getActivity().unregisterReceiver(this);
		    	
				// The "condition" extra must be JSON object text, and it is returned wrapped; e.g.
				// the extra {"ok":true} gives {"condition":{"ok":true}}. If the extra doesn't
				// parse, only a stack trace is printed and the callback gets no result.
				String conditionString = i.getStringExtra("condition");
				JSONObject r;
				try {
					r = new JSONObject();
					r.put("condition", new JSONObject(conditionString));
					callbackContext.success(r);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}

	} 
 	
 	

}
