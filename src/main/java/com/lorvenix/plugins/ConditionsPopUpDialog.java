/*
 * Shows a JSON array of objects as a tappable list in a titleless dialog. The constructor builds
 * one row per array entry through getRowText, in array order, so a tapped position indexes the
 * array directly. A tap broadcasts the chosen object's JSON text and then dismisses the dialog.
 * Subclasses change only which array is read and how a row reads.
 */
package com.lorvenix.plugins;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ConditionsPopUpDialog extends Dialog {

    private static final int DIALOG_ID = 12000;
    /**
     * Receivers must register this exact action string, spelling included, to receive the picked
     * item.
     */
    private static final String CONDITION_BROADCAST = "com.lorvenix.pluginis.broadcast.conditionslistening";

    private JSONArray items;
    private ListView listView;
    private RelativeLayout mainRelativeLayout;

    /**
     * Throws JSONException when "favterms" is missing or is not an array.
     */
    public ConditionsPopUpDialog(Context context, JSONObject jsonObject) throws JSONException {
        this(context, jsonObject.getJSONArray("favterms"));
    }

    /**
     * initViews runs inside the constructor. A subclass's getRowText is therefore called before
     * that subclass's own fields are set, and it must not use them.
     */
    protected ConditionsPopUpDialog(Context context, JSONArray items) {
        super(context);
        this.items = items;
        initViews();
    }

    // The text of a row of the list
    protected String getRowText(JSONObject condition) {
        return condition.optString("name");
    }

    private void initViews() {
        List<String> rows = new ArrayList<String>();
        for (int k = 0; k < items.length(); k++) {
            rows.add(getRowText(items.optJSONObject(k)));
        }

        listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CONDITION_BROADCAST);
                // The extra holds the whole object, e.g. {"name":"Flu","id":2}, not just its row
                // text.
                intent.putExtra("condition", items.optJSONObject(position).toString());
                getContext().sendBroadcast(intent);
                dismiss();
            }
        });

        mainRelativeLayout = new RelativeLayout(getContext());
        mainRelativeLayout.setId(DIALOG_ID);
        // getIdentifier returns 0 when the app has no such drawable, and a resource of 0 leaves
        // the layout without a background.
        mainRelativeLayout.setBackgroundResource(getContext().getResources().getIdentifier("rounded_corner", "drawable", getContext().getPackageName()));
        mainRelativeLayout.addView(listView, new RelativeLayout.LayoutParams(getDP(300), getDP(400)));

        // The transparent window lets the rounded drawable's corners show instead of the dialog's
        // default frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mainRelativeLayout);
    }

    private int getDP(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }
}
