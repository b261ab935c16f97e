/*
 * Builds one ticket card from a TransitSession passed as JSON in the fragment's arguments.
 * onCreateView decodes the session and shifts the index, and buildTicketView fills the
 * abbreviation badge, name, expiry state and options button from the session's first ticket. The
 * index is written into view tags: the TEXTVIEW_ACTIVATED and TEXTVIEW_EXPIRE prefixes plus the
 * index on the text views, and the bare index on the options button and the details wrapper. A
 * click on the options button passes its tag to the hosting IFTransitSessionActivity.
 */
package com.branevia.mobile.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PLog;

public class TicketFragment extends Fragment {

    public static final String TICKET_INDEX = "index";

    /**
     * Tag prefixes joined with the index, e.g. "ticketExpireTextView2" for index 2.
     */
    public static final String TEXTVIEW_ACTIVATED = "ticketActivatedTextView";
    public static final String TEXTVIEW_EXPIRE = "ticketExpireTextView";

    private Gson gson = IFToolBox.newGson();

    /**
     * These fields are resolved from the application context when the fragment is constructed,
     * before any activity is attached.
     */
    private Context context = TransitApplication.getCustomAppContext();

    private Drawable normal = IFToolBox.getDrawable(context, R.drawable.info_first_primary_button);
    private Drawable pressed = IFToolBox.getDrawable(context, R.drawable.info_first_primary_button_pressed);

    private int CORNER_RADIUS = IFToolBox.getPX(context, 2);
    private int COLOR_TEXT = IFToolBox.getColor(context, R.color.info_first_active_session_expiration_text_color);

    /**
     * Shows the pressed drawable on touch-down and restores the normal one on up or cancel.
     * Returning false leaves the event unconsumed, so the click listener still fires.
     */
    private View.OnTouchListener touchEffect = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    IFToolBox.setBackground(v, pressed);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    IFToolBox.setBackground(v, normal);
                    v.invalidate();
                    break;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        int index = args.getInt(TICKET_INDEX);
        // Without this key the session stays null, and the card is built without any ticket data.
        String content = args.getString("sessioncontent");

        TransitSession session;

        if (content != null) {
            session = gson.fromJson(content, TransitSession.class);
        } else {
            session = null;
        }

        // Non-zero indexes are shifted down by one
        if (index != 0) {
            index--;
        } else {
            PLog.e("TicketFragment - strange :/");
        }

        return buildTicketView(session, index);
    }

    private View buildTicketView(TransitSession session, int index) {

        RelativeLayout container = (RelativeLayout) View.inflate(getActivity(), R.layout.active_ticket_view, null);

        // Only the session's first ticket is shown.
        Ticket ticket = session != null ? session.getTickets()[0] : null;

        if (ticket != null) {
            // Abbreviation
            TextView abb = (TextView) container.findViewById(R.id.ticket_abbr);
            abb.setText(ticket.getAbbreviation());
            // Color.parseColor throws IllegalArgumentException for colour strings it cannot parse.
            abb.setTextColor(Color.parseColor(ticket.getTextColor()));
            IFToolBox.setBackground(abb, new BackgroundShape(Color.parseColor(ticket.getBackgroundColor()), CORNER_RADIUS));

            TextView click = (TextView) container.findViewById(R.id.click_to_scan);
            click.setText(IFToolBox.getString(context, R.string.info_first_session_click_to_scan));
            IFToolBox.applyKerning(click, 10);

            // Name
            TextView name = (TextView) container.findViewById(R.id.ticket_name);
            name.setText(ticket.getName());

            // Activated
            TextView activated = (TextView) container.findViewById(R.id.activated_since);
            activated.setTag(TEXTVIEW_ACTIVATED + index);

            TextView expire = (TextView) container.findViewById(R.id.ticket_expiration);
            expire.setTag(TEXTVIEW_EXPIRE + index);

            // Expiration state
            if (session.getStatus() == TransitSession.Status.EXPIRED) {
                expire.setText(IFToolBox.getString(context, R.string.info_first_session_expired));
                expire.setTextColor(IFToolBox.getColor(context, R.color.info_first_error));
            } else {
                expire.setText("\u00a0");
                expire.setTextColor(COLOR_TEXT);
                expire.setTypeface(null, Typeface.BOLD);
            }

            // Ticket options
            Button option = (Button) container.findViewById(R.id.ticket_options);
            option.setText(StringUtil.getString(R.string.info_first_session_ticket_options));
            // The tag is the index as a string, and onClick passes it on to showTicketOptions.
            option.setTag(String.valueOf(index));
            option.setOnTouchListener(touchEffect);
            option.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((IFTransitSessionActivity) getActivity()).showTicketOptions(v.getTag().toString());
                }
            });
        }

        // Tagged even when there is no ticket, so the wrapper can still be found by its index.
        container.findViewById(R.id.ticket_details_wrap).setTag(String.valueOf(index));

        return container;
    }
}
