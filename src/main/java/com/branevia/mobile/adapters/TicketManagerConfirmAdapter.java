/*
 * Lists the ticket types chosen for confirmation. Each row shows the type's coloured abbreviation
 * badge, fare name, ticket name and the chosen quantity filled into a quantity template. Every
 * field is set on every bind, so recycled rows carry nothing over from earlier items.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.TicketType;

import java.util.List;

public class TicketManagerConfirmAdapter extends ArrayAdapter<TicketType> {
    /**
     * Quantity template read once when the adapter is created and filled with each row's chosen
     * quantity.
     */
    private String quantity = StringUtil.getString(R.string.info_first_ticket_wallet_quantity);

    public TicketManagerConfirmAdapter(Context context, int resource, List<TicketType> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inf;
            inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.transit_ticket_manager_confirm_item, parent, false);
        }

        TicketType tt = getItem(position);
        // Badge, colours and ticket name come from the type's sample ticket, while fare name and
        // quantity come from the type itself.
        Ticket t = tt.getSampleTicket();

        TextView ticketAbbv = (TextView)convertView.findViewById(R.id.transit_ticketAbbv);
        ticketAbbv.setText(t.getAbbreviation());
        // Both colours come from the ticket as text; Color.parseColor throws
        // IllegalArgumentException if it cannot parse them.
        IFToolBox.setBackground(ticketAbbv, new BackgroundShape(Color.parseColor(t.getBackgroundColor()), IFToolBox.getPX(this.getContext(), 3)));
        ticketAbbv.setTextColor(Color.parseColor(t.getTextColor()));

        TextView fareName = (TextView)convertView.findViewById(R.id.transit_fareName);
        fareName.setText(tt.getFareName());

        TextView ticketType = (TextView)convertView.findViewById(R.id.transit_ticketType);
        ticketType.setText(t.getName());

        TextView ticketQuantity = (TextView)convertView.findViewById(R.id.transit_ticketQty);
        ticketQuantity.setText(String.format(quantity, tt.getChosenQuantity()));

        return convertView;
    }
}
