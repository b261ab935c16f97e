/*
 * Builds rows for a list of PEligibility items that mixes header entries with eligibility entries,
 * choosing the row kind from each item's isHeader flag through getItemViewType. Item rows show the
 * partner, description, validity dates, a discount line built from the item's type name and rate,
 * and an optional enroll or activate button wired to the click listener given at construction.
 * getItem and getItemViewType both read the list handed to the constructor directly, so changes to
 * that list show up in the rows.
 */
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

public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {
    /**
     * View type values returned by getItemViewType and compared in getView.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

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
        // Every row is inflated anew for both kinds, so the recycled convertView is never reused
        // and nothing from a previous item can leak into a row.
        View row = convertView;
        PEligibility eligibility = getItem(pos);

        int viewType = getItemViewType(pos);

        if (viewType == HEADER) {
            row = inf.inflate(R.layout.eligibility_header, parent, false);
            TextView headerName = (TextView) row.findViewById(R.id.eligibilityHeaderName);
            headerName.setText(eligibility.getHeaderName());
        } else {

            row = inf.inflate(R.layout.eligibility_list_item, parent, false);
            TextView partnerName = (TextView) row.findViewById(R.id.eligibilityPartnerName);
            TextView description = (TextView) row.findViewById(R.id.eligibilityDescription);
            TextView validFrom = (TextView) row.findViewById(R.id.valid_from_eligibility_data);
            TextView validTo = (TextView) row.findViewById(R.id.valid_to_eligibility_data);
            TextView discount = (TextView) row.findViewById(R.id.eligibilityDiscount);
            ImageView icon = (ImageView) row.findViewById(R.id.eligibilityIcon);
            Button activateEligibility = (Button) row.findViewById(R.id.activateEligibility);
            partnerName.setText(eligibility.getPartner_name());
            description.setText(eligibility.getVerificationDescription());
            validFrom.setText(" " + eligibility.getValid_from() + " ");
            validTo.setText(" " + eligibility.getValid_to());

            String discountText = "";
            // With no discount details the discount line stays empty, and a type name other than
            // the four handled here also leaves it empty. The type name must be non-null whenever
            // details are present.
            if (eligibility.getDiscount_details_JSON() != null) {

                String typeName = eligibility.getType_name();
                if (typeName.equals("percentage")) {
                    discountText = "Discount: " + eligibility.getRate() + "%";
                } else if (typeName.equals("newticket")) {
                    discountText = "Discount: New Ticket";

                } else if (typeName.equals("directticket")) {
                    discountText = "Discount: Direct Ticket";
                } else if (typeName.equals("flat")) {
                    // For flat discounts the rate holds whole cents as text. For example, "250"
                    // becomes 2.5 dollars and then "Discount: $ 2.50". Text that is not an integer
                    // makes parseInt throw NumberFormatException.
                    int cents = Integer.parseInt(eligibility.getRate());
                    double dollars = cents / 100.0;
                    String decimalDiscount = new DecimalFormat("0.00").format(dollars);
                    discountText = "Discount: $ " + decimalDiscount;
                }
            }

            discount.setText(discountText);
            // A null default value gets the ENROLL button, whose tag packs partner name,
            // verification id, logo URL and signup instruction into one string separated by '<'.
            // The value "0" tags the button with the identifier and labels it ACTIVATE, "1" hides
            // it, and any other value leaves the button as inflated.
            if (eligibility.getDefaultValue() == null) {
                activateEligibility.setTag(eligibility.getPartner_name() + "<" + eligibility.getVerification_id() + "<" + eligibility.getVerificationType_logo_url() + "<" + eligibility.getSignup_instruction());
                activateEligibility.setOnClickListener(activateClickListener);
                activateEligibility.setText("ENROLL");
            } else {
                if (eligibility.getDefaultValue().equals("0")) {
                    activateEligibility.setTag(eligibility.getIdentifier());
                    activateEligibility.setOnClickListener(activateClickListener);
                    activateEligibility.setText("ACTIVATE");
                } else if (eligibility.getDefaultValue().equals("1")) {
                    activateEligibility.setVisibility(View.GONE);
                }
            }

            // Without a bitmap, the icon gets a transparent drawable so the image slot stays
            // blank.
            if (eligibility.getVerificationType_logo() != null) {

                icon.setImageBitmap(eligibility.getVerificationType_logo());

            } else {

                Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                icon.setImageDrawable(transparentDrawable);

            }
        }
        return row;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the backing list by position; an index outside the list throws.
        return data.get(position).isHeader() ? HEADER : ITEM;
    }

    @Override
    public PEligibility getItem(int position) {
        return data.get(position);
    }


}
