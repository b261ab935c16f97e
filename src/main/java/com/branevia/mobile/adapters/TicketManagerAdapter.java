/*
 * Lists ticket types, each with a coloured abbreviation badge, fare name, ticket name and an
 * availability line. Built for inactive tickets, it shows a circular counter with the chosen
 * quantity. Built for active tickets, it instead counts each type's expired sessions and rewrites
 * the availability line and badge to match. The mode is fixed at construction in maintainCounter,
 * and each bound row's tag ends up as the id of the type's sample ticket.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.TicketType;

import java.util.List;

public class TicketManagerAdapter extends ArrayAdapter<TicketType> {
    /**
     * Format template for the plain availability text, loaded once when the adapter is created.
     */
    private String availability = StringUtil.getString(R.string.info_first_ticket_wallet_available);

    private int BACK_COLOR = Color.WHITE;
    private int STROKE_COLOR;
    private int COUNTER_COLOR_NORMAL;
    private int COUNTER_COLOR_SELECTED;

    private boolean maintainCounter;

    public TicketManagerAdapter(Context context, int resource, List<TicketType> objects, boolean isActive) {
        super(context, resource, objects);

        STROKE_COLOR = ContextCompat.getColor(context, R.color.info_first_text_color);
        COUNTER_COLOR_NORMAL = ContextCompat.getColor(context, R.color.info_first_text_color);
        COUNTER_COLOR_SELECTED = ContextCompat.getColor(context, R.color.info_first_primary);
        // True for inactive lists, where the counter shows chosen quantities. False for active
        // lists, where expiry counts are shown.
        maintainCounter = !isActive;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inf;
            inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.transit_ticket_manager_list_item, parent, false);

            // The counter view gets its alternate background only once, at inflation, since the
            // mode never changes for this adapter.
            if(!maintainCounter) {
                ((TextView) convertView.findViewById(R.id.ticketCount)).setBackgroundResource(R.drawable.info_first_right_big);
            }

            // Overwritten by the ticket id at the end of every bind.
            convertView.setTag(0);
        }

        TicketType tt = getItem(position);
        Ticket t = tt.getSampleTicket();

        TextView ticketAbbv = (TextView)convertView.findViewById(R.id.ticketAbbv);
        ticketAbbv.setText(t.getAbbreviation());
        // Color.parseColor throws IllegalArgumentException for colour text it cannot parse. The
        // background is reset on every bind, which also replaces the expired drawable a recycled
        // row may have received.
        IFToolBox.setBackground(ticketAbbv, new BackgroundShape(Color.parseColor(t.getBackgroundColor()), IFToolBox.getPX(this.getContext(), 2)));
        ticketAbbv.setTextColor(Color.parseColor(t.getTextColor()));

        TextView fareName = (TextView)convertView.findViewById(R.id.fareName);
        fareName.setText(tt.getFareName());

        TextView ticketType = (TextView)convertView.findViewById(R.id.ticketType);
        ticketType.setText(t.getName());

        TextView ticketAvailable = (TextView)convertView.findViewById(R.id.ticketAvailable);
        ticketAvailable.setText(String.format(availability, tt.getTotalQuantity()));

        if(maintainCounter) {
            TextView counter = (TextView)convertView.findViewById(R.id.ticketCount);
            counter.setText(tt.getChosenQuantity() + "");
            IFToolBox.setBackground(counter, new BackgroundShape(BACK_COLOR, STROKE_COLOR, IFToolBox.getPX(this.getContext(), 1.8f), BackgroundShape.MAKE_CIRCLE, true));
            // Zero chosen tickets keep the normal colour; any other count switches to the primary
            // colour.
            counter.setTextColor(tt.getChosenQuantity() == 0 ? COUNTER_COLOR_NORMAL : COUNTER_COLOR_SELECTED);
        }
        else {
            int total = tt.getTotalQuantity();
            int expired = 0;

            // Needs a session for each index below the total quantity. For example, a total of 5
            // with 2 expired shows 3 available and 2 expired.
            for(int i = 0; i < total; i++) {
                TransitSession session = tt.getTicketSession(i);
                if(session.getStatus() == TransitSession.Status.EXPIRED)
                    expired++;
            }

            // When every session has expired, the abbreviation is cleared and the expired badge
            // shows with 0 available. A total of 0 also lands here, since 0 expired equals 0
            // total.
            if(expired == total) {
                ticketAbbv.setText("");
                ticketAbbv.setBackground(IFToolBox.getDrawable(this.getContext(), R.drawable.fare_expired));

                ticketAvailable.setText(String.format(StringUtil.getString(R.string.info_first_ticket_wallet_available_expired), 0, expired));
            }
            else if(expired > 0) {
                ticketAvailable.setText(String.format(StringUtil.getString(R.string.info_first_ticket_wallet_available_expired), total - expired, expired));
            }
            else
                ticketAvailable.setText(String.format(StringUtil.getString(R.string.info_first_ticket_wallet_available), total));
        }

        convertView.setTag(t.getId());
        return convertView;
    }
}
