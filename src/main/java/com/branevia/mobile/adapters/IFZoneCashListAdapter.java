/*
 * Lists ZoneCash wallet accounts as rows showing the offer name in bold and a meta line with the
 * funding card label and the balance. The paymentFlow flag, fixed at construction, hides the right
 * arrow when false. Every row is given a card-style background.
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
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class IFZoneCashListAdapter extends ArrayAdapter<ZoneCashAccount>
{

    /**
     * Static, so all instances share one inflater, and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    private boolean paymentFlow;

    public IFZoneCashListAdapter(Context context, boolean paymentFlow, List<ZoneCashAccount> list)
    {
        super(context, R.layout.parker_zonecash_offer_row, list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.paymentFlow = paymentFlow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        // Rows use info_first_zonecash_wallet_row, not the layout given to the superclass, because
        // getView is overridden.
        if(convertView==null)
            view = inflater.inflate(R.layout.info_first_zonecash_wallet_row, null);
        else
            view = convertView;


        // Outside a payment flow the arrow is hidden with INVISIBLE, so it keeps its space.
        if(!paymentFlow) view.findViewById(R.id.rightArrow).setVisibility(View.INVISIBLE);

        ZoneCashAccount account = getItem(position);
        PaymentCard fundingCard = account.getOfferCard();

        TextView walletName = (TextView) view.findViewById(R.id.walletName);
        TextView walletMeta = (TextView) view.findViewById(R.id.walletMeta);

        walletName.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        walletName.setText(account.getOffer().getName());

        // The card label is the card's name when that name is non-empty, otherwise type and tail
        // joined by "-", as in "VISA-1234". An account with no funding card shows "-". The balance
        // is formatted from cents.
        walletMeta.setText(String.format(IFToolBox.getString(getContext(), R.string.info_first_wallet_balance_message),

            fundingCard != null ? fundingCard.getCardName() == null || fundingCard.getCardName().length() <= 0 ? fundingCard.getCardType() + "-" + fundingCard.getCardTail() : fundingCard.getCardName() : "-", ViewUtils.getDollarsFromCents(account.getBalanceInCents())));

        IFToolBox.setBackground(view, BackgroundShape.cardBack(getContext()));

        return view;
    }
}
