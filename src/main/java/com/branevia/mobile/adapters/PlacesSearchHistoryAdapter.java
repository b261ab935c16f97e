/*
 * ArrayAdapter that inflates the given row layout only when no recycled view is offered, and
 * writes each prediction's description into that row's history_item TextView. It keeps the same
 * list reference it passes to the superclass, and getHistory hands that reference back.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.models.GoogleAutocompleteResult;

import java.util.List;

/**
 * Earlier searched places that match the typed text, one description per row. Shows the list it
 * was given, so the owner's changes appear after notifyDataSetChanged.
 */
public class PlacesSearchHistoryAdapter extends ArrayAdapter<GoogleAutocompleteResult.GooglePredictionResult> {

    private int resource;
    private List<GoogleAutocompleteResult.GooglePredictionResult> history;

    public PlacesSearchHistoryAdapter(Context context, int resource, List<GoogleAutocompleteResult.GooglePredictionResult> history) {
        super(context, resource, history);
        this.resource = resource;
        this.history = history;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. A fresh one is inflated with attachToRoot false,
        // because the list view adds it to the parent itself.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(resource, parent, false);
        }

        // The row layout must contain a TextView with id history_item; otherwise the cast or
        // setText fails.
        TextView item = (TextView) convertView.findViewById(R.id.history_item);
        item.setText(getItem(position).getDescription());

        return convertView;
    }

    /**
     * Edits made through this reference change what the adapter displays.
     */
    public List<GoogleAutocompleteResult.GooglePredictionResult> getHistory() {
        return history;
    }
}
