/*
 * Shows up to three payment choices, zone cash, card and PayPal, as styled row buttons, and sets
 * whether each is visible and enabled from operator settings. onCreateView inflates the layout,
 * gives all three rows the same bold font and background, and hides them. showPaymentMethods must
 * run after that, because it uses the button fields. It counts the enabled methods, and when
 * exactly one is enabled it calls performClick on that row so its click handling runs without a
 * tap.
 */
package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.ui.ViewUtils;

public class IFPaymentMethodFragment extends Fragment {

    private RelativeLayout zoneCashButton,
            ccButton,
            payUsingPaypalButton;

    /**
     * Only showAndEnableButton increments this, and only onCreateView resets it. A second
     * showPaymentMethods call on the same view adds to the earlier count.
     */
    private int noOfPaymentMethods; // to track payment methods that are available

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.if_fragment_payment_method, container, false);

        zoneCashButton = view.findViewById(R.id.zoneCashButton);
        ccButton = view.findViewById(R.id.ccButton);
        payUsingPaypalButton = view.findViewById(R.id.payUsingPaypalButton);

        Typeface fontBold = ViewUtils.getDefaultBoldTypeFace(getActivity());

        // One shape object is built here and passed to all three rows.
        BackgroundShape paymentMethodBackground = new BackgroundShape(
                ResourcesCompat.getColor(getResources(), R.color.info_first_list_separator_light, null),
                new RectF(0, 0, 0, 0),
                Color.WHITE,
                new RectF(0, 0, 0, IFToolBox.getPX(getActivity(), 1.5f)),
                0);

        TextView zoneCashButton_text = view.findViewById(R.id.zoneCashButton_text);
        zoneCashButton_text.setTypeface(fontBold);
        IFToolBox.setBackground(zoneCashButton, paymentMethodBackground);

        TextView ccButton_text = view.findViewById(R.id.ccButton_text);
        ccButton_text.setTypeface(fontBold);
        IFToolBox.setBackground(ccButton, paymentMethodBackground);

        TextView payUsingPaypalButton_text = view.findViewById(R.id.payUsingPaypalButton_text);
        payUsingPaypalButton_text.setTypeface(fontBold);
        IFToolBox.setBackground(payUsingPaypalButton, paymentMethodBackground);

        // All rows start hidden, so nothing can be tapped before showPaymentMethods applies the
        // settings.
        hideAndDisableButton(zoneCashButton);
        hideAndDisableButton(ccButton);
        hideAndDisableButton(payUsingPaypalButton);



        noOfPaymentMethods = 0;

        // The retained instance survives configuration changes, but onCreateView still runs for
        // each new view, which re-hides the rows and resets the count.
        setRetainInstance(true);

        return view;
    }

    public void showPaymentMethods(OperatorSettings operatorSettings, int zonecashoffersize){
        /*
         * ZoneCash == 1 displays the zone cash button, == -1 hides it,
         * any other value displays it greyed out.
         *
         * if zonecashenabled == 1, displays the zonecash button, but if zonecashoffer size is less than 1
         * the button will be greyed out.
         */

        if(operatorSettings.getZonecashEnabled() == 1 && zonecashoffersize > 0)
            showAndEnableButton(zoneCashButton);
        else if(operatorSettings.getZonecashEnabled() == -1)
            hideAndDisableButton(zoneCashButton);
        else
            showButDisableButton(zoneCashButton);

        // Card billing has no offer-size condition: 1 enables the row, -1 hides it, and a value
        // such as 0 or 2 shows it greyed out.
        if(operatorSettings.getCardBillingEnabled() == 1) {
            showAndEnableButton(ccButton);
        }else if(operatorSettings.getCardBillingEnabled() == -1)
            hideAndDisableButton(ccButton);
        else
            showButDisableButton(ccButton);

        if(operatorSettings.getPaypalEnabled() == 1) {
            showAndEnableButton(payUsingPaypalButton);
        }else if(operatorSettings.getPaypalEnabled() == -1)
            hideAndDisableButton(payUsingPaypalButton);
        else
            showButDisableButton(payUsingPaypalButton);


        // only one payment method is available: select it automatically, checked in order ZoneCash, CC, PayPal
        if(noOfPaymentMethods==1) {
            // These checks repeat the enabling conditions in the same order, so the row clicked is
            // the one that was counted. For example, zone cash 1 with offer size 0 is greyed and
            // uncounted, card 1 is counted, PayPal -1 is hidden, and the card row is clicked.
            if(operatorSettings.getZonecashEnabled() == 1 && zonecashoffersize > 0) {
                zoneCashButton.performClick();
            }else if(operatorSettings.getCardBillingEnabled() == 1) {
                ccButton.performClick();
            }else if(operatorSettings.getPaypalEnabled() == 1) {
                payUsingPaypalButton.performClick();
            }
        }
    }

    private void showAndEnableButton(RelativeLayout buttonWrap){
        // Counting here ties noOfPaymentMethods to the number of rows that are both visible and
        // enabled.
        noOfPaymentMethods++;
        buttonWrap.setVisibility(View.VISIBLE);
        buttonWrap.setEnabled(true);
    }

    private void showButDisableButton(RelativeLayout buttonWrap){
        buttonWrap.setVisibility(View.VISIBLE);
        buttonWrap.setEnabled(false);
        // The greyed look comes from alpha 0.5. The row stays visible, cannot be clicked through
        // its enabled state, and is not counted.
        buttonWrap.setAlpha(0.5f);
    }

    private void hideAndDisableButton(RelativeLayout buttonWrap){
        // GONE removes the row from the layout entirely, so the remaining rows close up.
        buttonWrap.setVisibility(View.GONE);
        buttonWrap.setEnabled(false);
    }
}
