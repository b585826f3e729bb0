/*
 * Shows a list of the items' names on tap; a choice writes the name as the text and the corp_id
 * into the hint, then notifies the listener.
 */
package com.qianseit.westore.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Picks a delivery company from a list; shows its name, getHint() is its corp_id ("" until chosen). */
public class NiceSpinner extends TextView {
    /**
     * setItems replaces this reference; it must not be null, since showList calls isEmpty on it.
     */
    private List<JSONObject> items = new ArrayList<JSONObject>();
    private AdapterView.OnItemSelectedListener listener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHint("");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showList() {
        // With no items a tap does nothing.
        if (items.isEmpty()) return;
        String[] names = new String[items.size()];
        // optString returns a value even for a missing name, so every item still gets a row at its
        // own index.
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).optString("name");
        new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject item = items.get(which);
                setText(item.optString("name"));
                setHint(item.optString("corp_id"));
                // The listener gets no parent AdapterView, and the index serves as both position
                // and id.
                if (listener != null) listener.onItemSelected(null, NiceSpinner.this, which, which);
            }
        }).show();
    }
}
