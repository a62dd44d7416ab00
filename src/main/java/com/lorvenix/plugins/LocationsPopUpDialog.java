/*
 * Lists the "locations" array, with each row showing a name over its first street line.
 */
package com.lorvenix.plugins;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsPopUpDialog extends ConditionsPopUpDialog {

    public LocationsPopUpDialog(Activity activity, JSONObject jsonObject) throws JSONException {
        super(activity, jsonObject.getJSONArray("locations"));
    }

    @Override
    protected String getRowText(JSONObject location) {
        // {"name":"South","address":{"address_1":"2 Elm St"}} reads "South\n2 Elm St"; with no
        // address object the row is "South\n".
        JSONObject address = location.optJSONObject("address");
        String street = address == null ? "" : address.optString("address_1");
        return location.optString("name") + "\n" + street;
    }
}
