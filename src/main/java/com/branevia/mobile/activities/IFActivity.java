/*
 * Base activity for the app's screens. It builds a title bar and a bottom bar into holder layouts
 * chosen by a style code, adds a slide-in menu fragment on the landing page, binds the GPS service
 * while started, and renews the session with the stored PIN, turning failed renewals into
 * dialogues. Subclasses set their content view first and then call initUI, because the bars are
 * inflated into holders found by id in that view. Static fields hold the resumed page, its
 * visibility, the network flag and a pending push message, so static helpers reach whichever
 * instance is in front. Every startActivity passes through a check that restarts the task when the
 * target is the landing page, and back presses go to the menu, then the dialogue, then the exit
 * warning or navigateBack.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.receivers.ConnectivityChangeReceiver;
import com.branevia.mobile.services.GPSService;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement navigateBack, which onBackPressed calls on every page except the
 * landing page once neither the menu nor the default dialogue has taken the press.
 */
public abstract class IFActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, Parker.InvalidateReceiver, InfoFirstMenuFragment.CallBacks
{

	/**
	 * Codes for buildButton: BUTTON_NO_ICON skips the left drawable, while BUTTON_PLAIN and
	 * BUTTON_THEMED select a style.
	 */
	public static final int BUTTON_NO_ICON    = -1;
	public static final int BUTTON_PLAIN      = 0;
	public static final int BUTTON_THEMED     = 1;

	/**
	 * HIDE shares the value 0 with ERROR_API and BUTTON_PLAIN. As a resource ID it means hide the
	 * bar or icon, which works because 0 is never a valid Android resource ID. For example, the
	 * STYLE_DEFAULT branch passes BUTTON_PLAIN as the left icon, so setupIcon sees HIDE and
	 * removes the back icon.
	 */
	public static final int HIDE              = 0;
	public static final int ERROR_API         = 0;
	public static final int ERROR_TECHNICAL   = 1;

	public static final int STYLE_DEFAULT                       = 0; // Titlebar without back, bottombar with menu and button
	public static final int STYLE_BACK                          = 1; // Titlebar with back, bottombar with menu and button
	public static final int STYLE_TITLEBAR_ONLY                 = 2; // Titlebar only
	public static final int STYLE_BACK_AND_BOTTOMBAR_EMPTY      = 3; // Titlebar with back, empty bottombar
	public static final int STYLE_BACK_AND_BOTTOMBAR_MENU_ONLY  = 4; // Titlebar with back, bottombar with menu only
	public static final int STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY= 5; // Titlebar with back, bottombar with button only

	/**
	 * Kept from onCreate only when the activity is recreated; isRestored tells subclasses whether
	 * getSavedInstanceState holds a bundle.
	 */
	private Bundle     savedInstanceState;
	private boolean    isRestored     = false;

	private static final int RESOURCE_DEFAULT_TITLEBAR= R.id.info_first_titleBar;
	private static final int RESOURCE_DEFAULT_BOTTOMBAR= R.id.info_first_bottomBar;
	private static final int RESOURCE_DRAWABLE_BACK= R.drawable.back_new;
	private static final int RESOURCE_DRAWABLE_CART= R.drawable.cart;

	/**
	 * Filled by the long initUI after optDefault, so none is null afterwards; a value equal to
	 * HIDE means the element is hidden instead of inflated.
	 */
	private Integer             titlebarResourceID, titlebarLeftIconResourceID, titlebarRightIconResourceID, bottombarResourceID;
	private String              titlebarTitle, bottombarButtonText;
	private LayoutInflater      inflater;
	private boolean             hasMenu;
	ViewGroup                   rootView;
	/**
	 * Created only by addMenu, so it is null unless hasMenu is set on the landing page or setMenu
	 * supplies one.
	 */
	InfoFirstMenuFragment       menu;
	/**
	 * Optional click hooks supplied through initUI; each bar listener calls the hook first and
	 * then the matching overridable on...Clicked method.
	 */
	Navigation                  navigation;
	private IFDialogue          ifdialogue;
	private ProgressDialog      loadingDialogue;
	private TextView            titleTextView, noticeTextView;
	private Button              bottomBarButton;
	private boolean             isLandingPage;
	private View.OnClickListener
			titleBarLeftButtonListener,
			titleBarRightButtonListener,
			bottomBarButtonListener;
	/**
	 * Intent extra keys and values that setAppearance reads in the started activity to pick its
	 * entry transition.
	 */
	public  static final String APPEARANCE    = "entryAnimation";
	public  static final String APPEAR_SLIDE  = "slideAnimation";
	public  static final String APPEAR_DEFAULT= "defaultAnimation";
	public  static final String FLOW          = "flowDirection";
	public  static final String FLOW_BACKWARD = "flowBackrward";
	public  static final String FLOW_FORWARD  = "flowForward";

	/**
	 * Window within which a second back press on the landing page exits; see onBackPressed.
	 */
	private static final long   EXIT_APP_THRESHOLD    = 2000L; // 2 seconds
	private        long         lastBackPressed       = 0;
	private        boolean      exitWarned            = false;

	// Location Service
	GPSService locationService;

	// Saved state keys
	private static final String APP_SESSION     = "appSession";
	private static final String APP_ENVIRONMENT = "appEnvironment";
	private static final String STATE_SUSPENDED = "stateSuspended";

	/**
	 * Static, so it describes whichever instance was last resumed; onResume sets it and onPause
	 * clears it.
	 */
	private static boolean isVisible                = false;

	/**
	 * Last known connectivity, read by every page in onResume and updated by setNetworkState.
	 */
	private static boolean isNetworkConnected       = false;
	private static boolean networkChangeRequested   = false;

	/**
	 * The resumed page, or null between onPause and the next onResume; showPushDialogue and
	 * setNetworkState act on it and do nothing when it is null.
	 */
	private static IFActivity currentPage;
	private        Tracker    tracker;

	/**
	 * A push message held until a page resumes; showDelayedPushIfAny shows it and then clears it.
	 */
	private static Bundle delayedPushData;

	Navigation actionsToTake;
	Listeners  listeners;

	/**
	 * Receives the response of a successful automatic session renewal, on the UI thread; it is set
	 * through registerListener.
	 */
	public interface Listeners{
		void onReceiveSessionKey(APIResponse response);
	}

