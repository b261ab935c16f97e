/*
 * Shows parking and transit history entries as expandable rows: the zone name (transit only),
 * entry time, fee, and a label/value grid built at runtime from the entry's confirmation items and
 * sub-items. Each history object holds its own expanded state, which sets the expansion icon and
 * whether the detail layer shows. Rows are recycled, so the grid views are removed before each
 * refill and both expansion branches set every affected view.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.models.ConfirmationItem;
import com.branevia.mobile.models.ParkerHistory;
import com.branevia.mobile.models.SubItem;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class IFHistoryListAdapter extends ArrayAdapter<ParkerHistory> {

    /**
     * Kept so getCount can report zero for a null list.
     */
    private List<ParkerHistory> historyList;
    /**
     * Value texts longer than this are cut to this many characters plus "...". A 30-character
     * value becomes 25 characters followed by "...", 28 in all.
     */
    protected int maxFieldSize = 25;

    public IFHistoryListAdapter(Context context, int resource, List<ParkerHistory> objects){
        super(context, resource, objects);
        historyList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(view == null) {
            view = inf.inflate(R.layout.if_history_detail, parent, false);
        }

        ParkerHistory historyObject = this.getItem(position);
        LinearLayout labelLayout = (LinearLayout) view.findViewById(R.id.if_history_item_labels);
        LinearLayout valueLayout = (LinearLayout) view.findViewById(R.id.if_history_item_values);
        Button emailReceiptButton =  (Button) view.findViewById(R.id.if_email_receipt_button);
        Button disputeButton = (Button) view.findViewById(R.id.if_dispute_ticket_button);
        Button payBtn = (Button) view.findViewById(R.id.if_pay_ticket_button);

        TextView itemName = (TextView) view.findViewById(R.id.if_history_item_name);
        itemName.setText(historyObject.getZoneName());

        // The zone name shows only for transit entries.
        itemName.setVisibility(historyObject.isTransit() ? View.VISIBLE : View.GONE);

        TextView itemDate = (TextView) view.findViewById(R.id.if_history_item_date);
        itemDate.setText(historyObject.getFormattedEntryTime());

        TextView itemFee = (TextView) view.findViewById(R.id.if_history_price);
        // Non-transit entries use the preformatted total. Transit entries format the ticket fee
        // from cents.
        if(!historyObject.isTransit()) {
            itemFee.setText(historyObject.getFormattedTotalFeeInCents());
        }else{
            itemFee.setText(ViewUtils.getDollarsFromCents(historyObject.getTicketFeeInCents()));
        }
        // Without clearing, a recycled row would keep the previous entry's labels and add new ones
        // below them.
        labelLayout.removeAllViews();
        valueLayout.removeAllViews();

        //Populate confirmation items
        for(ConfirmationItem item : historyObject.getConfirmationItems()){
            addConfItem(item, labelLayout, valueLayout);
        }

        //Populate sub items
        for(SubItem subItem : historyObject.getSubItems()){
            // Sub-item entries are flattened into the same two columns, after the top-level items
            // and in order, with no heading between them.
            for(ConfirmationItem item : subItem.getItems()) {
                addConfItem(item, labelLayout, valueLayout);
            }
        }

        // The email receipt button is made visible on every row.
        emailReceiptButton.setVisibility(View.VISIBLE);

        View layer = view.findViewById(R.id.if_expansion);

        // Both branches set the icon, the layer and the selection state, so a recycled row never
        // keeps its previous expansion look.
        if(historyObject.isExpanded()){
            ImageView expansionIcon = (ImageView) view.findViewById(R.id.if_expansion_icon);
            expansionIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.if_history_retract));
            layer.setVisibility(View.VISIBLE);
            itemName.setSelected(true);
        }else{
            ImageView expansionIcon = (ImageView) view.findViewById(R.id.if_expansion_icon);
            expansionIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.if_history_expand));
            layer.setVisibility(View.GONE);
            itemName.setSelected(false);
        }

        return view;
    }

    /**
     * Creates one label view and one value view, both 12-unit text in the label colour and full
     * width, and adds one to each column. The i-th label and the i-th value therefore line up as a
     * pair. The label is end-aligned so it sits against the value column.
     */
    private void addConfItem(ConfirmationItem item, LinearLayout labelLayout, LinearLayout valueLayout){
        TextView label = new TextView(getContext());
        label.setTextSize(12);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setGravity(Gravity.END);
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.label_color));
        label.setLayoutParams(labelParams);

        TextView value = new TextView(getContext());
        value.setTextSize(12);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        value.setLayoutParams(valueParams);
        value.setTextColor(ContextCompat.getColor(getContext(), R.color.label_color));
        label.setText(item.getNameLabel());

        value.setText(item.getNameValue().length() > maxFieldSize ? item.getNameValue().substring(0, maxFieldSize) + "..." : item.getNameValue());

        labelLayout.addView(label);
        valueLayout.addView(value);
    }

    @Override
    public int getCount(){
        return historyList == null ? 0 : historyList.size();
    }
}
