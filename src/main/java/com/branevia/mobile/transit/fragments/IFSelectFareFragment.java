/*
 * Lets the user pick a fare, then a ticket within that fare, then a quantity, using three chained
 * spinners. It then merges the choice into the shared cart's JSON ticket list and opens the cart
 * screen. The host calls init with a context and route JSON, and fares load on a background
 * thread. update then runs on the UI thread to fill the fare spinner and report through postFetch.
 * Picking a fare rebuilds the ticket spinner, and picking a ticket rebuilds the quantity spinner.
 * addToCart asks for confirmation first when the cart already holds tickets for another route.
 */
package com.branevia.mobile.transit.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFDialogue;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Fare;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFSelectFareFragment extends Fragment {
	private final static int TICKET_STEP = 1;
	private final static int MINIMUM_REQUIRED_PURCHASE = 1;
	private View view;
	/**
	 * Written by the background loader in fetchFares and read later on the UI thread. It is null
	 * until loading finishes, or when the loader returned nothing, which update treats as no data.
	 */
	private Fare[] fares;
	private Spinner fareSpinner, ticketSpinner, quantitySpinner;
	private Context mContext;
	/**
	 * Warning icon shown while the fare in the closed spinner is outside its usage window. Its tag
	 * holds the message that a click turns into a toast.
	 */
	private View alert;
	/**
	 * Route the fares belong to. It is passed to the fare loader and compared with the route
	 * stored in Cart to tell whether the cart belongs to this route.
	 */
	private String routeJson;
	private CallBack callBack; // activity callback functions

	/**
	 * Lets the host react once the view exists and once fare loading ends; hasData is false when
	 * the loader returned null.
	 */
	public interface CallBack {
		void onViewCreated();
		void postFetch(boolean hasData);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.transit_select_fare, container, false);

		alert = view.findViewById(R.id.fare_alert);
		fareSpinner = (Spinner) view.findViewById(R.id.fareSpinner);
		ticketSpinner = (Spinner) view.findViewById(R.id.ticketSpinner);
		quantitySpinner = (Spinner) view.findViewById(R.id.quantitySpinner);

		// The whole view stays hidden until update has fares to show, and the alert stays hidden
		// until a fare outside its usage window is rendered.
		alert.setVisibility(View.INVISIBLE);
		view.setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (alert != null) {
			alert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is null when the shown fare has no usage warning, so clicks then do
					// nothing.
					if (v.getTag() != null) {
						PToaster.makeToast(getActivity(),
								(ViewGroup) getActivity().getWindow().getDecorView(),
								(String) v.getTag(), PToaster.ToastType.WARNING);
					}
				}
			});
		}

		// By this point onCreateView has bound the spinners and the alert, so work the host starts
		// here finds them set.
		if (callBack != null) {
			callBack.onViewCreated();
		}
	}

	/**
	 * mContext must be stored before fares arrive because every adapter is built with it, and
	 * fetchFares reads routeJson, so both are set before fetching.
	 */
	public void init(Context c, String routeJSON) {
		this.mContext = c;
		this.routeJson = routeJSON;
		this.fetchFares();
	}

	private void fetchFares() {
		// Loads only when no fares are held yet or Fares reports no valid cache for this route.
		// Otherwise nothing is fetched or redrawn.
		if (fares == null || !Fares.hasValidCache(routeJson)) {
			((IFActivity) getActivity()).showLoader(StringUtil.getString(R.string.transit_fetching_fares));

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					fares = Fares.getFares(routeJson);
					// The fragment may be detached, or its activity finishing, by the time loading
					// ends. In that case the result is not shown.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								IFActivity activity = (IFActivity) getActivity();
								if (activity == null || activity.isFinishing()) {
									return;
								}

								update();
								activity.cancelLoader();
							}
						});
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Non-null fares fill the fare spinner, reveal the view and report success. Null only reports
	 * failure and leaves the view hidden.
	 */
	private void update() {
		if(fares != null) {
			displayFares();
			view.setVisibility(View.VISIBLE);
			postFetch(true);
		} else {
			postFetch(false);
		}
	}

	// Spinner Data Adapter
	// ---------------------------------

	private void displayFares() {
		// The closed spinner shows only the fare name, and drawing it also sets the alert for that
		// fare. Drop-down rows show the name plus the label in the fare row layout.
		ArrayAdapter<Fare> dataAdapter = new ArrayAdapter<Fare>(mContext,
				R.layout.transit_spinner_fare_row,
				R.id.spinnerRow,
				fares) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.transit_spinner_fare_row, parent, false);
				}

				// Get the data item for this position
				Fare f = getItem(position);

				TextView name = (TextView) convertView.findViewById(R.id.spinnerRow);
				TextView label = (TextView) convertView.findViewById(R.id.fare_label);

				name.setText(f.getName());
				label.setText(f.getLabel());

				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.transit_spinner_row, parent, false);
				}

				// Get the data item for this position
				Fare f = getItem(position);
				Ticket.State state = f.getUsageFrame();

				TextView name = (TextView) convertView.findViewById(R.id.spinnerRow);
				name.setText(f.getName());

				// Fares before or after their usage window put a message in the alert tag with
				// both window dates in month-day-year 12-hour form. callOnClick then runs the
				// click listener, which toasts the message at once. Any other state clears the tag
				// so clicks stay silent.
				switch (state) {
					case BEFORE_USAGE_FRAME:
					case AFTER_USAGE_FRAME:
						alert.setTag(StringUtil.getString(R.string.transit_ticket_cannot_be_used,
								IFToolBox.formatDate(f.getUsageSince(), "MMM dd, yyyy hh:mm a"),
								IFToolBox.formatDate(f.getUsageUntil(), "MMM dd, yyyy hh:mm a")));
						alert.setVisibility(View.VISIBLE);
						alert.callOnClick();
						break;
					default:
						alert.setTag(null);
						alert.setVisibility(View.INVISIBLE);
						break;
				}

				return convertView;
			}
		};

		fareSpinner.setAdapter(dataAdapter);
		fareSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Indexing fares directly matches the adapter item because the adapter was built
				// on the same array.
				displayTickets(fares[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void displayTickets(Fare fare) {
		// Drop-down rows show the ticket name and price, while the closed view shows the name
		// only.
		ArrayAdapter<Ticket> dataAdapter = new ArrayAdapter<Ticket>(mContext,
				R.layout.dropdown_row,
				R.id.spinnerRow,
				fare.getTickets()) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.transit_spinner_ticket_row, parent, false);
				}

				// Get the data item for this position
				Ticket t = getItem(position);

				TextView name = (TextView) convertView.findViewById(R.id.ticket_name);
				name.setText(t.getName());

				Integer rate = t.getRateInCents();
				TextView rateView = (TextView) convertView.findViewById(R.id.ticket_price);
				// A ticket with no rate hides the price view instead of showing an empty amount.
				if (rate != null) {
					rateView.setText(ViewUtils.getDollarsFromCents(t.getRateInCents().intValue()));
					rateView.setVisibility(View.VISIBLE);
				} else {
					rateView.setVisibility(View.GONE);
				}

				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.transit_spinner_row, parent, false);
				}

				// Get the data item for this position
				Ticket t = getItem(position);

				TextView name = (TextView) convertView.findViewById(R.id.spinnerRow);
				name.setText(t.getName());

				return convertView;
			}
		};

		ticketSpinner.setAdapter(dataAdapter);
		ticketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reads through the adapter, so the ticket always belongs to the fare currently
				// selected.
				displayQuantities((Ticket) parent.getAdapter().getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void displayQuantities(Ticket ticket) {
		// Quantities are fixed at 1 to 10 for every ticket.
		List<Integer> quantityList = new ArrayList<Integer>();
		for(int i=1; i<=10; i++){
			quantityList.add(i);
		}

		// create an ArrayAdapter from the quantity list
		ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(mContext,
				R.layout.transit_spinner_row,
				R.id.spinnerRow, quantityList);
		dataAdapter.setDropDownViewResource(R.layout.dropdown_row);

		quantitySpinner.setAdapter(dataAdapter);
	}

	// Add to Cart and Open Cart Activity
	// ---------------------------------

	public void addToCart(final boolean fromMap) {
		// Does nothing if called before onCreateView has bound the spinners.
		if (fareSpinner == null || ticketSpinner == null || quantitySpinner == null) {
			return;
		}

		String cachedRoute = Cart.getRouteJson();
		boolean sameRoute;

		// Two null routes count as the same route, while a null cart route against a set route
		// does not.
		if (routeJson == null) {
			sameRoute = (cachedRoute == null);
		} else {
			sameRoute = routeJson.equals(cachedRoute);
		}

		// the cart holds tickets for a different route, ask before adding
		if (Cart.getCartCount() > 0 && !sameRoute) {
			// Only the proceed button calls add, after clearing the cart's fare calculation, so
			// closing the dialogue otherwise adds nothing.
			final IFActivity caller = (IFActivity) getActivity();
			// The message is formatted with the number of tickets already in the cart.
			String msg = String.format(IFToolBox.getString(caller, R.string.info_first_cart_route_change_msg), Cart.getCartCount());
			RelativeLayout alert = IFDialogue.getAlertBox(caller.getDefaultIFDialogue(), msg,
					IFToolBox.getString(caller, R.string.info_first_cart_route_change_proceed), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							caller.getDefaultIFDialogue().dismiss();
							Cart.invalidateFareCalculation(true);
							add(fromMap);
						}
					});
			caller.getDefaultIFDialogue().newDialogue(IFToolBox.getString(caller, R.string.info_first_cart_route_change_title), alert, IFDialogue.DIALOGUE_DEFAULT);
		} else {
			add(fromMap);
		}
	}

	private void add(boolean fromMap) {
		Fare selectedFare = (Fare) fareSpinner.getSelectedItem();
		Ticket selectedTicket = (Ticket) ticketSpinner.getSelectedItem();
		int quantity = (int) quantitySpinner.getSelectedItem();

		String jsonFare = Cart.getCartContents();
		JSONArray listOfTickets = null;
		int chosenQuantity = 0;

		// Multi-ticket fares sell bundles: with getNumber 5 and quantity 2, chosenQuantity is 10.
		// Other fares use the spinner quantity as is.
		if(selectedFare.getMultiTicket() == 1) {
			chosenQuantity = selectedFare.getNumber() * quantity;
		} else {
			chosenQuantity = quantity;
		}

		// Empty or unparsable cart contents start a new list, and whatever could not be parsed is
		// dropped.
		if (jsonFare == null || "".equals(jsonFare)) {
			listOfTickets = new JSONArray();
		} else {
			try {
				listOfTickets = new JSONArray(jsonFare);
			} catch (Exception e) {
				PLog.e("Error while parsing existing tickets in cart :: " + e.getMessage());
				listOfTickets = new JSONArray();
			}
		}

		try {
			int i = 0;
			// i is declared outside the loop so that, after it, i equal to the length means no
			// entry had this ticket id.
			for (;i < listOfTickets.length(); i++) {
				JSONObject ticket = listOfTickets.getJSONObject(i);
				if (selectedTicket.getId().equals(ticket.opt("id"))) {
					// A matching entry gets chosenQuantity added to its number: a stored 3 plus 10
					// gives 13.
					ticket.put("number", (ticket.optInt("number", 0) + chosenQuantity));
					listOfTickets.put(i, ticket);
					break;
				}
			}

			if (i == listOfTickets.length()) {
				try {
					JSONObject ticket_JSON = new JSONObject();
					ticket_JSON.put("id", selectedTicket.getId());
					ticket_JSON.put("number", chosenQuantity);
					listOfTickets.put(ticket_JSON);
				} catch (Exception e) {
					PLog.e("Error while adding new tickets :: " + e.getMessage());
				}
			}

			jsonFare = listOfTickets.toString();
			// The cart route becomes this route, so a later addToCart for the same route skips the
			// confirmation.
			Cart.setRouteJson(routeJson);
			Cart.setCartContents(jsonFare);

			// The count grows by the expanded quantity, not by the raw spinner value.
			Cart.setCartCount(Cart.getCartCount() + chosenQuantity);

			((IFActivity) getActivity()).sendTrackerEvent(R.string.ga_category_ticket,
					R.string.ga_action_add_to_cart, selectedFare.getName(), new Long(chosenQuantity));
		} catch (Exception e) {
			PLog.e("Error while parsing existing tickets in cart :: " + e.getMessage());
		}

		// Runs even when the merge threw, so the cart screen opens either way.
		openCart(fromMap);
	}

	/**
	 * fromMap is always passed on, while routeJson is added only when it is non-null and
	 * non-empty.
	 */
	private void openCart(boolean fromMap) {
		Intent i = new Intent(mContext, IFTransitCartActivity.class);
		i.putExtra("fromMap", fromMap);

		if (routeJson != null && !routeJson.equals("")) {
			i.putExtra("routeJson", routeJson);
		}
		startActivity(i);
	}

	/**
	 * Enables the bottom bar button only with data and only when hosted in IFSelectFareActivity
	 * with a button present. It also schedules the first-run fare hint while it has not been
	 * shown, then forwards the result to the host callback.
	 */
	public void postFetch(boolean hasData) {
		PLog.i(hasData ? "Got fares!" : "No Fare!!");

		IFActivity activity = (IFActivity) getActivity();
		if (activity instanceof IFSelectFareActivity && activity.getBottomBarButton() != null && hasData) {
			IFSelectFareActivity selectFareActivity = (IFSelectFareActivity) activity;
			selectFareActivity.enableBottomBarButton();
		}

		if (!ApplicationSettings.getFareHintShown(mContext) && getView() != null) {
			// After 450 ms the hint is toasted and marked as shown, so later fetches skip it.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The activity may be gone by the time the delay ends.
					if (getActivity() == null) {
						return;
					}
					PToaster.makeToast(mContext,
							(ViewGroup) getActivity().getWindow().getDecorView(),
							StringUtil.getString(R.string.info_first_first_run_fare_tip),
							PToaster.ToastType.WARNING);
					ApplicationSettings.setFareHintShown(mContext, true);
				}
				}, 450);
		}

		if (callBack != null)
			callBack.postFetch(hasData);
	}

	// Getters and Setters
	// ---------------------------------

	public void setRouteJson(String routeJson) {
		// Changes the route without fetching; addToCart and openCart read the new value.
		this.routeJson = routeJson;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
}
