/*
 * Shows the signed-in parker's receipt history as a paged, filterable list whose rows expand on
 * tap, and lets the user have the expanded receipt emailed again. Pages of ten rows are fetched on
 * worker threads through API.getHistory, parsed on the UI thread with Gson and appended to
 * parkerHistoryList. Scrolling to the end asks for the next page, and isLoading and hasMore decide
 * whether a request goes out. A text filter builds filteredList and swaps the list between two
 * adapters, tracked by isFilterApplied. Emailing needs an address on file: if none is recorded, a
 * dialog collects one and saves it through updateAccountInfo, and then the receipt is sent.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFHistoryListAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstIndeterminateBar;
import com.branevia.mobile.models.ParkerHistory;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parker History Screen.
 */

public class IFHistoryActivity extends IFActivity implements IFActivity.Navigation {
	
	/**
	 * Request code matched in onActivityResult; an OK result with it restarts the receipt email
	 * flow.
	 */
	private final static int UPDATE_REQUEST_CODE = 325;
	
    private ListView listView;
    private View filterBox, loaderBox;
	private EditText filter;
    private InfoFirstIndeterminateBar loadingBar;
    private TextView loadingStatus;
    
    private Gson gson;
    private String emailAddress;
    /**
     * Row whose details are open, or null; at most one row is expanded at a time, and emailReceipt
     * sends the receipt of this row.
     */
    private ParkerHistory currentExpandedObject;
    /**
     * Each adapter wraps one of the two lists below; only one is attached to listView, and
     * isFilterApplied says which, so notifications and click positions must go to the matching
     * list.
     */
    private ArrayAdapter<ParkerHistory> listAdapter, filterAdapter;
    /**
     * parkerHistoryList keeps every loaded page in arrival order; filteredList is rebuilt from it
     * on each filter pass and is the subset shown while filtering.
     */
    private ArrayList<ParkerHistory> parkerHistoryList, filteredList;
    private IFDialogue dialogue;
    