	/**
	 * Click hooks for the bar controls; passing a null Navigation to initUI leaves only the
	 * overridable default handlers.
	 */
	public interface Navigation{
		void onMenuIconClicked();
		void onCartIconClicked();
		void onBackIconClicked();
		void onButtonClicked();
	}

	/**
	 * The saved session is written back before getSessionKey runs, so a recreated activity already
	 * counts as logged in and skips PIN authentication. The tracker is fetched last, and onResume
	 * uses it directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Mark Landing page
		this.isLandingPage = getClass().equals(TransitApplication.getLandingPage());
		this.isRestored    = false;

		// Restore instance
		this.savedInstanceState = null;
		if(savedInstanceState != null){
			if(this.ifdialogue != null)
				this.ifdialogue.reset();
			// STATE_SUSPENDED is set only by onSaveInstanceState, so this branch runs only for
			// bundles written by this class; a missing session string leaves the stored settings
			// unchanged.
			if(savedInstanceState.getBoolean(STATE_SUSPENDED, false)){
				String session = savedInstanceState.getString(APP_SESSION, null);
				if(session != null)
					ApplicationSettings.setSessionKey(this, session);
			}

			this.savedInstanceState = savedInstanceState;
			this.isRestored         = true;
		}

		// Verify Network State
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		isNetworkConnected = (netInfo != null && netInfo.isConnectedOrConnecting());
		// The guard is static, so only the first activity created in the process registers the
		// receiver, and it registers on the application context so it is not tied to this
		// activity.
		if(!networkChangeRequested){
			getApplicationContext().registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			networkChangeRequested = true;
		}

		// Get/Renew Session
		getSessionKey();

		// Obtain the shared Tracker instance.
		TransitApplication application = (TransitApplication)getApplication();
		this.tracker = application.getDefaultTracker();

	}

	@Override
	protected void onStart(){
		super.onStart();

		// Bind to the GPS service
		Intent intent = new Intent(this, GPSService.class);
		// gpsBound becomes true only in onServiceConnected, so onStop unbinds only after a
		// connection has been made.
		bindService(intent, gpsConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop(){
		super.onStop();

		// Unbind from the service
		if(gpsBound){
			unbindService(gpsConnection);
			gpsBound = false;
	   }
	}

	/**
	 * Set and cleared by the connection callbacks below, and read by getLastKnownLocation and
	 * onStop.
	 */
	boolean                       gpsBound   = false;
	/**
	 * onServiceConnected casts the binder to GPSService.LocalBinder, stores the service, marks it
	 * bound, and then calls the onLocationServiceConnected hook so subclasses can read a location
	 * at once.
	 */
	private ServiceConnection gpsConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service){
			GPSService.LocalBinder binder = (GPSService.LocalBinder)service;
			locationService = binder.getService();
			gpsBound = true;
			onLocationServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			gpsBound = false;
		}
	};

	/**
	 * Returns null until the service has connected and again after onStop, so callers must handle
	 * a missing location.
	 */
	public Location getLastKnownLocation(){
		return gpsBound? locationService.getLastKnownLocation() : null;
	}

	/**
	 * Hook for subclasses, run each time the GPS service connects; the base version reads the
	 * location and discards the result.
	 */
	public void onLocationServiceConnected(){
		getLastKnownLocation();
	}

	/**
	 * Maps a STYLE_ constant to the full initUI call. Null resource IDs become the default holders
	 * and icons, and HIDE removes an element. For example, STYLE_TITLEBAR_ONLY passes HIDE as the
	 * bottom bar ID, so addBottomBar hides the default bottom bar.
	 */
	public void initUI(int activityType, String titlebarTitle, String bottombarButtonText, boolean hasMenu, Navigation navigation){

		switch(activityType){

			// The caller's hasMenu still decides whether addMenu runs, but with the bottom bar
			// hidden there is no menu icon to open it.
			case STYLE_TITLEBAR_ONLY:
				initUI(activityType, null, null, titlebarTitle, null, HIDE, null, hasMenu, navigation);
				break;

			case STYLE_BACK:
				// STYLE_BACK always turns the menu on, whatever hasMenu says; its button shows only
				// on the landing page, the one page addMenu gives a menu.
				initUI(activityType, null, null, titlebarTitle, null, null, bottombarButtonText, true, navigation);
				break;

			// No button text and no menu, so addBottomBar hides the button and makes the menu icon
			// invisible, leaving an empty bar.
			case STYLE_BACK_AND_BOTTOMBAR_EMPTY:
				initUI(activityType, null, null, titlebarTitle, null, null, null, false, navigation);
				break;

			case STYLE_BACK_AND_BOTTOMBAR_MENU_ONLY:
				initUI(activityType, null, null, titlebarTitle, null, null, null, true, navigation);
				break;

			case STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY:
				initUI(activityType, null, null, titlebarTitle, null, null, bottombarButtonText, false, navigation);
				break;

			// STYLE_DEFAULT and any unknown code land here; the left icon is BUTTON_PLAIN, which
			// equals HIDE, so the title bar shows no back icon.
			default:
				initUI(activityType, null, BUTTON_PLAIN, titlebarTitle, null, null, bottombarButtonText, true, navigation);
				break;
		}
	}

	/**
	 * Stores the layout choices and then builds the bars at once through initialize, so it must
	 * run after the content view holding the holder layouts is set. Each call inflates the bar
	 * layouts into the holders again.
	 */
	public void initUI(int activityType, Integer titlebarResourceID, Integer titlebarLeftIconResourceID, String titlebarTitle, Integer titlebarRightIconResourceID, Integer bottombarResourceID, String bottombarButtonText, boolean hasMenu, Navigation navigation){

		// Fall back to defaults where no resource was passed
		this.titlebarResourceID = optDefault(titlebarResourceID, RESOURCE_DEFAULT_TITLEBAR);
		this.titlebarLeftIconResourceID = optDefault(titlebarLeftIconResourceID, RESOURCE_DRAWABLE_BACK);
		this.titlebarTitle = titlebarTitle;
		this.titlebarRightIconResourceID = optDefault(titlebarRightIconResourceID, RESOURCE_DRAWABLE_CART);
		this.bottombarResourceID = optDefault(bottombarResourceID, RESOURCE_DEFAULT_BOTTOMBAR);
		this.bottombarButtonText = bottombarButtonText;
		this.hasMenu = hasMenu;
		this.navigation = navigation;

		initialize();
	}

	/**
	 * Returns the resource ID, or the default when it is null
	 */
	private Integer optDefault(Integer resourceID, int defaultToReturn){
		return resourceID != null? resourceID : defaultToReturn;
	}

	/**
	 * The listeners are built before the bars exist because addTitleBar and addBottomBar attach
	 * them while inflating; each calls the optional Navigation hook before the subclass's
	 * on...Clicked method.
	 */
	private void initializeListener(){
		titleBarLeftButtonListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(navigation!=null){
					navigation.onBackIconClicked();
				}
				onLeftIconClicked();
			}
		};
		titleBarRightButtonListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(navigation!=null){
					navigation.onCartIconClicked();
				}
				onRightIconClicked();
			}
		};
		bottomBarButtonListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(navigation!=null){
					navigation.onButtonClicked();
				}
				onBottomButtonClicked();
			}
		};
	}

	/**
	 * Order matters: listeners come first, then the title bar, bottom bar and menu, and finally
	 * the entry transition, which setAppearance takes from the launching intent's extras.
	 */
	public void initialize(){

		this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Initialize listeners
		initializeListener();

		// Add title bar and buttons
		addTitleBar();

		// Add bottom bar and buttons
		addBottomBar();

		// Add menu
		if(this.hasMenu && isLandingPage){
			// The menu fragment is added only on the landing page; on other pages hasMenu still
			// gates bindMenuControl, but menu stays null.
			addMenu();
		}

		// Set appearance
		setAppearance(APPEAR_DEFAULT);
	}

	/**
	 * Sets up the titlebar using the params passed
	 */
	private void addTitleBar(){
		// A title bar ID of HIDE hides the default title bar view if the layout has one. Otherwise
		// the title bar layout is inflated into the holder, which must be a RelativeLayout.
		if(this.titlebarResourceID == HIDE){
			View existingTitleBar = findViewById(RESOURCE_DEFAULT_TITLEBAR);
			if(existingTitleBar != null)
				existingTitleBar.setVisibility(View.GONE);
		} else{
			RelativeLayout titleBarHolder = (RelativeLayout) findViewById(this.titlebarResourceID);

			inflater.inflate(R.layout.info_first_titlebar, titleBarHolder);
			ImageView left_icon  = (ImageView)titleBarHolder.findViewById(R.id.info_first_titleBar_left_icon);
				 this.titleTextView = (TextView)titleBarHolder.findViewById(R.id.info_first_titleBar_title);
				 this.noticeTextView= (TextView)titleBarHolder.findViewById(R.id.info_first_titleBar_notice);
			ImageView right_icon = (ImageView)titleBarHolder.findViewById(R.id.info_first_titleBar_right_icon);

			// The landing page never shows a back icon; other pages get the configured icon and
			// the left listener.
			if(!isLandingPage){
				setupIcon(left_icon, this.titlebarLeftIconResourceID, this.titleBarLeftButtonListener);
			} else{
				hideLeftIcon();
			}
			if(titlebarTitle != null){
				titleTextView.setText(this.titlebarTitle);
				titleTextView.setTypeface(ViewUtils.getDefaultTypeFace(this));
			} else{
				titleTextView.setVisibility(View.GONE);
			}

			// if user is logged in
			if(ApplicationSettings.getParkerId(this) != null){
				setupIcon(right_icon, this.titlebarRightIconResourceID, this.titleBarRightButtonListener);
				showCountInTitleBarIfAny(titleBarHolder);
			} else{
				hideRightIcon();
			}
		}
	}

	public void hideRightIcon(){
		ImageView imageView= (ImageView)((RelativeLayout)findViewById(this.titlebarResourceID)).findViewById(R.id.info_first_titleBar_right_icon);
		imageView.setVisibility(View.GONE);
	}

	public void hideLeftIcon(){
		ImageView imageView= (ImageView)((RelativeLayout)findViewById(this.titlebarResourceID)).findViewById(R.id.info_first_titleBar_left_icon);
		imageView.setVisibility(View.GONE);
	}

	public void showRightIcon(){
		ImageView right_icon = (ImageView)((RelativeLayout)findViewById(this.titlebarResourceID)).findViewById(R.id.info_first_titleBar_right_icon);
		right_icon.setVisibility(View.VISIBLE);
		right_icon.setOnClickListener(this.titleBarRightButtonListener);
	}

	/**
	 * Returns the number shown on the badge: the cart count, or 0 when the holder has no badge
	 * view or the cart is empty. For example, with 3 items the badge reads "3", takes the cart
	 * icon's visibility and opens the cart on click.
	 */
	private int showCountInTitleBarIfAny(ViewGroup titleBarHolder){
		TextView  textView      =(TextView)titleBarHolder.findViewById(R.id.info_first_titleBar_right_icon_badge);
		ImageView right_icon    = (ImageView)titleBarHolder.findViewById(R.id.info_first_titleBar_right_icon);

		int noOfItemsInBucket= Cart.getCartCount();
		if(textView == null){
			noOfItemsInBucket = 0;
		} else{
			if(noOfItemsInBucket == 0){
				textView.setVisibility(View.GONE);
				noOfItemsInBucket = 0;
			} else{
				IFToolBox.setBackground(textView, new BackgroundShape(
					IFToolBox.getColor(this, R.color.if_cart_badge_background),
					IFToolBox.getColor(this, R.color.if_cart_badge_stroke),
					IFToolBox.getPX(this, 1.5f), Color.WHITE, true));
				textView.setTextColor(IFToolBox.getColor(this, R.color.if_cart_badge_text));
				textView.setText(noOfItemsInBucket+"");
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
				// Mirrors the cart icon so the badge never shows beside a hidden icon; with no
				// icon view it is INVISIBLE.
				textView.setVisibility(right_icon != null? right_icon.getVisibility() : View.INVISIBLE);
				textView.setOnClickListener(this.titleBarRightButtonListener);
			}
		}
		return noOfItemsInBucket;
	}

	/**
	 * Returns 0 without touching views when the title bar is hidden; onResume calls it so the
	 * badge is redrawn each time the page comes to the front.
	 */
	public int refreshCartCount(){
		return this.titlebarResourceID == HIDE? 0 : showCountInTitleBarIfAny((ViewGroup)findViewById(this.titlebarResourceID));
	}

	/**
	 * Mirrors addTitleBar: HIDE hides the default bottom bar view; otherwise the bottom bar layout
	 * is inflated into the RelativeLayout holder and wired.
	 */
	private void addBottomBar(){
		if(this.bottombarResourceID == HIDE){
			View existingBottomBar = findViewById(RESOURCE_DEFAULT_BOTTOMBAR);
			if(existingBottomBar != null)
				existingBottomBar.setVisibility(View.GONE);
		} else{
			RelativeLayout bottomBarHolder = (RelativeLayout) findViewById(this.bottombarResourceID);
			inflater.inflate(R.layout.info_first_bottombar, bottomBarHolder);

			ImageView menuButton = (ImageView)bottomBarHolder.findViewById(R.id.info_first_bottom_bar_menu);
			View buyNowBtn = findViewById(R.id.buyTicketsNowButton);
			this.bottomBarButton = (Button)bottomBarHolder.findViewById(R.id.info_first_bottom_bar_button);
			// Uses the same condition as addMenu, which runs right after this in initialize, so
			// menu is set before this listener can fire; on other pages the icon stays INVISIBLE
			// and keeps its space.
			if(this.hasMenu && isLandingPage){
				menuButton.setVisibility(View.VISIBLE);
				menuButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						if(navigation!=null){
							navigation.onMenuIconClicked();
						}

						PLog.e("IFFragmentActivity :: menuClicked");
						if(!menu.isDeployed()){
							menu.slideIn();
						} else{
							menu.slideOut();
						}
					}
				});
			} else{
				menuButton.setVisibility(View.INVISIBLE);
			}

			// Check for bottombar button
			if(this.bottombarButtonText != null){
				bottomBarButton.setText(this.bottombarButtonText);
				bottomBarButton.setTextColor(ContextCompat.getColor(this, R.color.info_first_bottom_button_text_color));
				bottomBarButton.setTypeface(ViewUtils.getDefaultTypeFace(this));
				bottomBarButton.setAllCaps(true);
				bottomBarButton.setOnClickListener(this.bottomBarButtonListener);
			} else{
				bottomBarButton.setVisibility(View.GONE);
			}

			initBuyNowBottomBar(buyNowBtn);
		}
	}

	/**
	 * buyNowBtn is looked up in the whole content view, so it comes from the page's own layout if
	 * present; when it is absent nothing happens.
	 */
	public void initBuyNowBottomBar(View buyNowBtn){

		if(buyNowBtn != null){
			boolean isPaymentFlow = getIntent().getBooleanExtra("paymentFlow", false);

			// Demarcate pages where the btn should be always disabled
			boolean isEligible = false;
			// The button is hidden, not just disabled, on the fare selection, terms and card
			// update pages, and whenever the launching intent carries paymentFlow set to true.
			if(!(this instanceof IFSelectFareActivity || this instanceof IFTermsActivity ||
			     this instanceof IFCardUpdateActivity)){
				isEligible = true;
			}

			if(isEligible && !isPaymentFlow){
				buyNowBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v){

						// If a user's isn't logged in ask him/her to login & redirect the user to the buy tickets page
						if(!isLoggedIn()){
							// After a successful login the callback clicks the button again;
							// isLoggedIn is then true, so the second click opens fare selection.
							initLogin(LoginFragment.LoginIntention.BUY_TICKETS, R.id.loginFragmentContainer, new AuthCallback<APIResponse>(){
								@Override
								public void onSuccess(APIResponse response){
									findViewById(R.id.buyTicketsNowButton).performClick();
								}

								@Override
								public void onFailure(APIResponse response){

								}
							});
						} else{
							// else take him to the selection page
							Intent i = new Intent(IFActivity.this, IFSelectFareActivity.class);
							// With CLEAR_TOP, an existing fare selection page in the task is
							// brought forward and the pages above it are closed, instead of a new
							// one being stacked.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}
				});
			} else{
				buyNowBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The fragment is added to the window's content view under the tag "menu", so it sits over the
	 * page's layout; the commit is asynchronous, and postMenuCreated reloads the menu again.
	 */
	private void addMenu(){
		ViewGroup root= getRootView();

		// Add Menu
		menu = new InfoFirstMenuFragment();

		menu.setCallBack(this);

		getFragmentManager().beginTransaction().add(root.getId(), menu, "menu").commit();
		menu.reload(this);
	}

	/**
	 * Needs addMenu or setMenu to have supplied a menu whose view already exists.
	 */
	public void hideMenu(){
		menu.getView().setVisibility(View.GONE);
	}

	/**
	 * HIDE removes the icon; any other ID replaces the layout's drawable and attaches the
	 * listener.
	 */
	private void setupIcon(ImageView iconView, Integer resourceId, View.OnClickListener clickListener){

		if(resourceId == HIDE){
			iconView.setVisibility(View.GONE);
		} else if(resourceId == null){
			iconView.setOnClickListener(clickListener);
		} else{
			iconView.setImageResource(resourceId);
			iconView.setOnClickListener(clickListener);
		}
	}

	/**
	 * Lazily caches the window's content view (android.R.id.content), which addMenu uses as the
	 * container for the menu fragment.
	 */
	public ViewGroup getRootView(){
		if(rootView == null)
			rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		return rootView;
	}

	public void onBottomButtonClicked(){
		PLog.e("IFFragmentActivity :: bottomButtonClicked");
	}

	/**
	 * Default cart action: opens the cart with a slide transition and the fromTitleBar extra,
	 * unless this page is the cart itself.
	 */
	public void onRightIconClicked(){
		PLog.e("IFFragmentActivity :: cartClicked");

		// we check if we trying to open cart activity from cart activity
		if(this instanceof IFTransitCartActivity){
			PLog.e("On cart already. Where do you want to go :P");
		} else{
			Intent openCart = new Intent(this, IFTransitCartActivity.class);
			openCart.putExtra(APPEARANCE, APPEAR_SLIDE);
			openCart.putExtra("fromTitleBar", true);

			startActivity(openCart);
		}

	}

	public void onLeftIconClicked(){
		PLog.e("IFFragmentActivity :: backClicked");
	}

	/**
	 * The launching intent overrides the argument: its APPEARANCE extra picks the animation and
	 * its FLOW extra the direction, with FLOW_FORWARD when absent. For example, finishAndBackTo
	 * sends APPEAR_SLIDE with FLOW_BACKWARD, so the target plays back_previous and back_current.
	 */
	public void setAppearance(String appearance){

		Intent  launcher= getIntent();
		String  flow    = FLOW_FORWARD;

		if(launcher.hasExtra(APPEARANCE)){
			appearance = launcher.getStringExtra(APPEARANCE);
		}

		if(launcher.hasExtra(FLOW)){
			flow = launcher.getStringExtra(FLOW);
		}

		switch(appearance){
			case APPEAR_SLIDE:

				if(flow.equalsIgnoreCase(FLOW_BACKWARD)){
					overridePendingTransition(R.anim.back_previous, R.anim.back_current);
				} else{
					overridePendingTransition(R.anim.forward_new, R.anim.forward_current);
				}
				break;

			case APPEAR_DEFAULT:
			default:
				break;
		}
	}

	/**
	 * Lets a subclass make any view toggle the menu; with hasMenu false or no menu, the click does
	 * nothing.
	 */
	public void bindMenuControl(View view){

		PLog.e(":: binded menu");

		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				PLog.e("binded menu clicked");
				if(hasMenu && menu != null){
					if(!menu.isDeployed()){
						menu.slideIn();
					} else{
						menu.slideOut();
					}
				}
			}
		});
	}

	public Button getBottomBarButton(){
		return bottomBarButton;
	}

	// For child activities to override
	public abstract void navigateBack();

	public TextView getTitleBarTextView(){
		return titleTextView;
	}

	/**
	 * Keeps one ProgressDialog per activity. An open dialog is dismissed, given the new message
	 * and shown again, and it is not shown while the activity is finishing. runOnUiThread lets
	 * worker threads call this.
	 */
	public void showLoader(final String msg){
		PLog.i("Requested loader :: "+msg);
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(loadingDialogue != null){
					if(loadingDialogue.isShowing()){
						loadingDialogue.dismiss();
					}
					loadingDialogue.setMessage(msg);
				} else{
					loadingDialogue = ViewUtils.createProgressDialog(IFActivity.this, msg);
				}

				if(!isFinishing()){
					loadingDialogue.show();
				}
			}
		});
	}

	/**
	 * Dismisses and drops the dialog so the next showLoader builds a fresh one; errors during
	 * dismissal are logged and swallowed. onDestroy calls this so no loader is left showing.
	 */
	public void cancelLoader(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					if(loadingDialogue != null){
						if(loadingDialogue.isShowing()){
							loadingDialogue.dismiss();
						}
					}
					loadingDialogue = null;
					PLog.e("Canceled loader :: set to null");
				} catch(Exception e){
					PLog.e("Encountered error while cancelling loader");
				}
			}
		});
	}

	/**
	 * Lazily creates one IFDialogue per activity. Error, push and session dialogues share it, and
	 * onBackPressed lets it handle back before the page does.
	 */
	public IFDialogue getDefaultIFDialogue(){
		if(ifdialogue == null)
			ifdialogue = new IFDialogue(this);
		return ifdialogue;
	}

	public void showError(int errorType){
		showError(errorType, null);
	}

	/**
	 * Cancels the loader and shows the error dialogue for the given error type
	 * @param errorType
	 */
	public void showError(int errorType, Runnable callback){
		// The loader is cancelled first so it does not cover the dialogue. ERROR_API picks the API
		// error dialog; ERROR_TECHNICAL and every other value pick the technical one.
		cancelLoader();

		switch(errorType){
			case ERROR_API:
				IFToolBox.showAPIErrorDialog(this, getDefaultIFDialogue(), callback);
				break;
			default:
				IFToolBox.showTechnicalErrorDialog(this, getDefaultIFDialogue(), callback);
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Programatic UI Elements Builders">

	/**
	 * Builds a styled EditText
	 */
	public static EditText buildEditText(Context context){
		// Builds an EditText with the light typeface and 20sp text, centred vertically, on a
		// BackgroundShape made from white and the text colour.
		EditText editText= new EditText(context);
		int      color   = IFToolBox.getColor(context, R.color.info_first_text_color);
		editText.setTypeface(ViewUtils.getDefaultLightTypeFace(context));
		editText.setTextColor(color);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		IFToolBox.setBackground(editText,
			new BackgroundShape(
				Color.WHITE,
				color,
				IFToolBox.getPX(context, 1f),
				IFToolBox.getPX(context, 2f),
				true));
		return editText;
	}

	/**
	 * Base factory for the icon overloads. Both style branches set the primary button drawable and
	 * text colour, with 15 units of vertical padding converted by getPX.
	 */
	public static Button buildButton(Context context, int buttonStyle){
		Button button= new Button(context);

		button.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setGravity(Gravity.CENTER);

		switch(buttonStyle){
			case BUTTON_THEMED:
				IFToolBox.setBackground(button, R.drawable.info_first_primary_button);
				button.setTextColor(ContextCompat.getColor(context, R.color.if_button_text_color));
				break;

			case BUTTON_PLAIN:
			default:
				IFToolBox.setBackground(button, R.drawable.info_first_primary_button);
				button.setTextColor(ContextCompat.getColor(context, R.color.if_button_text_color));
		}

		button.setPadding(0, IFToolBox.getPX(context, 15), 0, IFToolBox.getPX(context, 15));

		return button;
	}

	public static Button buildButton(Context context, int buttonStyle, int leftIconResource, String text, View.OnClickListener clickListener){
		// Uses a left offset of 10 converted by getPX, so the icon sits just inside the button's
		// left edge.
		float DEFAULT_LEFT_OFFSET= 10f;
		return buildButton(context, buttonStyle, leftIconResource, IFToolBox.getPX(context, DEFAULT_LEFT_OFFSET), text, clickListener);
	}

	public static Button buildButton(Context context, int buttonStyle, int leftIconResource, int leftOffset, String text, View.OnClickListener clickListener){
		Button button= buildButton(context, buttonStyle);

		button.setText(text);

		// BUTTON_NO_ICON (-1) skips the drawable; any other value must be a drawable resource ID.
		if(leftIconResource != BUTTON_NO_ICON){
			Drawable icon	     = IFToolBox.getDrawable(context, leftIconResource);
			// The icon keeps its aspect ratio at a fixed height. For example, a 36x24 intrinsic
			// icon gives a scale of 1.5. If getPX returns 36 for the height, the width is 54 px,
			// and the bounds are shifted right by leftOffset.
			float    scale      = (float)icon.getIntrinsicWidth()/(float)icon.getIntrinsicHeight();
			int 	 height		 = IFToolBox.getPX(context, 18);
			int		 width		 = (int)(scale*height);
			icon.setBounds(leftOffset, 0, leftOffset+width, height);
			button.setCompoundDrawables(icon, null, null, null);
		}
		button.setOnClickListener(clickListener);

		return button;
	}
	// </editor-fold>

	public void sendTrackerEvent(int categoryId, int actionId) {
		sendTrackerEvent(categoryId, actionId, null, null);
	}

	/**
	 * categoryId and actionId are string resource IDs resolved through StringUtil. label and value
	 * are added only when non-null, and nothing is sent while the tracker is null.
	 */
	public void sendTrackerEvent(int categoryId, int actionId, String label, Long value) {
		if(this.tracker != null) {
			HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
			event.setCategory(StringUtil.getString(categoryId));
			event.setAction(StringUtil.getString(actionId));
			if(label!=null){
				event.setLabel(label);
			}
			if(value!=null){
				event.setValue(value);
			}
			this.tracker.send(event.build());
		}
	}

	/**
	 * Does nothing here; pages that request permissions override it to receive the results.
	 */
	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Parker's invalidation signal reloads the menu, if there is one.
	 */
	@Override
	public void onInvalidate() {
		PLog.i("IFActivity", "Invalidation triggered @ " + new Date().toString());
		if (menu != null) {
			menu.reload(this);
		}
	}

	/**
	 * Menu callback that reloads the menu when the fragment reports it was created, so its content
	 * is filled even after addMenu's early reload.
	 */
	@Override
	public void postMenuCreated(){
		if(menu != null){
			menu.reload(this);
		}
	}

	@Override
	public void ifActivityMenuTarget(){
		PLog.i("Menu Clicked  :: target this, skipping.");
	}

	/**
	 * Priority: an open menu is closed first, then the default dialogue may take the press, and
	 * only then does the page act. On the landing page, the first press stores the time and shows
	 * a warning; a second press within 2000 ms clears currentPage and the fare cache and finishes.
	 * For example, presses at 0 and 1500 ms exit; at 0 and 2500 ms the second only resets the
	 * flag, so a third press warns again.
	 */
	@Override
	public void onBackPressed() {
		if (menu != null && menu.isDeployed()) {
			menu.slideOut();
		} else if(ifdialogue == null || !ifdialogue.navigateBack()) {
			if(isLandingPage) {
				if(exitWarned){
					long now     = (new Date()). getTime();
					long elapsed = now - this.lastBackPressed;

					if(elapsed < EXIT_APP_THRESHOLD){
						PLog.e("Exiting from app :: "+now);
						currentPage = null;
						Fares.invalidateCache();
						finish();
					} else{
						// Reset flag
						exitWarned = false;
					}
				} else{
					this.lastBackPressed = (new Date()).getTime();
					PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), IFToolBox.getString(this,
							R.string.info_first_back_exit_warning), PToaster.ToastType.SUCCESS);
					exitWarned = true;
				}

			} else{
				navigateBack();
			}
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Lifecycle Methods">
	@Override
	public void onResume() {
		// currentPage is set before showDelayedPushIfAny, which reaches this page through
		// showPushDialogue. Each resume then redoes the menu, cart badge, network notice and
		// pending push, and sends a screen view named after the class.
		super.onResume();
		// IMPORTANT: Set only one 'CurrentPage' with strict adherence to Activity Lifecycle
		currentPage = this;
		isVisible = true;

		// refresh menu
		if(hasMenu){
			if(menu!=null){
				menu.reload(this);
			}
		}
		// refresh count in cart
		refreshCartCount();
		// Network state
		refreshNetworkState(isNetworkConnected);
		// Show delayed push messages
		showDelayedPushIfAny();
		// Set Current View Screen Name to Google Analytics
		tracker.setScreenName(this.getClass().getSimpleName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause(){
		// Clearing currentPage stops setNetworkState and showPushDialogue from touching a page
		// that is not in front; setDelayedPushData keeps a message for the next resume.
		isVisible = false;
		currentPage = null;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		cancelLoader();
		super.onDestroy();
	}
	// </editor-fold>

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first, so any focus change it causes is seen by getCurrentFocus
		// below. When a tap ends outside the focused EditText, the soft keyboard is hidden; the
		// touch point is compared with the field's screen rectangle.
		boolean handleReturn = super.dispatchTouchEvent(ev);

		View view = getCurrentFocus();
		int   x   = (int) ev.getX();
		int   y   = (int) ev.getY();

		if (view instanceof EditText) {
			View innerView = getCurrentFocus();

			if (ev.getAction() == MotionEvent.ACTION_UP && !getLocationOnScreen((EditText) innerView).contains(x, y)) {

				InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				input.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}

		return handleReturn;
	}

	/**
	 * For example, a 300x60 field at screen position (20, 400) gives the rectangle left 20, top
	 * 400, right 320, bottom 460.
	 */
	protected Rect getLocationOnScreen(EditText editText) {
		Rect    rect   = new Rect();
		int[]   location= new int[2];

		editText.getLocationOnScreen(location);

		rect.left   = location[0];
		rect.top    = location[1];
		rect.right  = location[0] + editText.getWidth();
		rect.bottom = location[1] + editText.getHeight();

		return rect;
	}

	/**
	 * Switches the title bar's notice between GONE and VISIBLE; a notice set to INVISIBLE is left
	 * alone, and nothing happens without a title bar.
	 */
	public void refreshNetworkState(boolean connected){
		if(connected){
			if(this.noticeTextView!=null){
				if(this.noticeTextView.getVisibility()==View.VISIBLE){
					this.noticeTextView.setVisibility(View.GONE);
				}
			}
		}
		else{
			if(this.noticeTextView!=null){
				if(this.noticeTextView.getVisibility()==View.GONE){
					this.noticeTextView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		outState.putString(APP_SESSION, ApplicationSettings.getSessionKey(this));
		outState.putBoolean(STATE_SUSPENDED, true);
		super.onSaveInstanceState(outState);
	}

	// <editor-fold defaultstate="collapsed" desc="Getters Setters">
	public static void setNetworkState(boolean isNetworkConnected){
		// Static entry point for connectivity changes: it stores the flag for pages resumed later
		// and updates the resumed page at once.
		IFActivity.isNetworkConnected = isNetworkConnected;
		if(currentPage != null){
			currentPage.refreshNetworkState(isNetworkConnected);
		}
	}

	public InfoFirstMenuFragment getMenu(){
		return menu;
	}

	public void setMenu(InfoFirstMenuFragment menu){
		this.menu = menu;
	}
	// </editor-fold>

	/**
	 * Finishes the activity, first opening the landing page
	 * if this is the task root and not the landing page itself
	 */
	public void safeFinish(){
		// When this activity is alone in its task and is not the landing page, it starts the
		// landing page with a backward slide before finishing, so the app still has a page to
		// show.
		if(isTaskRoot() && !isLandingPage){
			Intent back = new Intent(this, TransitApplication.getLandingPage());
			back.putExtra(APPEARANCE, APPEAR_SLIDE);
			back.putExtra(FLOW, FLOW_BACKWARD);
			startActivity(back);
		}
		finish();
	}

	/**
	 * Every launch from a subclass, including finishAndBackTo, safeFinish and the buy-now button,
	 * passes through checkForLandingPage.
	 */
	@Override
	public void startActivity(Intent intent){
		// Check if the component to launch is same as landing page, and set restart flag on it
		super.startActivity(checkForLandingPage(intent));
	}

	private Intent checkForLandingPage(Intent intent){
		try{
			// If the destination is the landing page, we restart its task to prevent overlaps etc

			String[]	uriParts 		  = intent.toUri(0).split("/");
			String 		shortName 			  = uriParts[uriParts.length-1];
			String 		defaultClassName = TransitApplication.getLandingPage().getName();

			// The URI names the component in its short form (".activities.X"), so the full name
			// is matched by its end.
			if(defaultClassName.endsWith(shortName.contains(";")? shortName.split(";")[0] : shortName)){
				// IntentCompat.makeRestartActivityTask builds a fresh intent from the component
				// alone, so the original intent's extras are copied onto it.
				intent = IntentCompat.makeRestartActivityTask(intent.getComponent()).putExtras(intent);
			}
		}
		catch(Exception e){
			PLog.e("Error while checking if target Activity's a deafult :: "+e.getMessage());
		}
		return intent;
	}

	/**
	 * Starts the target with a backward slide and finishes this page; the target passes through
	 * checkForLandingPage like any launch.
	 */
	public void finishAndBackTo(Class<?> targetActivity){
		Intent target = new Intent(this, targetActivity);
		target.putExtra(APPEARANCE, APPEAR_SLIDE);
		target.putExtra(FLOW, FLOW_BACKWARD);
		startActivity(target);
		finish();
	}

	/**
	 * Needs the bottom bar button, which exists only when initUI inflated the bottom bar; half
	 * alpha marks it as disabled. enableBottomBarButton undoes both changes.
	 */
	public void disableBottomBarButton(){
		getBottomBarButton().setAlpha(0.5f);
		getBottomBarButton().setClickable(false);
	}

	public void enableBottomBarButton(){
		getBottomBarButton().setAlpha(1f);
		getBottomBarButton().setClickable(true);
	}

	public boolean isLandingPage(){ return isLandingPage; }

	/**
	 * One LoginFragment per activity, reused by every initLogin call; each call replaces its login
	 * callback and intention before showing it.
	 */
	final LoginFragment lf             = new LoginFragment();

	/**
	 * Login handler
	 */
	public void initLogin(LoginFragment.LoginIntention intention, int container, final AuthCallback<?> cb){
		// Order: the callback and intention are set, an open menu is slid out, and the fragment
		// replaces the container's content under the back-stack name "loginFragment". On login,
		// the fragment fades out, a toast and a menu reload follow, the parker status is
		// requested, and the back stack is popped inclusively to remove the login screen.
		final IFActivity activity = this;
		lf.setLoginCallback(new AuthUtils.LoginCallback(){
			@Override
			public void onLogin(){

				lf.fade(lf.getView(), 1.0f, 0.0f, new Animator.AnimatorListener(){
					@Override
					public void onAnimationStart(Animator animation){

					}

					@Override
					public void onAnimationEnd(Animator animation){

						PToaster.makeToast(activity, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_sigin_success), PToaster.ToastType.SUCCESS);
						if(getMenu() != null)
							getMenu().reload(activity);

						// The status result is applied inside runOnUiThread because it updates
						// views; afterwards cb receives null rather than the response, and the
						// cart icon is shown.
						new AuthUtils(IFActivity.this).getParkerStatus(new AuthCallback<APIResponse>(){
							@Override
							public void onSuccess(APIResponse apiResponse){
								try{
									runOnUiThread(new Runnable(){
										@Override
										public void run(){
											if(getMenu() != null){
												getMenu().reload(IFActivity.this);
												getMenu().setUserName(ApplicationSettings.getParkerId(activity));
											}

											// Update tickets count
											InfoFirstMenuItem ticketManagerItem = InfoFirstMenuItems.itemMap.get("ticketManager");
											if(ticketManagerItem != null){
												int inactiveTicketCount= Parker.getInactiveSessionCount();
												ticketManagerItem.setCount(inactiveTicketCount);
											}

											if(cb != null)
												cb.onSuccess(null);

											showRightIcon();
										}
									});


								} catch(Exception e){
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(APIResponse apiResponse){
							}
						});

						getFragmentManager().popBackStack("loginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}

					@Override
					public void onAnimationCancel(Animator animation){

					}

					@Override
					public void onAnimationRepeat(Animator animation){

					}
				});
			}
		});
		lf.setLoginIntention(intention);
		if(this.getMenu()!= null)
		{
			if(this.getMenu().getView().getVisibility() == View.VISIBLE)
			{
				this.getMenu().slideOut();
			}
		}
		getFragmentManager().beginTransaction().replace(container, lf).addToBackStack("loginFragment").commit();
	}

	public LoginFragment getLf(){
		return lf;
	}

	/**
	 * The message is cleared only when both title and text are present; a bundle missing either
	 * stays pending and is never shown.
	 */
	public void showDelayedPushIfAny(){
		if(delayedPushData != null){
			String title = delayedPushData.getString("title", null);
			String msg   = delayedPushData.getString("msg", null);

			if(title != null && msg != null){
				showPushDialogue(title, msg);
				delayedPushData = null;
			}
		}
	}

	/**
	 * Replaces any pending message; the next page to resume shows it.
	 */
	public static void setDelayedPushData(String title, String message){
		delayedPushData = new Bundle();
		delayedPushData.putString("title", title);
		delayedPushData.putString("msg", message);
	}

	/**
	 * Shows a push message in the default IFDialogue of the current page, if there is one
	 * @param title
	 * @param message
	 */
	public static void showPushDialogue(String title, String message){
		// Uses the resumed page's default dialogue; with no resumed page the message is dropped,
		// and setDelayedPushData is the way to keep it for later.
		IFDialogue dialogue = currentPage != null ? currentPage.getDefaultIFDialogue() : null;

		if(dialogue != null){
			IFToolBox.showAlertDialog(currentPage, dialogue,
				title,
				message,
				StringUtil.getString(R.string.ok),
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						// Reads currentPage when the button is clicked, not when the dialogue was
						// built.
						currentPage.ifdialogue.dismiss();
					}
				});
		}
	}

	// When not logged in, renew the session using the stored pin (if any)
	public void getSessionKey(){
		// Runs from every onCreate. With no session key and a stored PIN of four characters, it
		// starts authentication, whose result lands in authCallback; any other PIN skips renewal.
		if(!isLoggedIn()){
			String pin= ApplicationSettings.getUserPin(this);
			if(pin!=null && pin.length()==4){
				new AuthUtils(this).authenticate(authCallback, pin);
			}
		}
	}

	/**
	 * Keeps the screen on and forces full brightness for this window only.
	 */
	protected void adjustBrightness(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams wLayoutParams= getWindow().getAttributes();
		wLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(wLayoutParams);
	}

    /**
     * getSessionKey and the buy-now button both rely on this test.
     */
    public boolean isLoggedIn(){
        return ApplicationSettings.getSessionKey(this) != null;
    }

	/**
	 * Shared by getSessionKey and the app-switch retry, so a retried authentication comes back
	 * through the same success and failure handling.
	 */
	private AuthCallback<APIResponse> authCallback = new AuthCallback<APIResponse>(){
		@Override
		public void onSuccess(APIResponse response){
			// On success the menu is reloaded and the response is passed to the registered
			// listener, both on the UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					if(menu != null)
						menu.reload(IFActivity.this);

					if(listeners != null){
						listeners.onReceiveSessionKey(response);
					}
				}
			});

		}
		@Override
		public void onFailure(APIResponse response){
			// This runs on AuthUtils' worker thread, and the dialogues below build views (the
			// default dialogue on first use), so the outcome is handled on the UI thread.
			runOnUiThread(new Runnable(){
			@Override
			public void run(){
			JSONObject jsonObject=response.response;
			// With no body, AuthUtils has already shown the API error dialog.
			if(jsonObject == null){
				cancelLoader();
				return;
			}
			try{
				// getInt throws when status is missing, and then the catch skips every dialogue;
				// cancelLoader still runs after the try. A missing errorcode reads as 0 through
				// optInt.
				int status = response.response.getInt("status");
				int errorCode= jsonObject.optInt("errorcode");

				// Branches in order: errorcode 206 shows the pin-changed dialogue and logs out on
				// OK. A status other than 460 together with an errorcode other than 856 shows the
				// technical error and logs out. Every other case reaches the app-lock dialogues;
				// for example, status 460 with errorcode 0 goes there.
				if(errorCode == 206){
					IFToolBox.showAlertDialog(IFActivity.this, getDefaultIFDialogue(),
						StringUtil.getString(R.string.lw_error_title),
						StringUtil.getString(R.string.lw_error_pin_changed),
						StringUtil.getString(R.string.ok),
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
								new AuthUtils(IFActivity.this).logout();
							}
						});
				} else if(status!=460 && errorCode != 856){
					showError(ERROR_TECHNICAL, new Runnable(){
						@Override
						public void run(){
							new AuthUtils(IFActivity.this).logout();
						}
					});
				} else{
					// changes_allowed defaults to 0 when it or the data object is absent, which leads
					// to the final app-lock dialog rather than the switch offer.
					int changesAllowed = jsonObject.optJSONObject("data") == null ? 0 : jsonObject.optJSONObject("data").optInt("changes_allowed", 0);
					PLog.e("Transit App lock detected while auto login! Remaining chances: " + changesAllowed);
					// For example, changes_allowed 2 offers a switch naming 2 remaining; OK
					// retries with authenticateAppSwitch and the stored PIN, then closes the
					// dialogue.
					if(changesAllowed > 0){
						IFToolBox.showAlertDialog(IFActivity.this, getDefaultIFDialogue(),
							StringUtil.getString(R.string.transit_lw_app_lock_switch_title),
							StringUtil.getString(R.string.transit_lw_app_lock_switch_message,
								changesAllowed),
							StringUtil.getString(R.string.ok),
							new View.OnClickListener(){
								@Override
								public void onClick(View v){
									PLog.e("User decided to switch App to new device!");
									new AuthUtils(IFActivity.this).authenticateAppSwitch(authCallback, ApplicationSettings.getUserPin(IFActivity.this));
									getDefaultIFDialogue().dismiss();
								}
							});
					} else{
						// With no changes left, the lock dialogue shows the operator's help number
						// and logs out on OK.
						IFToolBox.showAlertDialog(IFActivity.this, getDefaultIFDialogue(),
							StringUtil.getString(R.string.transit_lw_app_lock_title),
							StringUtil.getString(R.string.info_first_app_lock_message,
								IFToolBox.getOperatorSettings(IFActivity.this).getHelpnumber()),
							StringUtil.getString(R.string.ok),
							new View.OnClickListener(){
								@Override
								public void onClick(View v){
									new AuthUtils(IFActivity.this).logout();
								}
							});
					}
				}
			} catch(JSONException e){
				e.printStackTrace();
			}
			cancelLoader();
			}
			});
		}
	};

	/**
	 * True only when onCreate received a saved bundle.
	 */
	public boolean isRestored(){
		return isRestored;
	}

	public Bundle getSavedInstanceState(){
		return this.savedInstanceState;
	}

	public void registerListener(Listeners listener){
	   listeners= listener;
	}

	//return true if this instance is visible to the user
	public static boolean isVisible(){
		// True only while a page is between onResume and onPause; both fields are static, so this
		// reports on the app's front page rather than on one instance.
		return currentPage != null && isVisible;
	}

	public static IFActivity getCurrentPage(){
		return currentPage;
	}

	public Tracker getTracker(){
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}
}
