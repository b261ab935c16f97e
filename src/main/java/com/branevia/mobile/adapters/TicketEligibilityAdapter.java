/*
 * Shows PTEligibility records as list rows with a meta line whose wording depends on one STATUS
 * fixed for the whole adapter at construction. ACTIVE shows validity dates, ENROLLED shows the
 * identifier, and any other status shows an enter-code prompt. Each row also loads a logo through
 * Picasso and keeps its record as the view tag.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.PTEligibility;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TicketEligibilityAdapter extends ArrayAdapter<PTEligibility> {
    private Context context;
    private STATUS status;
    /**
     * Holds only the text built for the row being bound and is rewritten on every getView call.
     */
    private String metaStr;

    public static enum STATUS {
        ACTIVE,
        ENROLLED,
        AVAILABLE
    }

    public TicketEligibilityAdapter(Context context, int layoutResourceId, List<PTEligibility> objects, STATUS status) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.status = status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inf;
            inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.transit_eligibility_list_item, parent, false);
        }

        ImageView partnerIcon = (ImageView) convertView.findViewById(R.id.partnerIcon);
        TextView title = (TextView)convertView.findViewById(R.id.eligibilityTitle);
        TextView meta = (TextView)convertView.findViewById(R.id.eligibilityMeta);
        TextView desc = (TextView)convertView.findViewById(R.id.eligibilityDesc);

        PTEligibility eligibility = getItem(position);

        switch (status) {
            case ACTIVE:
                metaStr = String.format(StringUtil.getString(R.string.eligibility_enrolled_from_to),
                        eligibility.getValidFrom(), eligibility.getValidTo());
                break;

            case ENROLLED:
                metaStr = String.format(StringUtil.getString(R.string.eligibility_enrolled_code), eligibility.getIdentifier());
                break;

            // AVAILABLE reaches this branch and gets a fixed prompt with no item data.
            default:
                metaStr = StringUtil.getString(R.string.eligibility_enter_code);
                break;
        }

        title.setText(eligibility.getVerificationTypeName());
        meta.setText(metaStr);
        desc.setText(eligibility.getVerificationDescription());

        String logoUrl = eligibility.getVerificationTypeLogo();
        Picasso picasso = Picasso.with(this.context);

        // A null, empty or whitespace-only verification type logo falls back to the partner logo.
        if(logoUrl == null || logoUrl.trim().length() <= 0)
            logoUrl = eligibility.getPartnerLogo();

        // fit() makes Picasso wait until the ImageView has a measured size and scale the image to
        // it; centerInside keeps the whole image visible.
        picasso.load(logoUrl).fit().centerInside().into(partnerIcon);

        // Lets code that holds the row view get the bound PTEligibility back through getTag().
        convertView.setTag(eligibility);
        return convertView;
    }
}
