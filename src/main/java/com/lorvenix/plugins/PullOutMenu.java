package com.lorvenix.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class PullOutMenu {
	
	/**
	 * Fixed view ids, used to find a menu view or overlay that is already attached so that
	 * duplicates aren't added.
	 */
	private final int SIDE_MENU_ID = 99999999;
	private final int GRAY_OVERLAY_ID = 9999999;
	private Activity activity;
	private WebView sideMenuWebView;
	private WebView rootWebView;
	/**
	 * Last HTML passed to setup; setupWeb always writes this value, not its own argument, so
	 * getWebView can rebuild the menu from it.
	 */
	private String backupMenu;
	private  View grayOverlayView;

	private ViewGroup rootView;
	
	public PullOutMenu(Activity activity, WebView rootWebView)  {
		this.activity = activity;
		this.rootWebView = rootWebView;
	}
	
	public void setup(String html)   {
		backupMenu = html;
		setupWeb(html);
	}

	public void drawGrey()   {
	     activity.runOnUiThread(new Runnable() {
			public void run() {

				// Reuses an overlay already attached under GRAY_OVERLAY_ID, and adds the overlay
				// only when it has no parent, so repeated shows never stack overlays.
				grayOverlayView = getRootView().findViewById(GRAY_OVERLAY_ID);
	
				if (grayOverlayView == null) {
					grayOverlayView = new View(activity);
					grayOverlayView.setId(GRAY_OVERLAY_ID);
					grayOverlayView.setBackgroundColor(0x80000000);
				}
	
				grayOverlayView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSideMenu();
					}
				});
	
				// Sizes are in dp, and the overlay begins where the 62%-wide menu ends. E.g.
				// 1080x1920 px at density 3 gives heightDP 640, viewWidth 223 and menuWidth 137,
				// so the overlay is getDP(147) = 441 px wide and getDP(595) = 1785 px tall, placed
				// 669 px from the left and 144 px from the top.
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int heightDP = Math.round(displaymetrics.heightPixels / displaymetrics.density); 
				int menuWidth = (int) Math.round(displaymetrics.widthPixels * 0.38 / displaymetrics.density);
				int viewWidth = (int) Math.round(displaymetrics.widthPixels * 0.62 / displaymetrics.density);
	
				// WebView Layout Params e.g. width, height
				FrameLayout.LayoutParams lay_wb = new FrameLayout.LayoutParams(getDP(menuWidth+10), getDP(heightDP - 45), Gravity.TOP);
				lay_wb.setMargins(getDP(viewWidth), getDP(48), 0, 0);
				if (grayOverlayView.getParent() == null)
					activity.addContentView(grayOverlayView, lay_wb);
			}
		});
		
	}

	public void removeGrey()   {
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				getRootView().removeView(grayOverlayView);
				grayOverlayView = null;
			}
		});

	}
	
	
	public void hideBack()  {
	}
	
	public void showBack()  {
	}
	

	
	
	public void toogleSideMenu()   {
		
		
		// Anything other than VISIBLE, including the GONE state left by setupWeb, counts as closed
		// and opens the menu.
		if (getWebView().getVisibility() != View.VISIBLE)   {
			showSideMenu();
		} else {
			hideSideMenu();
		}
			
	
	}
	

	public void showSideMenu()   {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Because this already runs on the UI thread, drawGrey runs inline, so the overlay
				// is attached before bringToFront raises the menu above it.
				Utils.hideKeyboard(activity);
				getWebView().setVisibility(View.VISIBLE);
				drawGrey();
				getWebView().bringToFront();
			}
		});
		
	}
	
	public void hideSideMenu()   {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				getWebView().setVisibility(View.GONE);
			}
		});
		removeGrey();
	}
	
	public void setupWeb(String ht)   {
			final LocalFile lf = new LocalFile(this.activity, "menu.html");
			activity.runOnUiThread(new Runnable() {
				@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
				public void run() {
	
					sideMenuWebView = (WebView) getRootView().findViewById(SIDE_MENU_ID);
	
					if (sideMenuWebView == null) {
						sideMenuWebView = new WebView(activity);
						WebSettings sideWebSetting = sideMenuWebView.getSettings();
	
						sideWebSetting.setJavaScriptEnabled(true);
						sideMenuWebView.setWebViewClient(new CustomWebViewClient());
						sideMenuWebView.addJavascriptInterface(new WebAppInterface(), "pulloutmenu");
						sideMenuWebView.setVerticalScrollBarEnabled(false);
						sideMenuWebView.setId(SIDE_MENU_ID);
					}
	
					lf.writefile(backupMenu);
					sideMenuWebView.loadUrl("file:///" + lf.getPathFile());
		
					if (getRootView().findViewById(SIDE_MENU_ID) == null && sideMenuWebView != null) 
						getRootView().addView(sideMenuWebView);

					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int heightDP = Math.round(displaymetrics.heightPixels / displaymetrics.density); 
					
					int viewWidth = (int) Math.round(displaymetrics.widthPixels * 0.62 / displaymetrics.density);
	
					// WebView Layout Params e.g. width, height
					FrameLayout.LayoutParams lay_wb = new FrameLayout.LayoutParams(getDP(viewWidth), getDP(heightDP - 45), Gravity.TOP);
					sideMenuWebView.setLayoutParams(lay_wb);
	
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);		
					// The margins are set on the params object already assigned to the view,
					// placing the menu 48 dp below the top, the same offset the overlay uses.
					lay_wb.setMargins(0, getDP(48), 0, 0);
					
					sideMenuWebView.setVisibility(View.GONE);
					
				}
			});

	}
	

	/**
	 * Converts dp to pixels for the current display, truncating toward zero; e.g. 48 dp at density
	 * 2.625 is 126 px.
	 */
	private int getDP(int value)   {
		Resources r = activity.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics()); 
	}
	
	
	
	// turns pulloutmenu:// links into javascript run in the root web view
	private class CustomWebViewClient extends WebViewClient {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            super.shouldOverrideUrlLoading(view, url);
	            
	            boolean ret = false; 
	            if (url.startsWith("pulloutmenu"))   {
	            	ret = true; 

	            	url = url.replace("pulloutmenu://", "javascript:");

	            	rootWebView.loadUrl(url);
	            	hideSideMenu();
	            }
	            
	            
	            return ret;
	        }
	    }
	
	
	  
    private ViewGroup getRootView()   {
    	if (rootView == null) 
    		rootView = (ViewGroup) activity.findViewById(android.R.id.content);
    	
		return rootView;
    	
    }
    
    /**
     * Rebuilds the menu from backupMenu when the field is unset. setupWeb sets the field before
     * returning only when it runs on the UI thread, because runOnUiThread runs the task
     * immediately there.
     */
    private WebView getWebView()   {
    	if (sideMenuWebView == null)  
    		setupWeb(backupMenu);
    	
    	return sideMenuWebView;
    }
    
    private void setWebView(WebView wv)   {
    	sideMenuWebView = wv;
    }

    
    public class WebAppInterface {
    	
    	/**
    	 * Exposed to the menu page's JavaScript as the object pulloutmenu. Bridge calls arrive off
    	 * the UI thread, so running the script and hiding the menu are posted to it; menuElement
    	 * is JavaScript source, e.g. "openPage(2)".
    	 */
    	@JavascriptInterface
    	public void loadMenu(final String menuElement ) {
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				String js = "javascript: " + menuElement;
    				rootWebView.loadUrl(js);
    				sideMenuWebView.setVisibility(View.GONE);
    				hideSideMenu();
    			}
    		});
    	
    	}    

        
        
    }

	
}
