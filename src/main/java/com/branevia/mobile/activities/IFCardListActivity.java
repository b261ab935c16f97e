/*
 * Lists the parker's payment cards and, when launched in the payment flow, returns the tapped card
 * to the caller. Cards are fetched on a worker thread each time the screen resumes, so a card
 * added on the update screen appears on return. The result stays RESULT_CANCELED until a card is
 * picked, and going back always cancels.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFCardListAdapter;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;

/**
 * Lists the parker's payment cards. In the payment flow ("paymentFlow", also "zcFlow" when a
 * wallet is to be funded) a tap returns RESULT_OK with the card as the Parcelable "card" (and
 * billingtype_id "1"); the bottom button adds a card through IFCardUpdateActivity.
 */
public class IFCardListActivity extends IFActivity implements IFActivity.Navigation, IFCardListAdapter.Controls {

	/**
	 * Request code for adding a card; its reply is not read here, because onResume reloads the
	 * list when this screen comes back.
	 */
	private static final int REQUEST_ADD_CARD = 112;

	private boolean paymentFlow = false;
	private ListView cardList;
	private TextView cardListLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_card_list);

		Intent launcher = getIntent();
		paymentFlow = launcher.getBooleanExtra("paymentFlow", false);
		String title = launcher.getStringExtra("activityTitle");

		// Uses the caller's "activityTitle" when given, else the default title; the bottom button
		// carries the add-card label.
		initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, title != null ? title : StringUtil.getString(R.string.info_first_card_list_activity_title),
				StringUtil.getString(R.string.cau_add_window_title), false, this);
		setAppearance(APPEAR_SLIDE);

		cardListLabel = (TextView) findViewById(R.id.cardListLabel);
		cardList = (ListView) findViewById(R.id.cardList);
		cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap goes through the same handler as the adapter's right control, so both
				// kinds of tap behave alike.
				onRightControlClick((PaymentCard) parent.getItemAtPosition(position));
			}
		});
		// Set up front so leaving by any path other than a pick reports a cancel to the caller.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume also picks up cards added or changed on other screens.
		loadCards();
	}

	/** Parker's cards are read off the UI thread, as they may come from the server. */
	private void loadCards() {
		showLoader(StringUtil.getString(R.string.loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; the result may be null.
				final PaymentCard[] cards = Parker.getPaymentCards();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelLoader();
						// Null and empty are treated alike: the no-cards label and an empty array,
						// so the adapter never receives null.
						boolean none = cards == null || cards.length == 0;
						cardListLabel.setText(StringUtil.getString(none ? R.string.info_first_no_cards_on_file
								: R.string.pma_list_cards_title));
						cardList.setAdapter(new IFCardListAdapter(IFCardListActivity.this,
								none ? new PaymentCard[0] : cards, true, IFCardListActivity.this));
					}
				});
			}
		}).start();
	}

	/** A tapped card is the pick in the payment flow; outside it the list only shows the cards. */
	@Override
	public void onRightControlClick(PaymentCard card) {
		// Outside the payment flow a tap does nothing.
		if (paymentFlow) {
			Intent data = new Intent();
			data.putExtra("card", card);
			// "1" is the billing type under which the cart's onActivityResult reads the "card"
			// extra.
			data.putExtra("billingtype_id", "1");
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onButtonClicked() {
		Intent addCard = new Intent(this, IFCardUpdateActivity.class);
		addCard.putExtra(IFCardUpdateActivity.ADD_NEW_CARD, true);
		// Passes the payment-flow state on to the card update screen.
		addCard.putExtra(IFCardUpdateActivity.IS_PAYMENT_FLOW, paymentFlow);
		startActivityForResult(addCard, REQUEST_ADD_CARD);
	}

	@Override
	public void navigateBack() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackIconClicked() {
		navigateBack();
	}

	@Override
	public void onMenuIconClicked() {
	}

	@Override
	public void onCartIconClicked() {
	}
}
