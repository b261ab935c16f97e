/*
 * Screen where the user chooses how to pay: it reads the paymentFlow extra, has the payment-method
 * fragment in its layout list the operator's methods, and starts card or ZoneCash screens for a
 * result. Those results come back through onActivityResult, which forwards them to this screen's
 * own caller, substituting an Intent carrying only a billingtype_id when none arrives. The
 * paymentFlow flag is passed on to each launched screen and decides whether an added card or a
 * ZoneCash result closes this screen.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.branevia.mobile.R;
import com.branevia.mobile.fragments.IFPaymentMethodFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;

public class IFTransitPaymentMethodActivity extends IFActivity implements IFActivity.Navigation {

	private IFPaymentMethodFragment paymentMethodFragment;

	/**
	 * Set from the launching Intent before any child screen starts; false when the extra is
	 * missing.
	 */
	private boolean      paymentFlow      = false;
	private OperatorSettings operatorSettings = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_transit_payment_method);

		super.initUI(STYLE_BACK_AND_BOTTOMBAR_EMPTY, StringUtil.getString(R.string.info_first_pma_title),
		             null, false, this);
		setAppearance(APPEAR_SLIDE);

		initComponents();

	}

	private void initComponents() {

		getIntentData();

		this.operatorSettings = IFToolBox.getOperatorSettings(this);

		// The layout must declare the fragment with this id, or the call below fails on null.
		paymentMethodFragment = (IFPaymentMethodFragment) getFragmentManager()
				.findFragmentById(R.id.paymentMethodFragment);
		paymentMethodFragment.showPaymentMethods(operatorSettings, 1);
	}

	private void getIntentData() {

		if (getIntent().getExtras() != null) {
			this.paymentFlow = getIntent().getExtras().getBoolean("paymentFlow", false);
		}
	}

	/**
	 * @param offerSize the number of offered payment methods
	 * @return true if there is only one valid payment method.
	 */
	private boolean isSinglePaymentMethod(int offerSize) {
		return operatorSettings.isOnlyOneValidPaymentMethod(offerSize);
	}

	/**
	 * With a card on file the user goes to the card list (request 114); otherwise a warning toast
	 * is shown and the add-card screen opens (request 112).
	 */
	public void onCCButtonClick(View view) {
		if (Parker.parkerHasPaymentCard()) {
			launchCardPickActivity();
		} else {
			PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.setup_card_before_parking), PToaster.ToastType.WARNING);
			launchAddNewCardActivity();
		}
	}

	public void onZoneCashButtonClick(View v) {

		Intent listAccountsIntent = new Intent(this, IFZoneCashAccountListActivity.class);
		listAccountsIntent.putExtra("paymentFlow", paymentFlow);
		startActivityForResult(listAccountsIntent, 115);
	}

	public void onPayUsingPaypalButtonClick(View v) {
		return;
	}

	private void launchAddNewCardActivity() {
		Intent addCcIntent = new Intent(this, IFCardUpdateActivity.class);
		addCcIntent.putExtra("missingCardOnFile", true);
		addCcIntent.putExtra("paymentFlow", paymentFlow);
		startActivityForResult(addCcIntent, 112);
	}

	private void launchCardPickActivity() {
		Intent pickCcIntent = new Intent(this, IFCardListActivity.class);
		pickCcIntent.putExtra("paymentFlow", paymentFlow);
		startActivityForResult(pickCcIntent, 114);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled child lands here; this screen closes only when isSinglePaymentMethod(1)
		// reports a single valid method, otherwise the user stays to pick again.
		if (resultCode == RESULT_CANCELED) {
			PLog.e("TransitPaymentModeActivity : CANCELED BY USER");
			if (isSinglePaymentMethod(1)) {
				// there is only one payment method scenario
				finish();
			}
		} else {
			Intent finalData;
			switch (requestCode) {
				case 112:
					// Inside the payment flow a returned card is passed straight up with
					// billingtype_id "1" added, skipping the card list.
					if (data != null && data.hasExtra("card") && this.paymentFlow) {
						data.putExtra("billingtype_id", "1");
						setResult(RESULT_OK, data);
						finish();
						break;
					}
					// card added outside the payment flow: let the user pick a card
					launchCardPickActivity();
					break;
				case 114:
					// A null result still reports RESULT_OK, with a new Intent carrying only
					// billingtype_id "1"; the two cases below do the same with "2" and "3".
					if (data == null) {
						finalData = new Intent();
						finalData.putExtra("billingtype_id", "1");
						PLog.e("TransitPaymentModeActivity : received null from upper level [cc]");
					} else {
						finalData = data;
					}

					setResult(RESULT_OK, finalData);
					PLog.i("TransitPaymentModeActivity : billingType - CC | calling finish");
					finish();
					break;
				case 115:
					if (data == null) {
						finalData = new Intent();
						finalData.putExtra("billingtype_id", "2");
						PLog.e("TransitPaymentModeActivity : received null from upper level [zonecash]");
					} else {
						finalData = data;
					}

					setResult(RESULT_OK, finalData);
					PLog.i("TransitPaymentModeActivity : billingType - ZoneCash | calling finish");
					// only close this screen when it is part of the payment flow
					if (paymentFlow) {
						this.finish();
					}

					break;
				case 122:

					if (data == null) {
						finalData = new Intent();
						finalData.putExtra("billingtype_id", "3");
						PLog.e("TransitPaymentModeActivity : received null from upper level [validation]");
					} else {
						finalData = data;
					}

					setResult(RESULT_OK, finalData);
					PLog.i("TransitPaymentModeActivity : billingType - Validation | calling finish");
					finish();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void navigateBack() {

		// Back reports RESULT_CANCELED to the caller before finishing through safeFinish.
		setResult(RESULT_CANCELED);
		safeFinish();

	}

	@Override
	public void onBackIconClicked() {
		navigateBack();
	}

	@Override
	public void onCartIconClicked() {
		//do nothing
	}

	@Override
	public void onButtonClicked() {
		//do nothing
	}

	@Override
	public void onMenuIconClicked() {
		//do nothing
	}

}
