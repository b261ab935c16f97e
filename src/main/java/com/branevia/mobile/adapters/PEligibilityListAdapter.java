package com.branevia.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.utils.PEligibility;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Mixes header rows and eligibility rows in one list. getItemViewType decides which layout a
 * position gets, based on isHeader.
 */
public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {
    private static final int HEADER = 0;
    private static final int SECTION = 1;

    int layoutResourceId;
    Context ctx;
    ArrayList<PEligibility> data;
    LayoutInflater inf;
    private View.OnClickListener activateClickListener;

    public PEligibilityListAdapter(Context context,
                                       ArrayList<PEligibility> objects, View.OnClickListener activateBtnListener) {
        super(context, R.layout.eligibility_list_item, objects);
        ctx = context;
        activateClickListener = activateBtnListener;

        data = objects;
        inf = LayoutInflater.from(ctx);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        PEligibility pE = getItem(pos);

        // Each row is inflated fresh for its type, so a header view is never reused for an
        // eligibility row or the reverse.
        int viewType = getItemViewType(pos);

        if (viewType == HEADER) {
            row = inf.inflate(R.layout.eligibility_header, parent, false);
            TextView x = (TextView) row.findViewById(R.id.eligibilityHeaderName);
            x.setText(pE.getHeaderName());
        } else {

            row = inf.inflate(R.layout.eligibility_list_item, parent, false);
            TextView t = (TextView) row.findViewById(R.id.eligibilityPartnerName);
            TextView u = (TextView) row.findViewById(R.id.eligibilityDescription);
            TextView v = (TextView) row.findViewById(R.id.valid_from_eligibility_data);
            TextView w = (TextView) row.findViewById(R.id.valid_to_eligibility_data);
            TextView x = (TextView) row.findViewById(R.id.eligibilityDiscount);
            ImageView i = (ImageView) row.findViewById(R.id.eligibilityIcon);
            Button activateEligibility = (Button) row.findViewById(R.id.activateEligibility);
            t.setText(pE.getPartner_name());
            u.setText(pE.getVerificationDescription());
            v.setText(" " + pE.getValid_from() + " ");
            w.setText(" " + pE.getValid_to());

            String discountText = "";
            // Discount text is filled only when discount details exist. An unrecognised type name
            // leaves the discount line empty.
            if (pE.getDiscount_details_JSON() != null) {

                String typeName = pE.getType_name();
                if (typeName.equals("percentage")) {
                    discountText = "Discount: " + pE.getRate() + "%";
                } else if (typeName.equals("newticket")) {
                    discountText = "Discount: New Ticket";

                } else if (typeName.equals("directticket")) {
                    discountText = "Discount: Direct Ticket";
                } else if (typeName.equals("flat")) {
                    // A flat rate is in cents. For example, "250" becomes 2.5 and is shown as
                    // "Discount: $ 2.50". A rate that is not a plain integer throws
                    // NumberFormatException.
                    int cents = Integer.parseInt(pE.getRate());
                    double dollars = cents / 100.0;
                    String decimalDiscount = new DecimalFormat("0.00").format(dollars);
                    discountText = "Discount: $ " + decimalDiscount;
                }
            }

            x.setText(discountText);
            // With no default value, the button enrolls. Its tag carries partner name,
            // verification id, logo URL and signup instruction, joined by '<', for the shared
            // click listener.
            if (pE.getDefaultValue() == null) {
                activateEligibility.setTag(pE.getPartner_name() + "<" + pE.getVerification_id() + "<" + pE.getVerificationType_logo_url() + "<" + pE.getSignup_instruction());
                activateEligibility.setOnClickListener(activateClickListener);
                activateEligibility.setText("ENROLL");
            } else {
                // "0" means enrolled but inactive, and the tag is the identifier. "1" hides the
                // button. Any other value leaves the button as the layout defines it.
                if (pE.getDefaultValue().equals("0")) {
                    activateEligibility.setTag(pE.getIdentifier());
                    activateEligibility.setOnClickListener(activateClickListener);
                    activateEligibility.setText("ACTIVATE");
                } else if (pE.getDefaultValue().equals("1")) {
                    activateEligibility.setVisibility(View.GONE);
                }
            }

            if (pE.getVerificationType_logo() != null) {

                i.setImageBitmap(pE.getVerificationType_logo());

            } else {

                // A transparent drawable keeps the icon slot's size when there is no logo.
                Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                i.setImageDrawable(transparentDrawable);

            }
        }
        return row;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes straight from the backing list. Positions must be within it.
        return data.get(position).isHeader() ? HEADER : SECTION;
    }

    @Override
    public PEligibility getItem(int position) {
        return (PEligibility) data.get(position);
    }


}
