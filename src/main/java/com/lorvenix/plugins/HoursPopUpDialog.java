/*
 * Shows a dialog with a location's name, address and weekly opening hours as HTML in a WebView.
 * The constructor stores the JSON and builds the view at once: getHtmlFromJsonObject turns the
 * locations array into one HTML page, and initViews loads it into a 300 by 400 dp view on a
 * rounded background with no title bar. The day named by the top-level day field is shown in bold.
 */
package com.lorvenix.plugins;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoursPopUpDialog extends Dialog {

    private JSONObject jsonObject;
    private ListView listView;
    private RelativeLayout mainRelativeLayout;

    private static final int DIALOG_ID = 12000;

    /**
     * The JSON must hold a locations array and a day string; missing or malformed data gives a
     * blank page, not an exception.
     */
    public HoursPopUpDialog(final Context context, JSONObject jsonObject) throws JSONException {
        super(context);
        this.jsonObject = jsonObject;
        initViews(context);
    }

    private void initViews( Context context ) {

        RelativeLayout.LayoutParams listparams = new RelativeLayout.LayoutParams ( getDP(300), getDP(400));

        mainRelativeLayout = new RelativeLayout(getContext());
        mainRelativeLayout.setId(DIALOG_ID);
        String package_name = getContext().getPackageName();
        Resources resources = getContext().getResources();
        // The drawable is found by name at run time; if it is missing the ID is 0, which leaves
        // the layout with no background.
        mainRelativeLayout.setBackgroundResource(resources.getIdentifier("rounded_corner", "drawable", package_name));

        String htmlData = getHtmlFromJsonObject();

        CordovaWebView wv = new CordovaWebView(getContext());
        wv.loadData(htmlData, "text/html", "utf-8");

        mainRelativeLayout.addView(wv, listparams);

        // A transparent window shows only the rounded layout, not the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window feature must be requested before setContentView adds content, so these two
        // steps cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mainRelativeLayout);
    }

    /**
     * Builds a complete HTML page for each location in turn, and each page that completes replaces
     * the one before it, so the last location with an address is the one returned.
     */
    private String getHtmlFromJsonObject() {
        String html = "";
        JSONArray locations;
        String style;
        try {
            locations = jsonObject.getJSONArray("locations");
            style = "<style>.dialogbody{font-family:'Roboto';margin:0;}.nameaddress{float:left;background-color:#2878ff;color:#fff;text-align:center;padding:10px;}.name{font-size:18px;float:left;width:100%;white-space:normal;line-height:30px;font-weight:800;}.addressStreet,.addressCity,.hoursTitle,.hours{float:left;font-size:16px;line-height:26px;width:100%;}.hoursTitle{font-weight:bold;line-height:50px;padding-left:15%;width:85%;font-size:18px;color:#2878ff;background-image:url('https://assets.example/sites/files/partners/hoursdialog.png');background-repeat:no-repeat;background-position:3% 50%;background-size:30px;}.column1{float:left;width:30%;}.column2{float:left;width:70%;text-align:right;}.hours.selected{font-weight:bold;}.hours{padding-top:10px;padding-bottom:10px;border-top:1px solid #ccc;}.hoursSection{float:left;width:80%;margin-left:15%;margin-right:5%;}</style>";
        } catch (JSONException e) {
            // Without a locations array the result is an empty string.
            return html;
        }

        for(int k = 0; k < locations.length(); k++) {
            try {
                JSONObject location = locations.getJSONObject(k);
                String fullText = "<html><body class='dialogbody'>";
                fullText += style;
                String addressStreet = "";
                String addressCity = "";
                fullText += "<div class='nameaddress'>";
                fullText += "<div class='name'>";
                fullText += TextUtils.htmlEncode(location.getString("name"));
                fullText += "</div>";
                // A location with an empty address object adds nothing and leaves the result
                // unchanged.
                if (location.getJSONObject("address").length() > 0) {
                    addressStreet += location.getJSONObject("address").getString("address_1");
                    // The second address line is appended only when it is not empty, for example
                    // "12 Main St, Suite 4".
                    if (!location.getJSONObject("address").getString("address_2").equals("")) {
                        addressStreet += ", " + location.getJSONObject("address").getString("address_2");
                    }

                    fullText += "<div class='addressStreet'>";
                    fullText += TextUtils.htmlEncode(addressStreet);
                    fullText += "</div>";

                    // Gives "city, state, zip", for example "Austin, TX, 78701".
                    addressCity += location.getJSONObject("address").getString("city") + ", ";
                    addressCity += location.getJSONObject("address").getString("state") + ", ";
                    addressCity += location.getJSONObject("address").getString("zip");

                    fullText += "<div class='addressCity'>";
                    fullText += TextUtils.htmlEncode(addressCity);
                    fullText += "</div>";
                    fullText += "</div>";

                    // The Hours section is added only when the hours object has keys; if any of
                    // the seven days is then missing, the exception skips the whole location.
                    if (location.getJSONObject("hours").length() > 0) {
                        fullText += "<div class='hoursTitle'>Hours</div><div class='hoursSection'>";
                        String days[] = new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
                        String eachDayHours = "";
                        for (int j=0; j < days.length; j++) {
                            String day = days[j];
                            String eachday = "";
                            // A day with ranges lists them in the right column, and an empty array
                            // shows an italic Closed.
                            if (location.getJSONObject("hours").getJSONArray(day).length() > 0) {
                                eachday += "<div class='column1'>";
                                eachday += day;
                                eachday += "</div>";
                                for (int i = 0; i < location.getJSONObject("hours").getJSONArray(day).length(); i++) {
                                    String starthours = TextUtils.htmlEncode(location.getJSONObject("hours").getJSONArray(day).getJSONObject(i).getString("starthours"));
                                    String endhours = TextUtils.htmlEncode(location.getJSONObject("hours").getJSONArray(day).getJSONObject(i).getString("endhours"));
                                    // The first range opens the right column and later ones follow
                                    // after a line break, so two ranges give "9:00 -
                                    // 12:00<br/>13:00 - 17:00".
                                    if (i == 0) {
                                        eachday += "<div class='column2'>";
                                        eachday += starthours + " - " + endhours;
                                    } else {
                                        eachday += "<br/>" + starthours + " - " + endhours;
                                    }
                                }
                                eachday += "</div>";
                            } else {
                                eachday += "<div class='column1'>";
                                eachday += day + "</div><div class='column2' style='font-style:italic;'>Closed</div>";
                            }
                            // Compared with the exact spelling in the days array, so the day value
                            // must be a capitalised English day name to be bolded.
                            if (day.equals(jsonObject.getString("day"))) {
                                eachDayHours += "<div class='hours selected'>";
                                eachDayHours += eachday;
                                eachDayHours += "</div>";
                            } else {
                                eachDayHours += "<div class='hours'>";
                                eachDayHours += eachday;
                                eachDayHours += "</div>";
                            }
                        }
                        fullText += eachDayHours;

                    }
                    html = fullText + "</div></body></html>";
                }
            } catch (JSONException e) {
                // Skip a location with missing or malformed fields
            }
        }
        return html;
    }

    /**
     * Turns dp into whole pixels for the dialog's screen density, truncating the fraction.
     */
    private int getDP(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }

}
