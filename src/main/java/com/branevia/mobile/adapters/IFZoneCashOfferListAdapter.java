/*
 * Binds zone cash offers to list rows, showing each offer's name, description and a price line.
 * Rows whose offer ids appear in a list of unbuyable offer ids, given at construction, are dimmed.
 * Besides the ArrayAdapter's items, the only state is that id list and a LayoutInflater fetched
 * once from the context.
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
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.ZoneCashOffer;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class IFZoneCashOfferListAdapter extends ArrayAdapter<ZoneCashOffer> {
    private LayoutInflater inflater = null;

    /**
     * Ids of offers that cannot be bought. The list may be null, and then no row is dimmed.
     */
    private List<String> unbuyableOffers;

    public IFZoneCashOfferListAdapter(Context context, List<ZoneCashOffer> objects, List<String> unbuyableOffers) {
        super(context, R.layout.parker_zonecash_offer_row, objects);

        this.unbuyableOffers = unbuyableOffers;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated from info_first_zonecash_offer_row here, not from the layout id passed
        // to the superclass constructor, so that id plays no part in building rows.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.info_first_zonecash_offer_row, null);

        ZoneCashOffer offer = this.getItem(position);

        TextView offerName = (TextView)convertView.findViewById(R.id.offerName);
        TextView offerDesc = (TextView)convertView.findViewById(R.id.offerDesc);
        TextView offerLogic = (TextView)convertView.findViewById(R.id.offerLogic);

        offerName.setTypeface(ViewUtils.getDefaultBoldTypeFace(this.getContext()));
        offerDesc.setTypeface(ViewUtils.getDefaultBoldTypeFace(this.getContext()));

        String buyValue = ViewUtils.getDollarsFromCents(offer.getBuyAmountInCents());
        String offerValue = ViewUtils.getDollarsFromCents(offer.getValueInCents());

        // Offer type 2 fills a template with both the buy amount and the offer value. Any other
        // type fills a template with the buy amount only. Both amounts are converted from cents by
        // ViewUtils.getDollarsFromCents.
        String logicText = offer.getOfferTypeId() == 2 ? String.format(StringUtil.getString(R.string.zcp_buy_detail), buyValue, offerValue)
                : String.format(StringUtil.getString(R.string.zcp_simple_buy_detail), buyValue);

        offerName.setText(offer.getName());
        offerDesc.setText(offer.getDescription());
        offerLogic.setText(logicText);

        IFToolBox.setBackground(convertView, BackgroundShape.cardBack(this.getContext()));

        // Alpha is set on both branches because a recycled row may still carry 0.8 from an
        // unbuyable offer it showed before.
        if(unbuyableOffers != null && unbuyableOffers.contains(offer.getId()))
            convertView.setAlpha(0.8f);
        else convertView.setAlpha(1f);

        return convertView;
    }
}
