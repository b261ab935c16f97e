/*
 * Lists restricted ticket types, showing each sample ticket's name and the start and end of its
 * usage window as formatted dates.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.TicketType;

import java.util.List;

public class TicketManagerRestrictionAdapter extends ArrayAdapter<TicketType> {
    public TicketManagerRestrictionAdapter(Context context, int resource, List<TicketType> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inf;
            inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.transit_ticket_manager_restricted_ticket_item, parent, false);
        }

        TicketType tt = getItem(position);
        // Only the type's sample ticket is read; other tickets of the same type do not affect the
        // row.
        Ticket t = tt.getSampleTicket();

        TextView ticketName = (TextView)convertView.findViewById(R.id.ticket_name);
        ticketName.setText(t.getName());

        TextView usageSince = (TextView)convertView.findViewById(R.id.ticket_usageSince);
        // The pattern gives a month abbreviation, two-digit day, year and a 12-hour clock time
        // with its am/pm marker. Both dates are rewritten on every bind, so a recycled row shows
        // only this ticket's window.
        usageSince.setText(IFToolBox.formatDate(t.getUsageSince(), "MMM dd, yyyy hh:mm a"));

        TextView usageUntil = (TextView)convertView.findViewById(R.id.ticket_usageUntil);
        usageUntil.setText(IFToolBox.formatDate(t.getUsageUntil(), "MMM dd, yyyy hh:mm a"));
        return convertView;
    }
}
