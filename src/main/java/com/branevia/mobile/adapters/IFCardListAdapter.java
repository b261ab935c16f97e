/*
 * Renders an array of payment cards as list rows, each with a card-type image, a bold description
 * and one right-hand control. The hideCross flag, fixed at construction, decides which right-hand
 * icon appears: the cross when false, the arrow when true. A tap on the right-hand area reads the
 * row's card back from that view's tag and passes it to the Controls callback given to the
 * constructor.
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
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ui.ViewUtils;

public class IFCardListAdapter extends ArrayAdapter<PaymentCard>
{
    private Context ctx;
    private LayoutInflater inf;
    /**
     * When true, every row hides the cross and shows the arrow; when false, the reverse.
     */
    private boolean hideCross;
    private Controls controller;

    public IFCardListAdapter(Context context, PaymentCard[] objects, boolean hideCross, final Controls controller)
    {
        super(context, R.layout.card_list_item, objects);
        this.ctx = context;
        this.inf = LayoutInflater.from(ctx);

        this.hideCross = hideCross;
        this.controller = controller;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        PaymentCard c = getItem(pos);
        // Rows use info_first_card_list_item, not the layout given to the superclass, because this
        // override does all inflation itself.
        View row = (convertView != null) ? convertView : inf.inflate(R.layout.info_first_card_list_item, parent, false);

        ImageView img = (ImageView) row.findViewById(R.id.cardTypeImage);
        img.setImageResource(PaymentCard.getResourceForCardType(c));

        ImageView cross = (ImageView) row.findViewById(R.id.right_cross);
        // Both icons are set on every call, so each row shows exactly one of the two.
        cross.setVisibility(hideCross ? View.GONE : View.VISIBLE);

        ImageView arrow = (ImageView) row.findViewById(R.id.right_arrow);
        arrow.setVisibility(hideCross ? View.VISIBLE : View.GONE);

        View rightIcon = row.findViewById(R.id.right_icon);
        // The card is stored on the icon and read back at click time, so a recycled row reports
        // the card it was last bound to.
        rightIcon.setTag(c);
        rightIcon.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                PaymentCard card=(PaymentCard) v.getTag();
                if(card!=null)
                {
                    controller.onRightControlClick(card);
                }
                else
                {
                    PLog.e("Card cannot be removed. No tags found!");
                }
            }
        });

        TextView description = (TextView) row.findViewById(R.id.cardDescriptionText);
        // The row itself carries only the card id, while the right-hand icon carries the whole
        // card object.
        row.setTag(c.getId());

        // A card with a null or empty name is described through the ph_card_info format, filled
        // with its type and then its tail. A card with a name shows that name as is.
        description.setText(c.getCardName() == null || c.getCardName().isEmpty() ? String.format(StringUtil.getString(R.string.ph_card_info), c.getCardType(), c.getCardTail()) : c.getCardName());
        description.setTypeface(ViewUtils.getDefaultBoldTypeFace(ctx));

        return row;
    }

    /**
     * Callback for taps on a row's right-hand control. It only receives a card when the tapped
     * view's tag is non-null.
     */
    public interface Controls
    {
        void onRightControlClick(PaymentCard card);
    }
}
