/*
 * Hosts the fare-selection fragment with a back button and, except on a landing page, a bottom-bar
 * add-to-cart button that starts disabled. The fragment is initialised only once a session exists.
 * When logged in, onResume initialises it directly. Otherwise onResume registers for the session
 * key and shows a loader, and onReceiveSessionKey then hides the loader and initialises it. The
 * bottom button hands off to the fragment's addToCart.
 */
package com.branevia.mobile.activities;

import android.os.Bundle;

import com.branevia.mobile.R;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.fragments.IFSelectFareFragment;

public class IFSelectFareActivity extends IFActivity implements IFActivity.Navigation, IFActivity.Listeners {
	
	private IFSelectFareFragment selectFareFragment;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_transit_select_fare);

        initUI(
        		isLandingPage() ? STYLE_BACK : STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY,
        		StringUtil.getString(R.string.transit_select_fare_title),
        		StringUtil.getString(R.string.info_first_add_to_cart),
        		isLandingPage(),
        		this);
        
        setAppearance(isLandingPage() ? APPEAR_DEFAULT : APPEAR_SLIDE);
        disableBottomBarButton();
    }
    
    /**
     * Looks up the fragment from the layout and initialises it; runs on each resume while logged
     * in.
     */
    private void initComponents() {

    	selectFareFragment = (IFSelectFareFragment) getFragmentManager().findFragmentById(R.id.selectFareFragment);
    	selectFareFragment.init(this, null);
    }
    
	public void addToCart() {
		
		selectFareFragment.addToCart(false);
	}
	
	/*
	 * Overridden Methods
	 */
	
	@Override
	public void onReceiveSessionKey(APIResponse response) {
		
		cancelLoader();
		initComponents();
	}
	
	@Override
    public void onResume() {
    	
    	super.onResume();
    	
    	if(this.isLoggedIn()){
    		
    		initComponents();
    	}
    	else {
    		
    		registerListener(this);
    		showLoader(StringUtil.getString(R.string.please_wait));
    	}
    }
    
    @Override
    public void navigateBack() {
    	
        safeFinish();
    }
	
	/*
	 * Event Listeners
	 */
    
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

	@Override
	public void onButtonClicked() {
		
		addToCart();
	}
}
