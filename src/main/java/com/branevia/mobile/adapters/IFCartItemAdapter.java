/*
 * Shows cart tickets as rows, each with a coloured abbreviation badge, a bold name, a
 * quantity-and-total line and a warning icon for tickets that cannot be used now. The constructor
 * reads the session fare JSON once, maps each fare id to its number and sums those numbers into
 * totalCount. getView then looks up each ticket's quantity by its id. The row count comes from the
 * ticket list, not from the fare array.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFCartItemAdapter extends ArrayAdapter<Ticket>
{
    private Context context;
    private List<Ticket> billedTickets;
    /**
     * Keyed by fare "id". A repeated id keeps the last number but is counted twice in totalCount.
     * For example, entries A=2 and A=3 leave A=3 here and a total of 5.
     */
    private HashMap<String, Integer> quantities;
    private int totalCount;
    private Typeface normal;
    private Typeface bold;

    public IFCartItemAdapter(Context context, int resource, List<Ticket> list, JSONArray sessionFare)
    {
        super(context, resource, list);
        this.context=context;
        this.billedTickets=list;
        this.quantities=new HashMap<>();
        this.totalCount=0;
        for(int i=0;i<sessionFare.length();i++)
        {
            try
            {
                JSONObject fare=sessionFare.getJSONObject(i);
                // optInt gives 0 when "number" is missing, and optString gives an empty string
                // when "id" is missing.
                int number=fare.optInt("number");
                quantities.put(fare.optString("id"), number);
                totalCount+=number;
            }
            catch(Exception e)
            {
                // An element that cannot be read is logged and skipped, and the loop carries on
                // with the next one.
                PLog.e("Error while mapping : "+e.getMessage());
            }
        }
        normal=ViewUtils.getDefaultTypeFace(context);
        bold=ViewUtils.getDefaultBoldTypeFace(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        Ticket ticket=getItem(position);
        // Precondition: every ticket id must exist in the fare map. Otherwise get returns null and
        // intValue throws.
        int quantity=quantities.get(ticket.getId()).intValue();

        RelativeLayout ticketRow=(RelativeLayout) convertView;
        if(convertView==null)
            ticketRow=(RelativeLayout) View.inflate(context, R.layout.transit_cart_ticket_item, null);

        TextView ticketAbbv=(TextView) ticketRow.findViewById(R.id.transit_ticketAbbv);
        TextView ticketName=(TextView) ticketRow.findViewById(R.id.transit_ticketName);
        TextView ticketMeta=(TextView) ticketRow.findViewById(R.id.transit_ticketMeta);

        ImageView delete=(ImageView) ticketRow.findViewById(R.id.transit_removeTicket);

        ImageView warn=(ImageView) ticketRow.findViewById(R.id.transit_exclamation);

        ticketAbbv.setText(ticket.getAbbreviation());
        ticketAbbv.setTypeface(bold);
        // Color.parseColor needs strings such as "#RRGGBB" and throws IllegalArgumentException on
        // anything it cannot parse.
        ticketAbbv.setTextColor(Color.parseColor(ticket.getTextColor()));
        IFToolBox.setBackground(ticketAbbv,new BackgroundShape(Color.parseColor(ticket.getBackgroundColor()), IFToolBox.getPX(context, 3)));

        ticketName.setText(ticket.getName());
        ticketName.setTypeface(bold);

        String price="";
        try
        {
            // The price string is turned into cents before multiplying: "2.50" becomes 250, and
            // with quantity 3 that gives 750. The cents are rounded, so "2.10" gives 210. If the
            // price cannot be parsed, the price text stays empty.
            price=ViewUtils.getDollarsFromCents(quantity*Math.round(Float.parseFloat(ticket.getPrice())*100f));
        } catch(Exception e){}

        // The meta format is filled with the quantity and the computed total. The total is empty
        // when the price could not be parsed.
        ticketMeta.setText(String.format(IFToolBox.getString(context, R.string.info_first_cart_item_meta), quantity, price));
        ticketMeta.setTypeface(normal);

        // INVISIBLE keeps the icon's space, so the row layout stays the same whether or not the
        // warning shows.
        if(ticket.canBeUsedNow())
            warn.setVisibility(View.INVISIBLE);
        else
        {
            warn.setVisibility(View.VISIBLE);
            // The warning text is not shown here. It is stored on the icon's tag and built from
            // the usage start and end, each formatted as month, day, year and 12-hour time.
            warn.setTag(StringUtil.getString(R.string.transit_ticket_cannot_be_used,IFToolBox.formatDate(ticket.getUsageSince(), "MMM dd, yyyy hh:mm a"),IFToolBox.formatDate(ticket.getUsageUntil(), "MMM dd, yyyy hh:mm a")));
        }
        // The position is stored as a string on the delete icon, so a click on it can tell which
        // row it came from.
        delete.setTag(String.valueOf(position));
        return ticketRow;
    }

    /**
     * Returns the sum of every fare number read in the constructor, whatever tickets the list
     * holds.
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    @Override
    public int getCount(){
        // A null ticket list counts as zero rows.
        return billedTickets != null ? billedTickets.size() : 0;
    }

}
