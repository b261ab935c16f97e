/*
 * Shows the payment options an operator allows: zone cash, credit card, PayPal and validation.
 * onCreateView inflates the layout, caches its buttons and texts, hides and disables all of them
 * and sets the button labels; showPaymentMethods then reveals each option from OperatorSettings,
 * so it must be called after onCreateView. When OperatorSettings reports a single valid method,
 * nothing is revealed and that method's button is clicked in code instead. No click listeners are
 * set in this class; callOnClick runs whatever listener a button has.
 */
package com.branevia.mobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.OperatorSettings;

public class PaymentMethodFragment extends Fragment {

    /**
     * Each of the four options has a button, a description shown when it is usable, and a disabled
     * message shown when it is listed but unavailable.
     */
    private Button zoneCashButton;
    private Button ccButton;
    private Button payUsingPaypalButton;
    private Button validationButton;
    private TextView zoneCashDescriptionText;
    private TextView ccDescriptionText;
    private TextView validationDescriptionText;
    private TextView paypalDescriptionText;
    private TextView zoneCashButtonDisabledMessage;
    private TextView ccButtonDisabledMessage;
    private TextView validationButtonDisabledMessage;
    private TextView payUsingPaypalButtonDisabledMessage;

    /**
     * Root view kept after inflation.
     */
    View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_payment_method, container, false);

        zoneCashButton = (Button)view.findViewById(R.id.zoneCashButton);
        ccButton = (Button)view.findViewById(R.id.ccButton);
        payUsingPaypalButton = (Button)view.findViewById(R.id.payUsingPaypalButton);
        validationButton = (Button)view.findViewById(R.id.validationButton);
        zoneCashDescriptionText = (TextView)view.findViewById(R.id.zoneCashDescriptionText);
        ccDescriptionText = (TextView)view.findViewById(R.id.ccDescriptionText);
        validationDescriptionText = (TextView)view.findViewById(R.id.validationDescriptionText);
        paypalDescriptionText = (TextView)view.findViewById(R.id.paypalDescriptionText);
        zoneCashButtonDisabledMessage = (TextView)view.findViewById(R.id.zoneCashDisabledText);
        ccButtonDisabledMessage = (TextView)view.findViewById(R.id.ccDisabledText);
        validationButtonDisabledMessage = (TextView)view.findViewById(R.id.validationDisabledText);
        payUsingPaypalButtonDisabledMessage = (TextView)view.findViewById(R.id.paypalDisabledText);

        //Initial visibility state.
        zoneCashButton.setEnabled(false);
        // Everything starts hidden and disabled so nothing appears until showPaymentMethods
        // decides; an option whose setting is -1 therefore stays hidden.
        ccButton.setEnabled(false);
        payUsingPaypalButton.setEnabled(false);
        validationButton.setEnabled(false);
        zoneCashButton.setVisibility(View.GONE);
        ccButton.setVisibility(View.GONE);
        payUsingPaypalButton.setVisibility(View.GONE);
        validationButton.setVisibility(View.GONE);
        zoneCashButtonDisabledMessage.setVisibility(View.GONE);
        ccButtonDisabledMessage.setVisibility(View.GONE);
        validationButtonDisabledMessage.setVisibility(View.GONE);
        payUsingPaypalButtonDisabledMessage.setVisibility(View.GONE);
        zoneCashDescriptionText.setVisibility(View.GONE);
        ccDescriptionText.setVisibility(View.GONE);
        validationDescriptionText.setVisibility(View.GONE);
        paypalDescriptionText.setVisibility(View.GONE);

        ((Button)view.findViewById(R.id.zoneCashButton)).setText(StringUtil.getString(R.string.pma_zone_cash));
        ((Button)view.findViewById(R.id.ccButton)).setText(StringUtil.getString(R.string.pma_credit));
        ((Button)view.findViewById(R.id.validationButton)).setText(StringUtil.getString(R.string.pma_validation));
        ((Button)view.findViewById(R.id.payUsingPaypalButton)).setText(StringUtil.getString(R.string.pma_paypal));

        // The labels come from StringUtil, replacing whatever text the layout holds.
        return view;

    }

    /**
     * Each option's setting is read as three states: 1 is usable, -1 is hidden, and any other
     * value is shown disabled with its message; zone cash also needs zonecashoffersize above 0 to
     * count as usable.
     */
    public void showPaymentMethods(OperatorSettings operatorSettings, int zonecashoffersize) {
        // Whether to list the options or pick one is decided by OperatorSettings, which is given
        // the offer count.
        if(!operatorSettings.isOnlyOneValidPaymentMethod(zonecashoffersize)) { //Show each payment method button according to its state.
            //ZoneCash
            if(operatorSettings.getZonecashEnabled() == 1 && zonecashoffersize > 0){
                zoneCashButton.setVisibility(View.VISIBLE);
                zoneCashButton.setEnabled(true);
                zoneCashButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color, null));
                zoneCashDescriptionText.setVisibility(View.VISIBLE);
            }
            else if(operatorSettings.getZonecashEnabled() == -1){
                zoneCashButton.setVisibility(View.GONE);
                zoneCashDescriptionText.setVisibility(View.GONE);
            }
            else{
                // Example: zone cash enabled as 1 with zonecashoffersize 0 fails the first test
                // and is not -1, so it lands here and shows disabled with its message; a setting
                // of 0 ends here too.
                zoneCashButtonDisabledMessage.setVisibility(View.VISIBLE);
                zoneCashButton.setVisibility(View.VISIBLE);
                zoneCashButton.setEnabled(false);
                zoneCashDescriptionText.setVisibility(View.GONE);
                zoneCashButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color_disabled, null));
            }

            //CCButton
            if(operatorSettings.getCardBillingEnabled() == 1){
                ccButton.setVisibility(View.VISIBLE);
                ccButton.setEnabled(true);
                ccButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color, null));
                ccDescriptionText.setVisibility(View.VISIBLE);
            }
            else if(operatorSettings.getCardBillingEnabled() == -1){
                ccButton.setVisibility(View.GONE);
                ccDescriptionText.setVisibility(View.GONE);
            }
            else {
                ccButtonDisabledMessage.setVisibility(View.VISIBLE);
                ccButton.setVisibility(View.VISIBLE);
                ccButton.setEnabled(false);
                ccDescriptionText.setVisibility(View.GONE);
                ccButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color_disabled, null));
            }

            //paypalbutton
            if(operatorSettings.getPaypalEnabled() == 1){
                payUsingPaypalButton.setVisibility(View.VISIBLE);
                payUsingPaypalButton.setEnabled(true);
                // PayPal's enabled text is white, unlike the shared button text colour the other
                // three options use.
                payUsingPaypalButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                paypalDescriptionText.setVisibility(View.VISIBLE);
            }
            else if(operatorSettings.getPaypalEnabled() == -1){
                payUsingPaypalButton.setVisibility(View.GONE);
                paypalDescriptionText.setVisibility(View.GONE);
            }
            else{
                // Disabled message and greyed button are both shown, while the description stays
                // hidden.
                payUsingPaypalButtonDisabledMessage.setVisibility(View.VISIBLE);
                paypalDescriptionText.setVisibility(View.GONE);
                payUsingPaypalButton.setEnabled(false);
                payUsingPaypalButton.setVisibility(View.VISIBLE);
                payUsingPaypalButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color_disabled, null));
            }

            //Validation
            if(operatorSettings.getValidationBillingEnabled() == 1){
                validationButton.setVisibility(View.VISIBLE);
                validationButton.setEnabled(true);
                validationButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color, null));
                validationDescriptionText.setVisibility(View.VISIBLE);
            }
            else if(operatorSettings.getValidationBillingEnabled() == -1){
                validationButton.setVisibility(View.GONE);
                validationDescriptionText.setVisibility(View.GONE);
            }
            else{
                validationButtonDisabledMessage.setVisibility(View.VISIBLE);
                validationDescriptionText.setVisibility(View.GONE);
                validationButton.setVisibility(View.VISIBLE);
                validationButton.setEnabled(false);
                validationButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.button_text_color_disabled, null));
            }
        }
        else{ //Only one valid payment method, select it directly.
            // Checked in fixed order (zone cash, card, PayPal, validation) with the same usable
            // tests as above, and only the first match is clicked. If none matches, nothing is
            // clicked and every option stays hidden from onCreateView.
            if(operatorSettings.getZonecashEnabled() == 1 && zonecashoffersize > 0){
                // callOnClick runs the button's click listener directly even though the button is
                // still hidden and disabled.
                zoneCashButton.callOnClick();
            }
            else if(operatorSettings.getCardBillingEnabled() == 1){
                ccButton.callOnClick();
            }
            else if(operatorSettings.getPaypalEnabled() == 1){
                payUsingPaypalButton.callOnClick();
            }
            else if(operatorSettings.getValidationBillingEnabled() == 1){
                validationButton.callOnClick();
            }
        }
    }
}
