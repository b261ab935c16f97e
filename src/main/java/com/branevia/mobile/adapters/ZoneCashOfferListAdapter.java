/*
 * Binds each ZoneCashOffer to a zone_cash_offer row view, filling the title, the description and a
 * price sentence built from cent amounts. The constructor keeps its own copy of the offer list,
 * and getView reads offers from that copy by position. Every row's buy button gets the one click
 * listener from the constructor and is tagged with its row position, so that listener can tell
 * which offer was tapped.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ZoneCashOffer;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ZoneCashOfferListAdapter extends ArrayAdapter<ZoneCashOffer> {
	
	/**
	 * Copy of the constructor's list; getView indexes it by row position.
	 */
	private List<ZoneCashOffer> zoneCashOffers = new ArrayList<>();
	private static LayoutInflater inflater = null;
	/**
	 * One listener shared by every buy button; it reads the Integer position tag to find the
	 * offer.
	 */
	private View.OnClickListener clickListener;
	
	public ZoneCashOfferListAdapter(Context context, int textViewResourceId, List<ZoneCashOffer> objects, View.OnClickListener buyBtnListener) {
		super(context, textViewResourceId, objects);
		zoneCashOffers.addAll(objects);
		this.clickListener = buyBtnListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its old text, but every field is set again below, so nothing stale
        // shows.
        if (convertView == null) {
            v = inflater.inflate(R.layout.zone_cash_offer, null);
        }
        ZoneCashOffer offer = zoneCashOffers.get(position);
        TextView offerTitle = (TextView) v.findViewById(R.id.newOfferDesc);
        offerTitle.setText(offer.getName());

        TextView offerDetail = (TextView) v.findViewById(R.id.newOfferDescDetail);
        offerDetail.setText(offer.getDescription());
        TextView offerLogic = (TextView) v.findViewById(R.id.newOfferlogicdescription);
        
        String buyValue = ViewUtils.getDollarsFromCents(offer.getBuyAmountInCents());
        String offerValue = ViewUtils.getDollarsFromCents(offer.getValueInCents());

        offerLogic.setText(offer.getName());
        offerLogic.setText(offer.getDescription());
        // Type 2 offers fill a template with two amounts, the buy amount then the value; e.g. 1000
        // and 1200 cents give the dollar strings for those two amounts. Every other type shows
        // only the buy amount.
        if (offer.getOfferTypeId() == 2) {
            String offerDesc =  String.format(
                    StringUtil.getString(R.string.zcp_buy_detail), 
                    buyValue, offerValue);
            offerLogic.setText(offerDesc);
        } else {
            String offerDesc =  String.format(
                    StringUtil.getString(R.string.zcp_simple_buy_detail), 
                    buyValue);
            offerLogic.setText(offerDesc);
        }
        
    	Button buyOfferButton = (Button) v.findViewById(R.id.offerBuy);
    	// The Integer position lets the shared listener pick the offer from the list.
    	buyOfferButton.setTag(Integer.valueOf(position));
    	buyOfferButton.setOnClickListener(clickListener);

        return v;
    }
    
}