    /**
     * Paging window sent to the server: fetchFrom and fetchUntil move together by itemsToFetch,
     * e.g. 0..10, then 10..20 after one more page.
     */
    private int fetchFrom, fetchUntil, itemsToFetch;
    private int currentListPosition;
    /**
     * isLoading blocks overlapping fetches; loadMore records that the list is scrolled to its end;
     * hasMore turns false once a short page or a 404 shows the history is exhausted;
     * getTransitData comes from the launching intent and is passed to the history call.
     */
    private boolean isLoading, isFilterApplied, loadMore, hasMore, getTransitData;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_history);
        
        initUI(
        		STYLE_BACK_AND_BOTTOMBAR_EMPTY, 
        		StringUtil.getString(R.string.transit_sm_rider_history),
        		null,
        		false,
        		this);
        
        // Optional bundle under "intentData"; without it getTransitData stays false.
        Bundle intentData = getIntent().getBundleExtra("intentData");
        if(intentData != null) {
        	
        	getTransitData = intentData.getBoolean("getTransitData", false);
        }
        
        initComponents();
        setAppearance("slideAnimation");
    }
    
    @Override
    public void navigateBack() {
    	
    	// Back first collapses the expanded row and stays on screen; only a second back (or no
    	// expanded row) finishes.
    	if(this.currentExpandedObject != null) {
        	
        	ParkerHistory row = this.currentExpandedObject;
        	if(row.isExpanded()) {
        		
        		// Collapsing redraws through whichever adapter is attached; currentExpandedObject
        		// stays set, so the next back press sees a collapsed row and finishes.
        		row.setExpanded(false);
        		(this.isFilterApplied ? this.filterAdapter : this.listAdapter).notifyDataSetChanged();
        	}
        	else {
        		
        		safeFinish();	
        	}
        }
    	else {
    		
    		safeFinish();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    	// Only an OK result for the update request resumes the email flow; the saved flag is
    	// checked again, so a still-missing address opens the email dialog once more.
    	if(requestCode==UPDATE_REQUEST_CODE && resultCode==RESULT_OK) {
			if (ApplicationSettings.getHasEmailAddress(this)) {
				emailReceipt();
			} else {
				getUserEmail();
			}
		}
	}
    
    /**
     * Binds views, creates both adapters and the scroll and filter listeners, starts paging at
     * 0..10 and launches the first fetch; fetchHistory comes last because it uses every field set
     * here.
     */
    @SuppressWarnings("deprecation")
	private void initComponents() {
    	
    	this.gson 				= IFToolBox.newGson();
    	this.parkerHistoryList 	= new ArrayList<ParkerHistory>();
    	this.filteredList 		= new ArrayList<ParkerHistory>();
    	this.dialogue 			= this.getDefaultIFDialogue();
    	this.filterBox			= findViewById(R.id.filterBox);
    	this.filter				= (EditText) filterBox.findViewById(R.id.filter);
        this.listView 			= (ListView) findViewById(R.id.if_history_list);
        this.loaderBox 			= findViewById(R.id.listFooter);
        this.loadingStatus 		= (TextView) this.loaderBox.findViewById(R.id.loadingStatus);
        this.loadingBar 		= (InfoFirstIndeterminateBar) this.loaderBox.findViewById(R.id.loadingBar);
        
        this.loadingBar.setPrimaryColor(IFToolBox.getColor(this, R.color.white));
        
        this.listView.setOnItemClickListener(listClickListener);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// True when the last visible row reaches the end, e.g. first 5 plus 6 visible = 11
				// of 11 rows; the fetch itself waits for a scroll state change.
				loadMore = ((firstVisibleItem + visibleItemCount) >= totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// loadMoreHistory ignores the request while a fetch runs or after the last page,
				// so repeated scroll events do not stack fetches.
				if(loadMore) {
					
					loadMoreHistory();
				}
			}
		});
        
        this.filterAdapter		= new IFHistoryListAdapter(this, R.layout.if_history_detail, this.filteredList);
        this.listAdapter 		= new IFHistoryListAdapter(this, R.layout.if_history_detail, this.parkerHistoryList);
        
        this.listView.setAdapter(this.listAdapter);
        
        this.hasMore = true;
        this.fetchFrom = 0;
        this.itemsToFetch = 10;
        this.fetchUntil = itemsToFetch;
        
        filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
				// Each edit runs the whole filter again over all loaded rows.
				updateList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
        
        this.filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_NEXT:
		
					ViewUtils.hideSoftKeyboard(IFHistoryActivity.this);
					break;
				default:
					break;
				};
				
				// Returning false keeps the default editor-action handling after the keyboard is
				// hidden.
				return false;
			}
		});
        
        fetchHistory(true);
    }
    
    private void loadMoreHistory() {
    	
    	if(!this.isLoading && this.hasMore) {
    		
    		// The window advances before the fetch; parseResponse steps it back on failure so the
    		// same page is requested again.
    		this.fetchFrom += itemsToFetch;
    		this.fetchUntil += itemsToFetch;
    		
    		fetchHistory(false);
    	}
    }
    
    private void fetchHistory(boolean firstRun) {
    	
    	if(!this.isLoading) {
    		
    		// The first run shows the blocking loader; later pages only animate the footer bar, so
    		// the list stays usable.
    		if(firstRun) {
    			
    			showLoader(StringUtil.getString(R.string.loading) + "...");
    		}
    		else {
    			
    			this.loadingBar.start();	
    		}
    		
    		this.loadingStatus.setText(StringUtil.getString(R.string.loading) + "...");
    		
    		// Set before the worker starts, so a second call right after this one is refused.
    		this.isLoading = true;
    		
    		Thread t = new Thread(new Runnable() {
            	
                @Override
                public void run() { 
                	
                	// Runs on the worker thread, reading the window fields as they stand at that
                	// moment.
                	APIResponse response = 
                			API.getHistory(
                					fetchFrom, 
                					itemsToFetch,
                					fetchUntil, 
                					ApplicationSettings.getParkerId(IFHistoryActivity.this), 
                					ApplicationSettings.getSessionKey(IFHistoryActivity.this),
                					getTransitData);
                	
                	parseResponse(response);
                	
                	// Cleared on the worker right after parseResponse has posted its UI work.
                	isLoading = false;
                }
            });

            t.start(); 
    	}
    }
		
	private void parseResponse(final APIResponse response) {

		// All view and list changes happen in this UI-thread runnable, because the response
		// arrives on a worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				
				int loadedAllHintRes = R.string.info_first_history_loaded_all;
				
				// Both the blocking loader and the footer bar are stopped whatever the outcome.
				cancelLoader();
				loadingBar.dismiss();
				
				JSONObject jsonResponse = response.response;
				if(jsonResponse != null) {
					
					try {

						int status = jsonResponse.getInt("status");
						if(status == 200) { 
							
							JSONArray data = jsonResponse.getJSONArray("data");
							// Only an empty first result means there is no history; an empty later
							// page falls to the else branch, where length 0 < 10 ends paging.
							if(data.length() == 0 && parkerHistoryList.size() == 0) {
								
								hasMore = false;
								onNoHistory();
								
								/*
								 * There are no receipts in parker history
								 */
							}
							else {
								
								// A short page ends paging, e.g. 7 rows with itemsToFetch 10 sets
								// hasMore false and shows the loaded-all hint.
								if(data.length() < itemsToFetch) {
									
									hasMore = false;	
								}
								
								/*
								 * Data found!
								 */
								
								listView.setVisibility(View.VISIBLE);
								filterBox.setVisibility(View.VISIBLE);
								
								loaderBox.setVisibility(View.VISIBLE);
								loadingStatus.setText(StringUtil.getString(hasMore ? R.string.info_first_history_scroll_hint : loadedAllHintRes));
								
								// Rows are appended, not replaced, and updateList refreshes
								// whichever adapter is attached, so an active filter also picks up
								// the new rows.
								ParkerHistory[] fetched = gson.fromJson(data.toString(), ParkerHistory[].class);
								parkerHistoryList.addAll(Arrays.asList(fetched));
								updateList();
								
								PLog.i("loaded: " +data.length() + " | total: " + parkerHistoryList.size());
							}
						}
						else if(status == 404) {
							
							/*
							 * No more parker history found
							 */
							
							if(parkerHistoryList.size() > 0) {
								
								hasMore = false;
								loadingStatus.setText(StringUtil.getString(R.string.info_first_history_loaded_all));
							}
							else {
						
								onNoHistory();
							}
						}
						else {

							listView.setVisibility(View.GONE);
							// The window steps back one page, so the failed page is fetched again.
							fetchFrom -= itemsToFetch;
							fetchUntil -= itemsToFetch;
						}
					} catch (JSONException e) {
					
						// A malformed response is handled like an error status: the list is hidden
						// and the window stepped back.
						listView.setVisibility(View.GONE);
						fetchFrom -= itemsToFetch;
						fetchUntil -= itemsToFetch;
						
						e.printStackTrace();
					}
				}
				else {
					
					// With no JSON at all the window is stepped back and the API error dialog is
					// shown, but the list stays visible.
					fetchFrom -= itemsToFetch;
					fetchUntil -= itemsToFetch;
					showError(ERROR_API);
				}
			}
		});
	}
	
	/**
	 * Hides the filter, list and footer and shows the empty-history view instead.
	 */
	private void onNoHistory() {
		
		filterBox.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loaderBox.setVisibility(View.GONE);

		findViewById(R.id.no_parker_history).setVisibility(View.VISIBLE);
	}

	/**
     * Runs API function to re-email the Receipt from history
     * ids.
     * 
     */
    public void onEmailReceiptClick (View view) {
    	
    	// Sends straight away when an address is recorded, otherwise asks for one first.
    	Boolean hasEmailAddress = ApplicationSettings.getHasEmailAddress(this);
		
		if(hasEmailAddress){
			emailReceipt();
		}else{
			getUserEmail();
		}
    }
    
    /**
     * Relies on currentExpandedObject being set when the worker runs; the receipt sent is the one
     * for the expanded row.
     */
    private void emailReceipt () {
    	    	
    	showLoader(StringUtil.getString(R.string.ph_emailing_receipt));
    	
    	Thread t = new Thread(new Runnable() {
        	
            @Override
            public void run() { 
            	
            	APIResponse response = null;
            	// Transit rows go through the generic API call with the row id as "entryid"; other
            	// rows use the parking receipt call.
            	if(!currentExpandedObject.isTransit()) {
            		
            		response = API.sendParkingReceipt(currentExpandedObject.getId(), ApplicationSettings.getSessionKey(IFHistoryActivity.this));
            	}
            	else {
            		
            		HashMap<String, String> parameters = new HashMap<String, String>();
            		parameters.put("entryid", currentExpandedObject.getId());
            		
            		response = API.callApiFunction("sendridingreceipt", parameters, ApplicationSettings.getSessionKey(IFHistoryActivity.this));	
            	}
            	
            	// Called on the worker thread with the raw response.
            	parseEmailReceiptResponse(response);
            }
        });

        t.start();
    }
    
    protected void parseEmailReceiptResponse(APIResponse response) {

		cancelLoader();
		
		JSONObject jsonResponse = response.response; 
		if(jsonResponse != null){
			try {
				
				// Success builds a message from the address the server returns and the company
				// name; errorcode 706 gets the invalid-email warning, and any other failure gets
				// the generic one.
				if(jsonResponse.getInt("status") == 200){
					
					String message = String.format(StringUtil.getString(R.string.ph_receipt_sent_message), jsonResponse.getString("email"), StringUtil.getString(R.string.company_name));
					PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), message, PToaster.ToastType.SUCCESS);
				}else if(jsonResponse.getInt("errorcode") == 706){
					
					PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ph_email_error_invalid), PToaster.ToastType.WARNING);
				}else{
					
					PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ph_email_error_message), PToaster.ToastType.WARNING);
				}
			} catch (JSONException e) {
				
				showError(ERROR_API);
			}
		}else{
			showError(ERROR_API);
		}
	}

    /*
	 *  Event Listeners
	 */
    
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		// Toggles the tapped row so that at most one row is expanded: a different expanded row is
		// collapsed first, tapping the open row closes it, and opening a row scrolls the list to
		// it with setSelection.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			boolean shouldadjust = false;
			
			currentListPosition = position;
			ParkerHistory row = null;
					
			// position indexes the list behind the attached adapter, so the filtered list must be
			// used while filtering.
			if(isFilterApplied) {
				
				/*
				 * The Filtered List Adapter is attached
				 */
				
				row = filteredList.get(currentListPosition);
			}
			else {
			
				/*
				 * The Original History List Adapter is attached
				 */
				
				row = parkerHistoryList.get(currentListPosition);
			}
			
			if(currentExpandedObject != null && currentExpandedObject != row) {
				
				currentExpandedObject.setExpanded(false);
			}
			
			if(row.isExpanded()) {
				
				currentExpandedObject = null;
				row.setExpanded(false);
			}
			else {
		
				row.setExpanded(true);
				currentExpandedObject = row;

				shouldadjust = true;
			}
			
			if(isFilterApplied) {

				filterAdapter.notifyDataSetChanged();
			}
			else {
		
				listAdapter.notifyDataSetChanged();
			}
			
			if(shouldadjust) {
			
				listView.setSelection(position);
			}
		}
	};

	/**
	 * Rebuilds filteredList from the trimmed, lower-cased filter text and switches adapters: empty
	 * text restores listAdapter, otherwise filterAdapter is attached or refreshed.
	 */
	@SuppressLint("DefaultLocale")
	private void updateList() {
		
		String txt = filter.getText().toString().toLowerCase().trim();
		filteredList.clear();
		
		if(txt.length() == 0) {
			
			/*
			 * Filter Box is empty
			 */
			
			if(this.isFilterApplied) {
				
				this.listView.setAdapter(this.listAdapter);
				this.isFilterApplied = false;	
			}
			else {
				
				listAdapter.notifyDataSetChanged();
			}
		}
		else {
			
			/*
			 * Filter Box is not empty
			 */
			
			for(ParkerHistory history : this.parkerHistoryList) {
				
				// A row is added on its first match among zone name, fare name and id, and
				// continue keeps it from being added twice; null fields are skipped. E.g. "a12"
				// matches an id "A123".
				String zoneName = history.getZoneName();
				if(zoneName != null && zoneName.toLowerCase().contains(txt)) {
					
					filteredList.add(history);
					continue;
				}
				
				String fareName = history.getFareName();
				if(fareName != null && fareName.toLowerCase().contains(txt)) {
					
					filteredList.add(history);
					continue;
				}
				
				String receiptID = history.getId();
				if(receiptID != null && receiptID.toLowerCase().contains(txt)) {
					
					filteredList.add(history);
				}
			}
			
			// While filtering, being at the list end also asks for the next page, so matches can
			// come from rows not yet loaded.
			if(this.hasMore && this.loadMore) {
				
				loadMoreHistory();
			}
			
			if(this.isFilterApplied) {

				this.filterAdapter.notifyDataSetChanged();
			}
			else {
				
				this.isFilterApplied = true;
				this.listView.setAdapter(this.filterAdapter);
			}
		}
	}
	
	/**
	 * Builds the email dialog in code, with hint, input and submit button stacked in a vertical
	 * layout.
	 */
	private void getUserEmail() {

		String title = StringUtil.getString(R.string.ph_no_email_title);
		
		RelativeLayout content = new RelativeLayout(this);

		int px = IFToolBox.getPX(this, 8);
		int pxPad = IFToolBox.getPX(this, 10);
		
		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setPadding(0, pxPad, 0, pxPad);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, px, 0, px);
		
		TextView hint = new TextView(this);
		hint.setTypeface(ViewUtils.getDefaultTypeFace(this));
		TextViewCompat.setTextAppearance(hint, R.style.info_first_dialogue_labels);
		hint.setText(StringUtil.getString(R.string.ph_no_email_message));
		
		wrapper.addView(hint, params);
		
		final EditText email = IFActivity.buildEditText(this);
		wrapper.addView(email, params);
		
		Button submit = IFActivity.buildButton(this, BUTTON_THEMED);
		submit.setText(StringUtil.getString(R.string.pfw_update));
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				emailAddress = email.getText().toString();
				
				// Empty or whitespace-only input is rejected before the pattern check; a matching
				// address closes the dialog and starts the account update.
				if("".equals(emailAddress.trim())) {
					
					email.setError(StringUtil.getString(R.string.evw_empty_email));
					email.requestFocus();
				}
				else if(isEmailSemanticValid()){
					
					dialogue.dismiss();
					updateEmail();
				}
				else {
					
					email.setError(StringUtil.getString(R.string.evw_invalid_format_title));
					email.requestFocus();
				}
			}
		});
		
		wrapper.addView(submit, params);
		
		content.addView(wrapper, params);
		
		dialogue.newDialogue(title, content, IFDialogue.DIALOGUE_DEFAULT);
	}
	
	private boolean isEmailSemanticValid() {
		
		Pattern emailPattern = Pattern.compile("\\b[\\w.%-]+@[-.\\w]+\\.[A-Za-z]{2,4}\\b");
		return emailPattern.matcher(emailAddress).matches();
	}
	
	private void updateEmail() {
		
		showLoader(StringUtil.getString(R.string.pfw_saving));
		
		// Parameters are built on the UI thread before the worker starts; the worker only sends
		// them.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("emailaddress", emailAddress);
		params.put("sessionKey", ApplicationSettings.getSessionKey(this));
		params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));
		
		Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() { 
            	
            	APIResponse response = API.updateAccountInfo(params);
            	
            	parseUpdateEmail(response);
            }
        });

        t.start();
	}
	
	/**
	 * Runs on the worker thread; success hops to the UI thread to record that an address exists
	 * and then send the receipt, and every failure goes through onError.
	 */
	private void parseUpdateEmail(APIResponse response) {
		
		JSONObject jsonResponse = response.response; 
		if(jsonResponse != null){
			
			try {

				int status = jsonResponse.getInt("status");
				if(status == 200) {
					
					/* User Email is updated */
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ApplicationSettings.setHasEmailAddress(IFHistoryActivity.this, true);
							emailReceipt();
						}
					});

				} else {
					
					onError();
				}
			} catch (Exception e) {
				
				// Any exception, including a missing status key, ends in the same error path.
				PLog.e("Email update Stucked @ " + e.getMessage());
				onError();
			}
		} else {
			
			onError();
		}
	}
	
	/**
	 * Posts to the UI thread because it is reached from the worker thread.
	 */
	private void onError() {
		
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				cancelLoader();
				showError(ERROR_API);
			}
		});
	}
	
	/**
	 * The bottom-bar button, cart and menu icons do nothing on this screen; only back is handled.
	 */
	@Override
	public void onButtonClicked() {
	}

	@Override
	public void onBackIconClicked() {
		
		navigateBack();
	}

	@Override
	public void onCartIconClicked() {
	}

	@Override
	public void onMenuIconClicked() {
	}

}
