/*
 * Lets the user set a start and an end point on a map, either by dragging the map under a fixed
 * centre marker or by typing an address with autocomplete and search history, then requests
 * transit routes between them. The routes are shown as a stack of screens: a Gantt list of routes,
 * then a step pager for the picked route, then fare selection. currentState records how deep in
 * that stack the screen is; setState opens one level and purgeState closes one. currentMode
 * records which endpoint, held in fromWrap or toWrap, the centre marker and text fields edit. Most
 * map work waits until mapInitializer has created the markers and wrappers, and live vehicle
 * positions from a PubNub channel are drawn either near the map centre or filtered to the picked
 * route.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.PolyUtil;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFPlacesAutoCompleteAdapter;
import com.branevia.mobile.adapters.PlacesSearchHistoryAdapter;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.fragments.RouteStepsPagerFragment;
import com.branevia.mobile.fragments.TransitDateTimePickerFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstIndeterminateBar;
import com.branevia.mobile.interfaces.MenuHolder;
import com.branevia.mobile.interfaces.TransitDateTimePickerReceiver;
import com.branevia.mobile.map.utils.RouteDataHandler;
import com.branevia.mobile.map.utils.TouchableWrapper;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.models.GMRouteAPIResponse;
import com.branevia.mobile.models.GoogleAutocompleteResult;
import com.branevia.mobile.transit.fragments.IFSelectFareFragment;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.transit.models.TrackingMessage;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.PositionWrapper;
import com.branevia.mobile.transit.utils.RouteTimeSettings;
import com.branevia.mobile.transit.utils.TimeMode;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.GanttLabelView;
import com.branevia.mobile.views.GanttView;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own callback target for the map fragment, both PositionWrappers, the date-time
 * picker and the IFActivity bottom-bar, header and navigation hooks, so most entry points are the
 * overridden methods near the end of the class.
 */
public class IFRoutePlanner extends IFActivity implements MenuHolder, IFActivity.Navigation, IFActivity.Listeners,
        InfoFirstMapFragment.InfoFirstMapCallback, PositionWrapper.CallBack, TransitDateTimePickerReceiver{

    public static final String TAG = "IFRoutePlanner";

    //Misc objects
    private State currentState;
    /**
     * Says which endpoint is being edited. In FROM or TO the screen-fixed marker image stands in
     * for that endpoint and its map marker is hidden; in NONE both map markers show wherever they
     * have a position. onFormFieldDone and listItemClick treat any mode other than FROM as TO.
     */
    private DirectionMode currentMode;
    private InfoFirstIndeterminateBar fetchingBar;
    /**
     * Checks Play services in hasPlayServices and raises the error dialog used to resolve a
     * missing or outdated install.
     */
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    private OperatorSettings operatorSettings;
    /**
     * The handler and the last posted runnable together debounce autocomplete, since each
     * keystroke cancels the previous runnable before posting a new one.
     */
    Handler autoCompleteHandler;
    Runnable autoCompleteRunnable;
    /**
     * Request code for the Play services error dialog; onActivityResult matches on it to check
     * availability again and run init.
     */
    private static final int REQUEST_INSTALL_PLAYSERVICES = 121;
    /**
     * init only runs when this is true. Several views, including ticketManagerButton, are assigned
     * only there, so methods that touch them check this flag first.
     */
    private boolean hasPlayServices;

    //Params
    private Gson gson;
    /**
     * Created in init as leave-now at the current time, replaced whenever the picker returns
     * settings, and handed to fetchRoutes when the bottom button is pressed in EDITOR.
     */
    private RouteTimeSettings timeSettings;
    /**
     * Routes from the last successful fetch. They feed the Gantt view and the steps pager, and are
     * saved as JSON across restarts.
     */
    private GMRoute[] currentRoutes;
    /**
     * Saved only as its index in currentRoutes, so it must be an element of that array for the
     * index lookup in onSaveInstanceState to find it.
     */
    private GMRoute selectedRoute;

    //View Objects
    private RelativeLayout controls;
    private RelativeLayout mapContainer;
    private Button timePickerButton;
    private ImageButton fromButton;
    private EditText fromField;
    private ImageView clearFrom;
    private ImageButton toButton;
    private EditText toField;
    private ImageView clearTo;
    private ImageView switcher;
    private ImageButton currentLocationButton;
    private RelativeLayout currentLocationListItem;
    private RelativeLayout ticketManagerButton;
    private ListView autoCompleteResultList;
    private ListView searchHistoryList;
    private RelativeLayout autoCompleteResultView;
    private ImageView marker;
    private ImageView markerPin;
    private RelativeLayout ganttContainer;
    private InfoFirstMapFragment mapFragment;
    private GoogleMap map;
    private Button bottomBarButton;
    private IFPlacesAutoCompleteAdapter placesAdapter;
    private PlacesSearchHistoryAdapter searchHistoryAdapter;
    private TransitDateTimePickerFragment dateTimePicker;
    private IFSelectFareFragment selectFareFragment;

    //service objects
    private PositionWrapper fromWrap;
    private PositionWrapper toWrap;

    //Map objects
    private CameraPosition currentPosition;
    private Marker fromMarker;
    private Marker toMarker;
    private Polyline fromToLine;
    private MarkerManager.Collection routeMarkerCollection;
    private MarkerManager.Collection vehicleMarkerCollection;
    /**
     * Padding in pixels for bounds zooms. It is recomputed as zoomPadScale of the map container
     * width before each zoom, so a 1080 px wide container gives 324.
     */
    private int zoomPad = 350;
    private float zoomPadScale = 0.3F;

    //Collections
    private List<GoogleAutocompleteResult.GooglePredictionResult> placesSearchHistory = new ArrayList<>();
    private List<GoogleAutocompleteResult.GooglePredictionResult> historyMatches = new ArrayList<GoogleAutocompleteResult.GooglePredictionResult>();

    //Handlers
    private Handler mapHandler;
    /**
     * Delay before mapInitializer runs after onMapLoaded; onLocationServiceConnected can replace
     * that pending run with an immediate one.
     */
    protected final long MILLIS_TO_WAIT = 1000;

    //Flags
    private boolean pickedRouteShowing = false;
    /**
     * Lowered by moveMapSilent for the length of a programmatic camera move. The camera and touch
     * listeners check it so they do not treat that move as a user drag.
     */
    private boolean trackCamera = true;
    private boolean mapInitialized = false;
    /**
     * mapInMotion marks a user-started camera move and mapTouched marks a finger on the map. The
     * marker is pinned when the later of the two ends: on camera idle if the finger is already up,
     * or on release if the camera is already still.
     */
    private boolean mapInMotion = false;
    private boolean mapTouched = false;
    /**
     * Zoom level reused by moveMapSilent. It stays 13 until mapInitializer reads the zoom after
     * moving to 15, and it is refreshed each time the camera settles after a drag in EDITOR.
     */
    private float lastZoom = 13;
    /**
     * Y position of the finger at ACTION_DOWN on a drag indicator, in the touched view's
     * coordinates. barDragListener measures each move from this point.
     */
    private float moveY = 0;

    //PubNub
    private Pubnub pubnub;
    private String pubnubChannel;
    /**
     * Tracked vehicles keyed by vehicle id. The first message for an id stores that message's
     * object with its marker, and later messages only update its position.
     */
    private HashMap<String, TrackingMessage.TrackedVehicle> vehicles = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_route_planner);
        initUI(isLandingPage() ? STYLE_BACK : STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, StringUtil.getString(R.string.info_first_map_activity_title), StringUtil.getString(R.string.info_first_get_routes), isLandingPage(), this);
        setAppearance(isLandingPage() ? "defaultAnimation" : "slideAnimation");
        operatorSettings = IFToolBox.getOperatorSettings(this);
        mapHandler = new Handler();
        gson = new Gson();
        currentState = State.DEFAULT;
        currentMode = DirectionMode.NONE;

        // On restore the routes are parsed back from JSON and the selected route is picked by its
        // saved index, so index 2 with three routes gives currentRoutes[2] and -1 gives null.
        // State and mode are only stored here; the screens are rebuilt after the map loads, when
        // mapInitializer calls restoreState.
        if(isRestored()) {
            mapInitialized = false;
            String currentRoutesJSON = savedInstanceState.getString("currentRoutes", null);
            int selectedRouteIndex = savedInstanceState.getInt("selectedRouteINDEX", -1);
            currentRoutes = currentRoutesJSON == null ? null : gson.fromJson(currentRoutesJSON, GMRoute[].class);
            selectedRoute = selectedRouteIndex == -1 || currentRoutes == null ? null : currentRoutes[selectedRouteIndex];
            currentState = State.forValue(savedInstanceState.getInt("currentState", 0));
            currentMode = DirectionMode.forValue(savedInstanceState.getInt("currentMode", 0));
        }

        if(isLandingPage()) {
            if(menu != null) menu.setHolder(this);
        }

        // Without Play services nothing else is set up and the error panel stays visible.
        // onActivityResult repeats this check after the user resolves the error and calls init
        // then.
        hasPlayServices = hasPlayServices();

        if (hasPlayServices) init();
    }

    /**
     * Shows the noPlayService panel and disables the bottom button when the status is anything
     * other than SUCCESS. For a user-resolvable status it shows an underlined link that opens the
     * library's error dialog. Any exception, such as a missing view, leaves the result false.
     */
    private boolean hasPlayServices() {
        boolean hasPlayServices = false;

        try {
            final View noPlayService = findViewById(R.id.noPlayService);
            final int status = googleApiAvailability.isGooglePlayServicesAvailable(IFRoutePlanner.this);

            if (status != ConnectionResult.SUCCESS) {
                noPlayService.setVisibility(View.VISIBLE);
                disableBottomBarButton();

                TextView fix = (TextView) noPlayService.findViewById(R.id.playserviceFix);
                if (googleApiAvailability.isUserResolvableError(status)) {
                    fix.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    fix.setVisibility(View.VISIBLE);
                    fix.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                googleApiAvailability.showErrorDialogFragment(IFRoutePlanner.this, status, REQUEST_INSTALL_PLAYSERVICES);
                            } catch (Exception e) {
                                PLog.e(TAG, "Error caught in makeGooglePlayServicesAvailable :: " + e.getMessage());
                            }
                        }
                    });
                } else {
                    fix.setVisibility(View.GONE);
                }
            } else {
                noPlayService.setVisibility(View.GONE);
                hasPlayServices = true;
            }
        } catch (Exception e) {}

        return hasPlayServices;
    }

    /**
     * Starts the PubNub subscription, binds views and listeners, wires the autocomplete and
     * history adapters, and finally adds the map fragment. That fragment later calls onMapLoaded
     * and onLocationServiceConnected, which lead to mapInitializer. The endpoint wrappers and
     * markers do not exist until then.
     */
    private void init() {
        initPubNub();

        timeSettings = new RouteTimeSettings(TimeMode.LEAVE_NOW, Calendar.getInstance().getTimeInMillis());

        bottomBarButton = getBottomBarButton();

        fromButton = (ImageButton)findViewById(R.id.from_indicator);
        toButton = (ImageButton)findViewById(R.id.to_indicator);
        fromField = (EditText)findViewById(R.id.fromField);
        toField = (EditText)findViewById(R.id.toField);
        clearFrom = (ImageView)findViewById(R.id.clearFrom);
        clearTo = (ImageView)findViewById(R.id.clearTo);
        switcher = (ImageView)findViewById(R.id.switcher);
        marker = (ImageView)findViewById(R.id.startEndMarker);
        markerPin = (ImageView)findViewById(R.id.startEndMarkerPin);
        mapContainer = (RelativeLayout)findViewById(R.id.mapContainer);
        controls = (RelativeLayout)findViewById(R.id.controls);

        timePickerButton = (Button)findViewById(R.id.timePickerButton);
        fetchingBar = (InfoFirstIndeterminateBar)findViewById(R.id.autoCompleteFetcher);
        autoCompleteResultView = (RelativeLayout)findViewById(R.id.autoCompleteResultsView);
        autoCompleteResultList = (ListView)findViewById(R.id.autoCompleteResultList);
        searchHistoryList = (ListView)findViewById(R.id.searchHistoryList);
        currentLocationButton = (ImageButton)findViewById(R.id.currentLocationButton);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's location camera move is only used once mapInitializer has run;
                // earlier taps do nothing.
                if(mapInitialized) mapFragment.moveCameraToCurrentLocation();
            }
        });
        currentLocationListItem = (RelativeLayout)findViewById(R.id.currentLocationListItem);
        currentLocationListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapInitialized) mapFragment.moveCameraToCurrentLocation();
            }
        });
        ticketManagerButton = (RelativeLayout)findViewById(R.id.ticketManagerWidget);
        ticketManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTicketManagerActivity();
            }
        });

        // Tapping an endpoint icon switches the edited endpoint and moves the camera onto that
        // endpoint's saved position, if it has one.
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(DirectionMode.FROM, true);
            }
        });

        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(DirectionMode.TO, true);
            }
        });

        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipAddresses();
            }
        });

        clearFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Address resolution is switched off while the text and position are emptied and
                // switched back on afterwards. checkAndEnableGetRoute then disables the bottom
                // button because this endpoint's position is now null.
                if (fromWrap != null) {
                    fromWrap.setResolveAddress(false);
                    fromWrap.getEditText().setText("");
                    fromWrap.setPosition(null);
                    fromWrap.setResolveAddress(true);
                    checkAndEnableGetRoute();
                }
            }
        });

        clearTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toWrap != null) {
                    toWrap.setResolveAddress(false);
                    toWrap.getEditText().setText("");
                    toWrap.setPosition(null);
                    toWrap.setResolveAddress(true);
                    checkAndEnableGetRoute();
                }
            }
        });

        // Gaining focus switches the mode to this field's endpoint and puts the cursor after the
        // existing text.
        fromField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    setMode(DirectionMode.FROM, true);
                    fromField.setSelection(fromField.getText().length());
                }
            }
        });

        toField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    setMode(DirectionMode.TO, true);
                    toField.setSelection(toField.getText().length());
                }
            }
        });

        timePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dateTimePicker is only kept to tell whether a picker is already on screen. Each
                // opening builds a new fragment seeded with the current timeSettings, and the
                // receiver gets the result back in dateTimeSettingsReceived or
                // dateTimePickerCanceled.
                if (dateTimePicker == null || !dateTimePicker.isAdded()) {
                    pulseLine();
                    // Map gestures stay off while the picker is open. They are turned back on in
                    // both dateTimeSettingsReceived and dateTimePickerCanceled. A second tap while
                    // the picker is already added opens nothing new. Before the map has loaded there
                    // are no gestures to turn off.
                    if(map != null) map.getUiSettings().setAllGesturesEnabled(false);
                    dateTimePicker = new TransitDateTimePickerFragment();
                    dateTimePicker.setReceiver(IFRoutePlanner.this);
                    if(timeSettings != null) {
                        Bundle args = new Bundle();
                        args.putParcelable("timeSettings", timeSettings);
                        dateTimePicker.setArguments(args);
                    }
                    // The transaction is skipped while the activity is finishing. The picker goes
                    // on the back stack so popChildFragments can remove it once settings arrive.
                    if(!isFinishing()) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.routePlanner, dateTimePicker).addToBackStack("dateTimePicker").commit();
                    }
                }

                // The tracker event is sent on every tap, including taps that open no new picker.
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_time_picker);
            }
        });

        placesAdapter = new IFPlacesAutoCompleteAdapter(this, R.layout.places_list_item);
        // The history adapter is bound to the historyMatches list object itself, so
        // getHistoryMatches must clear and refill that same list rather than replace it.
        searchHistoryAdapter = new PlacesSearchHistoryAdapter(this, R.layout.search_history_item, historyMatches);
        autoCompleteResultList.setOnItemClickListener(placeClickListener);
        autoCompleteResultList.setAdapter(placesAdapter);
        autoCompleteResultList.setDivider(ContextCompat.getDrawable(this, R.drawable.places_list_divider));

        // History has to be loaded before the adapter is attached, so placesSearchHistory is
        // filled by the time the first keystroke is matched against it.
        loadSearchHistory();
        searchHistoryList.setAdapter(searchHistoryAdapter);
        searchHistoryList.setDivider(null);
        searchHistoryList.setDividerHeight(0);
        searchHistoryList.setOnItemClickListener(historyClickListener);

        ganttContainer = (RelativeLayout)findViewById(R.id.ganttContainer);
        GanttView gv = (GanttView)ganttContainer.findViewById(R.id.ganttCanvas);
        // A route tapped in the Gantt view comes back through callbackGanttView, which renders it
        // and opens the steps screen.
        gv.setCallBack(callbackGanttView);

        mapFragment = new InfoFirstMapFragment();
        // The fragment reports back through the InfoFirstMapCallback methods on this activity:
        // onMapLoaded, onLocationServiceConnected and onMarkerClicked.
        mapFragment.requestMapAsync(this);
        // Both drag handles share one listener, which slides the map and the fragments sheet
        // together.
        findViewById(R.id.drag_indicator).setOnTouchListener(barDragListener);
        findViewById(R.id.drag_indicator_box).setOnTouchListener(barDragListener);

        if(!isFinishing()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.mapFragment, mapFragment).addToBackStack("mapView").commit();
        }
    }

    private void goToTicketManagerActivity() {
        Intent i = new Intent(this, IFTransitTicketManagerActivity.class);
        startActivity(i);
    }

    /**
     * Shows a badge with the inactive session count, so 3 shows "3" and 0 hides it. The button
     * shows only when a session key exists and the screen is in DEFAULT or EDITOR.
     * ticketManagerButton is assigned only in init, which is why the whole method depends on
     * hasPlayServices.
     */
    public void refreshTicketManagerButton() {
        if(hasPlayServices) {
            if (ApplicationSettings.getSessionKey(this) != null) {
                TextView badge = (TextView) ticketManagerButton.findViewById(R.id.newTicketBadge);
                int count = Parker.getInactiveSessionCount();

                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(Integer.toString(count));
                } else {
                    badge.setVisibility(View.GONE);
                }

                if (currentState == State.DEFAULT || currentState == State.EDITOR) {
                    ticketManagerButton.setVisibility(View.VISIBLE);
                } else {
                    ticketManagerButton.setVisibility(View.GONE);
                }
            } else {
                ticketManagerButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After swap, the wrapper being edited holds the other endpoint's old data. The camera jumps
     * to it, and the endpoint not being edited gets its map marker back if it has a position.
     * While editing FROM, the map therefore recentres on what was the destination.
     */
    private void flipAddresses() {
        if(fromWrap != null && toWrap != null) {
            fromWrap.swap(toWrap);

            if (currentMode == DirectionMode.FROM) {
                if (!toWrap.getMarker().isVisible() && toWrap.getPosition() != null)
                    toWrap.getMarker().setVisible(true);
                if (fromWrap.getPosition() != null) moveMapSilent(fromWrap.getPosition());
            } else if (currentMode == DirectionMode.TO) {
                if (!fromWrap.getMarker().isVisible() && fromWrap.getPosition() != null)
                    fromWrap.getMarker().setVisible(true);
                if (toWrap.getPosition() != null) moveMapSilent(toWrap.getPosition());
            }

            performViewSwapAnimation(findViewById(R.id.fromContainer), findViewById(R.id.toContainer));
        }
    }

    /**
     * Each container slides by the vertical distance between the two, so with from at y 200 and to
     * at y 320, from moves down 120 and to moves up 120. Without fill-after they return to their
     * places, where the swapped contents already sit. The switcher icon keeps its 180 degree turn.
     */
    private void performViewSwapAnimation(View v1, View v2) {
        int[] v1Pos = new int[2];
        int[] v2Pos = new int[2];

        v1.getLocationOnScreen(v1Pos);
        v2.getLocationOnScreen(v2Pos);

        TranslateAnimation a1 = new TranslateAnimation(0, 0, 0, (v2Pos[1] - v1Pos[1]));
        TranslateAnimation a2 = new TranslateAnimation(0, 0, 0, (v1Pos[1] - v2Pos[1]));

        a1.setInterpolator(new AccelerateDecelerateInterpolator());
        a2.setInterpolator(new AccelerateDecelerateInterpolator());
        a1.setDuration(200);
        a2.setDuration(200);
        a1.setFillAfter(false);
        a2.setFillAfter(false);

        RotateAnimation r1 = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        r1.setDuration(200);
        r1.setInterpolator(new AccelerateDecelerateInterpolator());
        r1.setFillAfter(true);

        v1.startAnimation(a1);
        v2.startAnimation(a2);
        switcher.startAnimation(r1);
    }

    /**
     * Does nothing until mapInitialized, because both markers and wrappers are created in
     * mapInitializer. FROM and TO put the screen marker over the edited endpoint, show the other
     * endpoint and the connecting line only when that endpoint has a position, and focus the
     * matching text field. The method ends by refreshing the ticket button, since the state may
     * have just become EDITOR.
     */
    private void setMode(DirectionMode mode, boolean moveMap) {
        if(mapInitialized) {
            switch (mode) {
                case FROM :
                    currentMode = DirectionMode.FROM;
                    currentState = State.EDITOR;
                    fromButton.setBackgroundColor(ContextCompat.getColor(IFRoutePlanner.this, R.color.if_map_dir_mode_active));
                    toButton.setBackgroundColor(ContextCompat.getColor(IFRoutePlanner.this, R.color.if_map_dir_mode_inactive));
                    toMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_end));
                    marker.setImageResource(R.drawable.info_first_map_start_dark);
                    marker.setVisibility(View.VISIBLE);
                    markerPin.setVisibility(View.GONE);

                    if(toWrap.getPosition() == null) {
                        toMarker.setVisible(false);
                        removeSourceDestinationPoly();
                    } else {
                        toMarker.setVisible(true);
                        drawSourceDestinationPoly();
                    }

                    // moveMapSilent ignores a null position, so an endpoint with no position
                    // leaves the camera where it is.
                    if(moveMap) moveMapSilent(fromWrap.getPosition());
                    fromMarker.setVisible(false);
                    clearFrom.setVisibility(View.VISIBLE);
                    clearTo.setVisibility(View.INVISIBLE);
                    fromWrap.getEditText().requestFocus();
                    fromWrap.getEditText().setSelection(fromWrap.getEditText().getText().length());
                    break;

                case TO :
                    currentMode = DirectionMode.TO;
                    currentState = State.EDITOR;
                    fromButton.setBackgroundColor(ContextCompat.getColor(IFRoutePlanner.this, R.color.if_map_dir_mode_inactive));
                    toButton.setBackgroundColor(ContextCompat.getColor(IFRoutePlanner.this, R.color.if_map_dir_mode_active));
                    fromMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_start));
                    marker.setImageResource(R.drawable.info_first_map_end_dark);
                    marker.setVisibility(View.VISIBLE);
                    markerPin.setVisibility(View.GONE);

                    if(fromWrap.getPosition() == null) {
                        fromMarker.setVisible(false);
                        removeSourceDestinationPoly();
                    } else {
                        fromMarker.setVisible(true);
                        drawSourceDestinationPoly();
                    }

                    if(moveMap) moveMapSilent(toWrap.getPosition());
                    toMarker.setVisible(false);
                    clearFrom.setVisibility(View.INVISIBLE);
                    clearTo.setVisibility(View.VISIBLE);
                    toWrap.getEditText().requestFocus();
                    toWrap.getEditText().setSelection(toWrap.getEditText().getText().length());
                    break;

                default :
                    // NONE leaves currentState unchanged. The straight line is drawn only when
                    // both endpoints are set, otherwise it is hidden.
                    currentMode = DirectionMode.NONE;
                    fromButton.setBackgroundColor(ContextCompat.getColor(IFRoutePlanner.this, R.color.if_map_dir_mode_inactive));
                    toButton.setBackgroundColor(ContextCompat.getColor(IFRoutePlanner.this, R.color.if_map_dir_mode_active));
                    marker.setVisibility(View.GONE);
                    markerPin.setVisibility(View.GONE);
                    fromMarker.setVisible(fromWrap.getPosition() != null);
                    toMarker.setVisible(toWrap.getPosition() != null);
                    if(fromWrap.getPosition() == null || toWrap.getPosition() == null) {
                        removeSourceDestinationPoly();
                    } else {
                        fromMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_start));
                        toMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_end_dark));
                        drawSourceDestinationPoly();
                    }
                    break;
            }

            refreshTicketManagerButton();
        }
    }

    /**
     * Runs when a drag or long touch starts in EDITOR. It cancels any pending lookup for the
     * edited endpoint, hides the straight line and raises the centre marker by its own height. The
     * field is emptied and given the placement hint as the raise starts. The pin's visibility
     * serves as the lifted flag, so repeated calls during one drag do nothing.
     */
    private void liftMarker() {
        cancelGeocodingIfAny();
        removeSourceDestinationPoly();
        if(markerPin.getVisibility() != View.VISIBLE) {
            TranslateAnimation raise = new TranslateAnimation(0, 0, 0, (-marker.getHeight()));
            raise.setInterpolator(new AccelerateInterpolator());
            raise.setDuration(150);
            raise.setFillAfter(true);
            raise.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    EditText editText;
                    if(currentMode == DirectionMode.FROM) {
                        editText = fromWrap.getEditText();
                    } else {
                        editText = toWrap.getEditText();
                    }
                    editText.setHint(StringUtil.getString(R.string.info_first_hint_place_marker));
                    editText.setText("");
                    markerPin.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            marker.clearAnimation();
            marker.startAnimation(raise);
        }
    }

    /**
     * Drops the raised marker with a bounce and starts geocoding when it lands, so the edited
     * endpoint takes the camera target as it is at that moment. When the pin is not showing, the
     * marker was never lifted and nothing happens.
     */
    private void pinMarker() {
        if(markerPin.getVisibility() == View.VISIBLE) {
            TranslateAnimation drop = new TranslateAnimation(0, 0, -marker.getHeight(), 0);
            drop.setInterpolator(new BounceInterpolator());
            drop.setDuration(150);
            drop.setFillAfter(false);
            drop.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    markerPin.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startGeocoding();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            marker.clearAnimation();
            marker.startAnimation(drop);
        }
    }


    /**
     * Creates the polyline on the first call and reuses it afterwards, only resetting its two
     * points and making it visible again. Nothing is drawn while either endpoint is unset.
     */
    private void drawSourceDestinationPoly() {
        if(fromWrap.getPosition() != null && toWrap.getPosition() != null) {
            PolylineOptions po = new PolylineOptions().color(Color.argb(255, 20, 20, 20));
            po.add(fromWrap.getPosition());
            po.add(toWrap.getPosition());
            po.width(5F);


            if (fromToLine == null) {
                fromToLine = map.addPolyline(po);
            }

            fromToLine.setVisible(true);
            fromToLine.setPoints(po.getPoints());
        }
    }

    /**
     * The line object is hidden rather than removed, so drawSourceDestinationPoly can reuse it.
     */
    private void removeSourceDestinationPoly() {
        if(fromToLine != null && fromToLine.isVisible()) {
            fromToLine.setVisible(false);
        }
    }

    /**
     * stopAnimation cancels any running camera animation first. trackCamera is lowered only around
     * this immediate move, so camera listeners firing while it is false leave the marker alone.
     * The current lastZoom is kept.
     */
    private void moveMapSilent(LatLng position) {
        if(map != null && position != null) {
            trackCamera = false;
            map.stopAnimation();
            CameraUpdate newPoint = CameraUpdateFactory.newLatLngZoom(position, lastZoom);
            map.moveCamera(newPoint);
            trackCamera = true;
        }
    }

    /**
     * pickedRouteShowing is set after renderRoute, so renderRoute clears earlier route lines only
     * when a route was already shown. Vehicles are then filtered to the new route straight away
     * instead of waiting for the next tracking message.
     */
    private void routeSelected(GMRoute route) {
        removeSourceDestinationPoly();
        selectedRoute = route;
        renderRoute(route);
        pickedRouteShowing = true;
        filterVehiclesForRoute(route, vehicles);
    }

    /**
     * Zooms to the route's north-east and south-west bounds, then draws each step as its own
     * polyline. A step with a travel mode other than WALKING is drawn 10 px wide in its transit
     * line's colour, falling back to selected_route_color. Walking steps and steps without a mode
     * are drawn 5 px wide in info_first_error. Segments go into the map fragment's list so
     * clearSelectedLine can remove them.
     */
    private void renderRoute(GMRoute route) {
        routeMarkerCollection.clear();

        if(pickedRouteShowing) {
            clearSelectedLine();
        }

        ArrayList<LatLng> points = new ArrayList<LatLng>();

        LatLng northEast = new LatLng(Double.valueOf(route.getBounds().getNorthEast().getLat()), Double.valueOf(route.getBounds().getNorthEast().getLng()));
        LatLng southWest = new LatLng(Double.valueOf(route.getBounds().getSouthWest().getLat()), Double.valueOf(route.getBounds().getSouthWest().getLng()));
        points.add(northEast);
        points.add(southWest);
        zoomPad = (int)(mapContainer.getMeasuredWidth() * zoomPadScale);

        mapFragment.zoomToMarkerBounds(points, zoomPad);

        for (GMRoute.Leg leg : route.getLegs()) {
            for (GMRoute.Step step : leg.getSteps()) {
                List<LatLng> polylineSteps = PolyUtil.decode(step.getPolyline().getPoints());
                int color = ContextCompat.getColor(IFRoutePlanner.this, R.color.selected_route_color);
                PolylineOptions regFill = new PolylineOptions();
                regFill.color(color);


                if (step.getTravelMode() != null && !step.getTravelMode().equals("WALKING")) {
                    if (step.getTransitDetails() != null && step.getTransitDetails().getLine().getColor() != null) {
                        color = Color.parseColor(step.getTransitDetails().getLine().getColor());
                    }
                    regFill.color(color);
                    regFill.width(10F);
                } else {
                    regFill.color(ContextCompat.getColor(IFRoutePlanner.this, R.color.info_first_error));
                    regFill.width(5F);
                }
                regFill.addAll(polylineSteps);

                Polyline segment = map.addPolyline(regFill);
                mapFragment.getSelectedRouteSegments().add(segment);

                // Each transit step gets a label marker built from its transit details, placed at
                // the median point of its decoded polyline and added to routeMarkerCollection,
                // which is cleared at the start of the next render.
                if (step.getTransitDetails() != null) {
                    LatLng pos = new LatLng(Double.valueOf(step.getStartLocation().getLat()), Double.valueOf(step.getStartLocation().getLng()));
                    MarkerOptions at = new MarkerOptions().position(pos).visible(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.transit_transfer));
                    List<LatLng> polylinePoints = PolyUtil.decode(step.getPolyline().getPoints());
                    LatLng transitMarkerLocation = mapFragment.getMedianPointForPolyline(polylinePoints);
                    Bitmap transitDetailMarker = mapFragment.createBitmapForRouteDetail(step.getTransitDetails(), this);
                    MarkerOptions line = new MarkerOptions().position(transitMarkerLocation).icon(BitmapDescriptorFactory.fromBitmap(transitDetailMarker));
                    routeMarkerCollection.addMarker(line);
                }
            }
        }
    }

    /**
     * Removes the drawn polylines from the map and then empties both lists, so stale handles are
     * not removed twice on the next clear.
     */
    private void clearSelectedLine() {
        for(Polyline p : mapFragment.getSelectedRouteSegments()) {
            p.remove();
        }
        for(Polyline p : mapFragment.getSegmentStrokes()) {
            p.remove();
        }
        mapFragment.getSelectedRouteSegments().clear();
        mapFragment.getSegmentStrokes().clear();
    }

    /**
     * The edited endpoint takes the camera centre and fetches its address, and the straight line
     * and bottom button are refreshed. In NONE mode no position changes.
     */
    private void startGeocoding() {
        if(currentMode == DirectionMode.TO) {
            toWrap.setPosition(map.getCameraPosition().target);
            toWrap.fetchAddress();
        } else if(currentMode == DirectionMode.FROM) {
            fromWrap.setPosition(map.getCameraPosition().target);
            fromWrap.fetchAddress();
        }

        drawSourceDestinationPoly();
        checkAndEnableGetRoute();
    }

    /**
     * Only the wrapper being edited has its lookup cancelled.
     */
    private void cancelGeocodingIfAny() {
        if(currentMode == DirectionMode.TO) toWrap.cancelGeocoding();
        else if (currentMode == DirectionMode.FROM) fromWrap.cancelGeocoding();
    }

    /**
     * The switcher is disabled for the duration of the lookup, so the endpoints cannot be swapped
     * before onCompletedGeocoding turns it back on.
     */
    @Override
    public void onStartedGeocoding() {
        fetchingBar.start();
        switcher.setEnabled(false);
        disableBottomBarButton();
    }

    /**
     * apiHitSuccess false shows an API error toast. true with wasSuccess false shows a geocode
     * warning. On success with the results list open, meaning the lookup came from a suggestion or
     * typed text, the list closes and the camera recentres on the new position. Both hints are
     * restored in every case, undoing the placement hint set by liftMarker.
     */
    @Override
    public void onCompletedGeocoding(boolean apiHitSuccess, boolean wasSuccess) {
        if(apiHitSuccess) {
            if(wasSuccess) {
                if (autoCompleteResultView.getVisibility() == View.VISIBLE) {
                    autoCompleteResultView.setVisibility(View.GONE);
                    moveMapSilent(currentMode == DirectionMode.FROM ? fromWrap.getPosition() : toWrap.getPosition());
                    drawSourceDestinationPoly();
                }
            } else {
                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(),
                        StringUtil.getString(R.string.info_first_geocode_error_toast), PToaster.ToastType.WARNING);
            }
        } else {
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(),
                    StringUtil.getString(R.string.api_error_toast), PToaster.ToastType.ERROR);
        }

        fetchingBar.dismiss();
        switcher.setEnabled(true);
        checkAndEnableGetRoute();
        fromWrap.getEditText().setHint(StringUtil.getString(R.string.info_first_search_start_hint));
        toWrap.getEditText().setHint(StringUtil.getString(R.string.info_first_search_destination_hint));
    }

    @Override
    public void onFormFieldEmpty() {
        autoCompleteResultView.setVisibility(View.GONE);
    }

    /**
     * Only the last keystroke within 500 ms reaches the places filter, so typing "abc" quickly
     * filters once, with "abc". History matches are refreshed on every keystroke without delay.
     */
    @Override
    public void onFormFieldEntry(final CharSequence sequence) {
        autoCompleteResultView.setVisibility(View.VISIBLE);
        if(autoCompleteHandler == null) autoCompleteHandler = new Handler();
        autoCompleteHandler.removeCallbacks(autoCompleteRunnable);
        autoCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                placesAdapter.getFilter().filter(sequence);
            }
        };
        autoCompleteHandler.postDelayed(autoCompleteRunnable, 500);
        getHistoryMatches(sequence);
    }

    @Override
    public void onFormFieldDone(String text) {
        // The typed text is geocoded by the wrapper being edited, which is toWrap in every mode
        // other than FROM.
        if(autoCompleteResultView.getVisibility() == View.VISIBLE) {
            autoCompleteResultView.setVisibility(View.GONE);
        }

        (currentMode == DirectionMode.FROM ? fromWrap : toWrap).forceGeocode(text);
    }

    /**
     * The parsed array is copied into an ArrayList because the list returned by Arrays.asList has
     * a fixed size, and saveSelectedAddress adds to and removes from it. Any parse failure wipes
     * the stored history and leaves the list empty.
     */
    private void loadSearchHistory() {
        String historyJson = ApplicationSettings.getInfoFirstSearchHistory(this);

        if (historyJson != null) {
            try {
                placesSearchHistory = new ArrayList<>(Arrays.asList(gson.fromJson(historyJson, GoogleAutocompleteResult.GooglePredictionResult[].class)));

                for (GoogleAutocompleteResult.GooglePredictionResult result : placesSearchHistory) {
                    Log.d("Search String", result.getDescription());
                }
            } catch (Exception e) {
                ApplicationSettings.setPlacesSearchHistory(this, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Matching is a case-sensitive substring test, so "Main" matches "Main St" but "main" does
     * not. An empty sequence matches every entry.
     */
    private void getHistoryMatches(CharSequence c) {
        historyMatches.clear();

        for(GoogleAutocompleteResult.GooglePredictionResult r : placesSearchHistory) {
            if (r.getDescription().contains(c)) {
                System.out.println("Is a match");
                historyMatches.add(r);
            }
        }
        Log.d("History matches size", Integer.toString(historyMatches.size()));
        searchHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * The chosen prediction is saved to history, the keyboard is hidden, and its place id is
     * resolved to coordinates by the edited wrapper, which is toWrap unless the mode is FROM.
     * onCompletedGeocoding then closes the list.
     */
    private void listItemClick (final GoogleAutocompleteResult.GooglePredictionResult result) {
        saveSelectedAddress(result);
        ViewUtils.hideSoftKeyboard(this);
        (currentMode == DirectionMode.FROM ? fromWrap : toWrap).fetchCoordinates(result.getPlaceId());
    }

    /**
     * Entries are unique by description and appended at the end. With 11 entries the first one is
     * removed before the new result is checked. The JSON is written back and the adapter notified
     * only when something is added.
     */
    private void saveSelectedAddress(GoogleAutocompleteResult.GooglePredictionResult result) {
        if (placesSearchHistory.size() > 10) {
            placesSearchHistory.remove(placesSearchHistory.get(0));
        }

        if (!historyItemExists(result, placesSearchHistory)) {
            placesSearchHistory.add(result);
            String historyJson = gson.toJson(placesSearchHistory);
            ApplicationSettings.setPlacesSearchHistory(this, historyJson);
            searchHistoryAdapter.notifyDataSetChanged();
        }
    }

    private boolean historyItemExists(GoogleAutocompleteResult.GooglePredictionResult res, List<GoogleAutocompleteResult.GooglePredictionResult> list) {
        for (GoogleAutocompleteResult.GooglePredictionResult r : list) {
            if (r.getDescription().equals(res.getDescription())) {
                return true;
            }
        }
        return false;
    }

    /**
     * LEAVE_NOW shows a fixed label. Other modes show a prefix chosen by mode, falling back to the
     * leaving-at text, followed by the date, year and time formatted separately with the patterns
     * "MMMM d", "yyyy" and "h:mm a" in the default locale.
     */
    private void updateTimeButtonText(RouteTimeSettings settings) {
        String action = StringUtil.getString(R.string.info_first_route_overview_leaving_at) + " ";
        if (settings.getMode() == TimeMode.LEAVE_NOW) {
            timePickerButton.setText(StringUtil.getString(R.string.info_first_search_leave_now));
        } else {
            switch (settings.getMode()) {
                case ARRIVE_BY:
                    action = StringUtil.getString(R.string.info_first_search_arrive_by) + " ";
                    break;
                case LEAVE_AT:
                    action = StringUtil.getString(R.string.info_first_search_leave_by) + " ";
                    break;
                default:
                    break;
            }

            SimpleDateFormat date = new SimpleDateFormat("MMMM d", Locale.getDefault());
            SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());
            SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());
            String pickedTimeString = action + date.format(settings.getDateTime()) + ", " + year.format(settings.getDateTime()) + " at " + time.format(settings.getDateTime());

            timePickerButton.setText(pickedTimeString);
        }
    }

    /**
     * Scales the line under the time button from 0 to full width with an overshoot, as feedback
     * that the picker is opening.
     */
    private void pulseLine() {
        final View line = findViewById(R.id.timePickerLine);
        ObjectAnimator pulse = ObjectAnimator.ofFloat(line, "scaleX", 0f, 1f);
        pulse.setDuration(400);
        pulse.setInterpolator(new OvershootInterpolator());
        pulse.start();
    }

    /**
     * The button is enabled only in EDITOR with both endpoints set. With both set in any other
     * state it is left as it is; with either unset it is always disabled.
     */
    private void checkAndEnableGetRoute() {
        if(fromWrap.getPosition() != null && toWrap.getPosition() != null) {
            if(currentState == State.EDITOR)
                enableBottomBarButton();
        } else {
            disableBottomBarButton();
        }
    }

    /**
     * Sends coordinates as "lat,lng", the departure time in whole seconds and the mode's enum
     * name. Integer division comes before formatting, so 90500 ms is sent as "90". Nothing is
     * requested while either endpoint is unset.
     */
    public void fetchRoutes(RouteTimeSettings settings) {
        LatLng from = fromWrap.getPosition();
        LatLng to = toWrap.getPosition();

        if (from != null && to != null) {
            HashMap<String, String> params = new HashMap<>();
            NumberFormat formatter = new DecimalFormat("#0");

            params.put("fromCoords", from.latitude + "," + from.longitude);
            params.put("toCoords", to.latitude + "," + to.longitude);
            params.put("departureTime", formatter.format(settings.getDateTime() / 1000) );
            params.put("leaveMode", settings.getMode().toString());

            showLoader(StringUtil.getString(R.string.info_first_gantt_loading_routes) + "...");

            new RouteDataHandler().getData(IFRoutePlanner.this, params, null, new ServerCallback<APIResponse>() {
                @Override
                public void onSuccess(APIResponse response) {
                    cancelLoader();

                    // A "data" array is parsed into routes, which are accepted only when they
                    // include both routes and a departure; the Gantt screen then opens on the UI
                    // thread. A "data" object has its values copied into an array in key order and
                    // onSuccess is called again once with the rewritten body, which then takes the
                    // array branch. A missing "data" or an exception ends the call silently, with
                    // the loader already gone.
                    JSONObject body = response.response;
                    if(body != null && body.has("data")){
                        try {
                            Object data = body.get("data");
                            if (data instanceof JSONArray) {
                                GMRouteAPIResponse routeResponse = gson.fromJson(body.toString(), GMRouteAPIResponse.class);
                                if(routeResponse.hasRoutes() && routeResponse.hasDeparture()) {
                                    currentRoutes = routeResponse.getRoutes();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setState(State.SHOW_GANTT);
                                        }
                                    });
                                } else {
                                    PToaster.makeToast(IFRoutePlanner.this, getRootView(), StringUtil.getString(R.string.info_first_gantt_no_routes_for, StringUtil.getString(R.string.company_name)), PToaster.ToastType.ERROR);
                                }
                            } else if (data instanceof JSONObject) {
                                JSONObject dataObject = (JSONObject) data;
                                JSONArray routeArray = new JSONArray();
                                Iterator<String> keys = dataObject.keys();
                                while (keys.hasNext()) {
                                    routeArray.put(dataObject.getJSONObject(keys.next()));
                                }
                                body.put("data", routeArray);
                                onSuccess(response);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }

                @Override
                public void onFailure(APIResponse response) {
                    cancelLoader();
                    PToaster.makeToast(IFRoutePlanner.this, getRootView(), StringUtil.getString(R.string.info_first_gantt_no_routes_for, StringUtil.getString(R.string.company_name)), PToaster.ToastType.ERROR);
                }
            });
        }
    }

    /**
     * Requires currentRoutes to be set. The camera position is kept in currentPosition before the
     * Gantt view receives the routes and its label view.
     */
    private void openGanttView() {
        currentPosition = map.getCameraPosition();

        List<GMRoute> routeList = Arrays.asList(currentRoutes);
        GanttView gv = (GanttView)ganttContainer.findViewById(R.id.ganttCanvas);
        gv.setRoutes(routeList);
        gv.setLabelView((GanttLabelView)ganttContainer.findViewById(R.id.ganttTimeLabelView));
        displayGanttView();
    }

    /**
     * Runs three 350 ms animations together: the controls slide up by their own height, the map
     * rises by half its height, and the Gantt container slides up from below. At the start, mode
     * becomes NONE so both endpoint markers show. At the end, the camera fits both endpoints with
     * a padding that is 30% of the map width.
     */
    public void displayGanttView() {
        findViewById(R.id.fragments_container).setVisibility(View.VISIBLE);
        AnimatorSet as = new AnimatorSet();
        int duration = 350;

        ObjectAnimator cT = ObjectAnimator.ofFloat(controls, "translationY", 0, -controls.getMeasuredHeight());
        cT.setDuration(duration);
        cT.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setMode(DirectionMode.NONE, false);
                ticketManagerButton.setVisibility(View.GONE);
                currentLocationButton.setVisibility(View.GONE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_get_routes));
                disableBottomBarButton();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                controls.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
        });

        ObjectAnimator mT = ObjectAnimator.ofFloat(mapContainer, "translationY", 0, -mapContainer.getMeasuredHeight()/2);
        mT.setDuration(duration);

        ObjectAnimator gT = ObjectAnimator.ofFloat(ganttContainer, "translationY", mapContainer.getMeasuredHeight(), 0);
        gT.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { ganttContainer.setVisibility(View.VISIBLE); }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.drag_indicator).setVisibility(View.VISIBLE);

                List<LatLng> points = new ArrayList<>();
                points.add(fromWrap.getPosition());
                points.add(toWrap.getPosition());
                zoomPad = (int)(mapContainer.getMeasuredWidth() * zoomPadScale);
                mapFragment.zoomToMarkerBounds(points, zoomPad);
                refreshTicketManagerButton();
            }

            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
        });
        gT.setDuration(duration);

        as.playTogether(cT, mT, gT);
        as.start();
    }

    /**
     * Slides the controls back down, the map back to zero and the Gantt container down out of
     * view. When the map animation ends, any offset from dragging the sheet is reset, mode TO puts
     * the screen back into EDITOR, and the route button is rechecked. When the Gantt animation
     * ends, the fragments container is hidden.
     */
    private void dismissGanttView() {
        refreshTicketManagerButton();
        AnimatorSet as = new AnimatorSet();
        int duration = 350;

        findViewById(R.id.drag_indicator).setVisibility(View.INVISIBLE);
        ObjectAnimator cT = ObjectAnimator.ofFloat(controls, "translationY", -controls.getMeasuredHeight(), 0);
        cT.setDuration(duration);
        cT.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                controls.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
        });

        ObjectAnimator mT = ObjectAnimator.ofFloat(mapContainer, "translationY", -mapContainer.getMeasuredHeight()/3, 0);
        mT.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                currentLocationButton.setVisibility(View.VISIBLE);
                ((RelativeLayout)findViewById(R.id.fragments_container)).setTranslationY(0);
                setMode(DirectionMode.TO, true);
                checkAndEnableGetRoute();
                popChildFragment("ganttFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });
        mT.setDuration(duration);

        ObjectAnimator gT = ObjectAnimator.ofFloat(ganttContainer, "translationY", mapContainer.getMeasuredHeight()*0.2f, mapContainer.getMeasuredHeight());
        gT.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { ganttContainer.setVisibility(View.VISIBLE); }

            @Override public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.fragments_container).setVisibility(View.INVISIBLE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_get_routes));
                enableBottomBarButton();
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });
        gT.setDuration(duration);

        as.playTogether(cT, mT, gT);
        as.start();
    }

    /**
     * The pager starts at the selected route's index, falling back to 0 when the route is not
     * found. It calls back onViewCreated, and only then does displayRouteStepsView slide the
     * container in.
     */
    private void openRouteStepsView() {
        List<GMRoute> routeList = Arrays.asList(currentRoutes);
        int selectedIndex = routeList.indexOf(selectedRoute);
        RouteStepsPagerFragment stepsPagerFragment = new RouteStepsPagerFragment();
        stepsPagerFragment.setMeta(currentRoutes, selectedIndex == -1 ? 0 : selectedIndex, callbackRouteStepsPagerFragment);

        if(!isFinishing()) {
            getFragmentManager().beginTransaction().replace(R.id.routeOverviewFragment, stepsPagerFragment).addToBackStack("stepsFragment").commit();
        }
    }

    /**
     * Slides the steps container up from one map height below to its place in 250 ms, then
     * relabels the bottom button to buy tickets and enables it.
     */
    private void displayRouteStepsView() {
        int[] coords = {0, 0};
        final RelativeLayout stepsContainer = (RelativeLayout) findViewById(R.id.routeOverviewFragment);
        stepsContainer.getLocationOnScreen(coords);

        stepsContainer.setVisibility(View.VISIBLE);
        ObjectAnimator slide = ObjectAnimator.ofFloat(stepsContainer, "translationY", mapContainer.getMeasuredHeight(), 0);
        slide.setDuration(250);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_buy_tickets));
                enableBottomBarButton();
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });

        slide.start();
    }
    
    /**
     * Slides the container down past its own bottom edge on screen, where the target is its y
     * position plus its height. As the slide starts, route markers and route lines are cleared and
     * mode returns to NONE. At the end the steps fragment is popped and the button goes back to
     * get routes, disabled.
     */
    private void dismissRouteStepsView() {
        int[] coords = {0, 0};

        final RelativeLayout stepsContainer = (RelativeLayout) findViewById(R.id.routeOverviewFragment);
        stepsContainer.getLocationOnScreen(coords);

        int absoluteBottom = coords[1] + stepsContainer.getMeasuredHeight();

        ObjectAnimator slide = ObjectAnimator.ofFloat(stepsContainer, "translationY", absoluteBottom);
        slide.setDuration(250);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                routeMarkerCollection.clear();
                if(pickedRouteShowing) clearSelectedLine();
                setMode(DirectionMode.NONE, false);
            }

            @Override public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                stepsContainer.setVisibility(View.INVISIBLE);
                popChildFragment("stepsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_get_routes));
                disableBottomBarButton();
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });

        slide.start();
    }

    public GMRoute[] getCurrentRoutes() {
        return currentRoutes;
    }

    /**
     * Returns null for any index outside the array, or when there are no routes, so with three
     * routes index 3 gives null.
     */
    public GMRoute getRouteFor(int index) {
        return index < 0 || currentRoutes == null || index >= currentRoutes.length ? null : currentRoutes[index];
    }

    /**
     * Disables the bottom button while fares load. When the fare fragment's view exists it
     * receives the selected route as JSON. Its postFetch either shows the fragment, first moving
     * the sheet up if it was dragged, or shows a fares error toast on the UI thread. The container
     * only slides in after fare data arrives.
     */
    private void openFareFragment() {
        disableBottomBarButton();
        IFSelectFareFragment.CallBack callBack = new IFSelectFareFragment.CallBack() {
            @Override
            public void onViewCreated() {
                String routeJson = gson.toJson(selectedRoute);
                selectFareFragment.init(IFRoutePlanner.this, routeJson);
            }

            @Override
            public void postFetch(boolean hasdata) {
                if(hasdata) {
                    if(selectedRoute != null) {
                        String routeJson = gson.toJson(selectedRoute);
                        selectFareFragment.setRouteJson(routeJson);
                    }
                    adjustFragTranslation();
                    displayFareFragment();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PToaster.makeToast(IFRoutePlanner.this, getRootView(), StringUtil.getString(R.string.transit_fares_error), PToaster.ToastType.ERROR);
                        }
                    });
                }
            }
        };
        selectFareFragment = new IFSelectFareFragment();
        selectFareFragment.setCallBack(callBack);
        if(!isFinishing()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fareFragment, selectFareFragment).addToBackStack("selectFareFragment").commit();
        }
    }

    /**
     * Cancels any downward drag of the sheet by moving both the map and the fragments container up
     * by the sheet's offset over 250 ms. With an offset of 120 the sheet goes from 120 to 0 and
     * the map rises by 120 from wherever it was.
     */
    public void adjustFragTranslation() {
        RelativeLayout fragmentContainer = (RelativeLayout)findViewById(R.id.fragments_container);

        if(fragmentContainer.getTranslationY() > 0) {
            float tY = fragmentContainer.getTranslationY();
            ObjectAnimator a1 = ObjectAnimator.ofFloat(mapContainer, "translationY", mapContainer.getTranslationY(), mapContainer.getTranslationY() - tY);
            ObjectAnimator a2 = ObjectAnimator.ofFloat(fragmentContainer, "translationY", fragmentContainer.getTranslationY(), fragmentContainer.getTranslationY() - tY);
            a1.setDuration(250);
            a2.setDuration(250);

            a1.start();
            a2.start();
        }
    }

    /**
     * Makes the fragments container visible, since it may have been hidden, then slides the fare
     * container up from one map height below. At the end the bottom button becomes add to cart.
     */
    private void displayFareFragment() {
        final RelativeLayout fareContainer = (RelativeLayout) findViewById(R.id.fareFragment);
        findViewById(R.id.fragments_container).setVisibility(View.VISIBLE);
        int[] coords = {0, 0};

        fareContainer.getLocationOnScreen(coords);

        fareContainer.setVisibility(View.VISIBLE);
        ObjectAnimator slide = ObjectAnimator.ofFloat(fareContainer, "translationY", mapContainer.getMeasuredHeight(), 0);
        slide.setDuration(250);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_add_to_cart));
                enableBottomBarButton();
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });

        slide.start();
    }

    /**
     * Slides the fare container from 20% of the map height down to a full map height below, then
     * hides it, pops the fare fragment and restores the buy tickets button.
     */
    public void dismissFareFragment() {
        final RelativeLayout fareContainer = (RelativeLayout) findViewById(R.id.fareFragment);
        int[] coords = {0, 0};

        fareContainer.getLocationOnScreen(coords);

        fareContainer.setVisibility(View.VISIBLE);

        ObjectAnimator slide = ObjectAnimator.ofFloat(fareContainer, "translationY", mapContainer.getMeasuredHeight()*0.2f, mapContainer.getMeasuredHeight());
        slide.setDuration(250);
        slide.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                fareContainer.setVisibility(View.INVISIBLE);
                popChildFragment("selectFareFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                bottomBarButton.setText(StringUtil.getString(R.string.info_first_buy_tickets));
                enableBottomBarButton();
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });

        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.start();
    }

    /**
     * Pops only the top back stack entry. The date-time picker is that entry when settings come
     * back. An IllegalStateException from the fragment manager is logged instead of crashing.
     */
    private void popChildFragments() {
        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            PLog.e(TAG, "Error while popping child Fragments");
        }
    }

    /**
     * Pops back to the named entry, including it with POP_BACK_STACK_INCLUSIVE, and logs an
     * IllegalStateException instead of crashing.
     */
    private void popChildFragment(String name, int flags) {
        try {
            getFragmentManager().popBackStack(name, flags);
        } catch(IllegalStateException e) {
            PLog.e(TAG, "Error while popping " + name);
        }
    }

    /**
     * Keys come from the operator settings and the channel is specific to the operator id, so each
     * operator's vehicles arrive on their own channel. A failed subscribe is only printed, and the
     * map then never shows vehicles.
     */
    private void initPubNub() {
        String publishKey = operatorSettings.getTransitRtTrackPubPubnub();
        String subscribeKey = operatorSettings.getTransitRtTrackSubPubnub();
        pubnub = new Pubnub(publishKey, subscribeKey);
        // The client reaches http://<origin>.<domain>: the setting's host is split at its first dot.
        String origin = getString(R.string.pubnub_origin);
        pubnub.setCacheBusting(false);
        pubnub.setOrigin(origin.substring(0, origin.indexOf('.')));
        pubnub.setDomain(origin.substring(origin.indexOf('.') + 1));
        pubnubChannel = "bundled_vehicle_position_" + ApplicationSettings.getOperatorId(this);

        try {
            pubnub.subscribe(pubnubChannel, onTrackingMessageReceived);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onDestroy and removes the same callback from the same channel that initPubNub
     * subscribed with.
     */
    private void haltPubNub() {
        if (pubnub != null) {
            try {
                pubnub.unsubscribe(pubnubChannel, onTrackingMessageReceived);
            } catch (Exception e) {
                PLog.e(TAG, "Error while unsubscribe pubnub :: " + e.getMessage());
            }
        }
    }

    /**
     * Each message is parsed with its own Gson instance. Malformed JSON is logged with the raw
     * message and dropped. UI work is moved to the main thread by handleTrackingUpdate.
     */
    private Callback onTrackingMessageReceived = new Callback() {
        @Override
        public void successCallback(String channel, Object message) {
            super.successCallback(channel, message);

            try {
                final TrackingMessage tm = new Gson().fromJson(message.toString(), TrackingMessage.class);
                handleTrackingUpdate(tm);
            } catch (JsonSyntaxException e) {
                PLog.e(TAG, "JsonSyntaxException while receiving TrackingMessage. Received: " + message);
            }
        }
    };

    /**
     * Messages are ignored until the map is initialized, because vehicleMarkerCollection is
     * created in mapInitializer. A new id stores the incoming object and adds its marker. A known
     * id only gets its latitude and longitude copied onto the stored object and its marker
     * animated there, so other fields such as the route id stay as first received.
     */
    public void handleTrackingUpdate(final TrackingMessage tm) {
        if(mapInitialized && tm != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tm.getVehicles() != null) {

                        for (TrackingMessage.TrackedVehicle trackedVehicle : tm.getVehicles()) {
                            if (trackedVehicle.getVehicleId() != null) {
                                String vehicleId = trackedVehicle.getVehicleId();
                                TrackingMessage.TrackedVehicle vehicle;

                                if (vehicles.get(vehicleId) == null) {
                                    vehicle = trackedVehicle;
                                    Marker vehicleMarker = vehicle.addVehicleMarkerToMap(vehicleMarkerCollection);
                                    vehicle.setMarker(vehicleMarker);
                                    vehicles.put(vehicleId, vehicle);
                                } else {
                                    vehicle = vehicles.get(vehicleId);
                                    double latitude = trackedVehicle.getLatitude();
                                    double longitude = trackedVehicle.getLongitude();

                                    vehicle.setLatitude(latitude);
                                    vehicle.setLongitude(longitude);
                                    vehicle.animateMarker(map, new LatLng(latitude, longitude));
                                }

                                // While a picked route is shown, this proximity filter is skipped
                                // and only the picked route's vehicles show. Otherwise a vehicle
                                // shows only within 1500 m of the map centre.
                                // Location.distanceBetween writes metres into results[0], so a
                                // vehicle 1600 m away is hidden.
                                if (!pickedRouteShowing) {
                                    float[] results = new float[3];

                                    Location.distanceBetween(map.getCameraPosition().target.latitude,
                                            map.getCameraPosition().target.longitude,
                                            vehicle.getLatitude(),
                                            vehicle.getLongitude(), results);

                                    if (results[0] > 1500) {
                                        vehicle.getMarker().setVisible(false);
                                    } else {
                                        vehicle.getMarker().setVisible(true);
                                    }
                                }
                            }
                        }
                        // After the whole batch is handled, a shown route's filter is applied
                        // again so newly added vehicles are hidden or shown to match.
                        if (pickedRouteShowing) {
                            filterVehiclesForRoute(selectedRoute, vehicles);
                        }
                    }
                }
            });
        }
    }

    /**
     * Compares each vehicle's route id with the id in the route's first route detail only, showing
     * matches and hiding the rest. When the route carries no such id, nothing is changed.
     */
    private void filterVehiclesForRoute(GMRoute route, HashMap<String, TrackingMessage.TrackedVehicle> trackedVehicles) {
        Iterator <Map.Entry<String, TrackingMessage.TrackedVehicle>> i = trackedVehicles.entrySet().iterator();

        if(route.getRouteData() != null && route.getRouteData().getRouteDetails() != null && route.getRouteData().getRouteDetails()[0].getRouteId() != null) {
            while(i.hasNext()) {
                Map.Entry<String, TrackingMessage.TrackedVehicle> e = i.next();

                if(e.getValue().getRouteId().equals(route.getRouteData().getRouteDetails()[0].getRouteId())) {
                    e.getValue().getMarker().setVisible(true);
                } else {
                    e.getValue().getMarker().setVisible(false);
                }
            }
        }
    }

    /**
     * Opens the new state only when it differs from the current one, so repeated taps on the same
     * Gantt route or bottom-button action do not stack duplicate screens.
     */
    private void setCurrentState(State state) {
        if(currentState != state) {
            setState(state);
            currentState = state;
        }
    }

    /**
     * Closes the top screen with its dismiss animation and steps currentState down one level:
     * BUY_TICKETS to SHOW_ROUTE, SHOW_ROUTE to SHOW_GANTT, SHOW_GANTT to EDITOR. It returns false
     * in DEFAULT and EDITOR, which onBackPressed takes as the cue to let the activity handle back.
     */
    private boolean purgeState() {
        boolean purged = true;
        switch (currentState) {
            case BUY_TICKETS :
                dismissFareFragment();
                currentState = State.SHOW_ROUTE;
                break;

            case SHOW_ROUTE :
                dismissRouteStepsView();
                currentState = State.SHOW_GANTT;
                break;

            case SHOW_GANTT :
                dismissGanttView();
                currentState = State.EDITOR;
                break;

            default : purged = false;
        }
        return purged;
    }

    /**
     * Repeats single-level purges until the state's value is no higher than the target. From
     * BUY_TICKETS to EDITOR it starts three dismiss animations, one after another without waiting,
     * since each purge updates currentState at once.
     */
    private void purgeState(State upto) {
        while(currentState.getValue() > upto.getValue()) {
            purgeState();
        }
    }

    /**
     * Opens the screen for the given state and records it. DEFAULT and EDITOR open nothing, so
     * they only change the recorded state.
     */
    private void setState(State state) {
        switch (state) {
            case BUY_TICKETS :
                openFareFragment();
                break;

            case SHOW_ROUTE:
                openRouteStepsView();
                break;

            case SHOW_GANTT:
                openGanttView();
                break;

            default:
                break;
        }

        currentState = state;
    }

    /**
     * Rebuilds the screens bottom-up without animating each dismissal, opening every lower level
     * before the saved one. The saved route is drawn again through routeSelected. currentState is
     * not changed, since onCreate already restored it.
     */
    private void restoreState(State state) {
        switch (state) {
            case BUY_TICKETS :
                openGanttView();
                routeSelected(selectedRoute);
                openRouteStepsView();
                openFareFragment();
                break;

            case SHOW_ROUTE:
                openGanttView();
                routeSelected(selectedRoute);
                openRouteStepsView();
                break;

            case SHOW_GANTT:
                openGanttView();
                break;

            case DEFAULT:
            case EDITOR:
                setMode(currentMode, true);
                break;

            default:
                break;
        }
    }

    // Listeners
    GanttView.Callback callbackGanttView = new GanttView.Callback() {
        // A route tapped in the Gantt chart is drawn on the map and the steps pager opened;
        // setCurrentState ignores the tap if the steps screen is already up.
        @Override
        public void onRouteSelected(GMRoute route) {
            routeSelected(route);
            setCurrentState(State.SHOW_ROUTE);
        }
    };

    RouteStepsPagerFragment.CallBack callbackRouteStepsPagerFragment = new RouteStepsPagerFragment.CallBack() {
        // The pager reports that its view exists, and only then is the container slid in. Paging
        // to another route draws that route and filters vehicles again.
        @Override
        public void onViewCreated() {
            displayRouteStepsView();
        }

        @Override
        public void onRouteChange(GMRoute route) {
            routeSelected(route);
        }
    };

    /**
     * Runs on the main handler. It sets mapInitialized first, moves to the current location at
     * zoom 15, and places both endpoint markers at that centre before wrapping each with its text
     * field. Camera and touch listeners then turn map drags into marker placement, acting only in
     * EDITOR with trackCamera raised.
     */
    Runnable mapInitializer = new Runnable() {
        @SuppressWarnings("MissingPermission")
        @Override
        public void run() {
            mapInitialized = true;
            CameraUpdate userPoint = CameraUpdateFactory.newLatLngZoom(mapFragment.getCurrentLocation(), 15);
            map.moveCamera(userPoint);
            lastZoom = map.getCameraPosition().zoom;

            fromMarker = map.addMarker(new MarkerOptions()
                    .position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_start)));
            toMarker = map.addMarker(new MarkerOptions()
                    .position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.info_first_map_end)));
            fromWrap = new PositionWrapper(IFRoutePlanner.this, fromMarker, fromField, IFRoutePlanner.this);
            toWrap = new PositionWrapper(IFRoutePlanner.this, toMarker, toField, IFRoutePlanner.this);

            // add a tracker to start geo coding on map movement idle
            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                // A camera move started in EDITOR counts as a drag and lifts the marker, whatever
                // the reason code reports.
                @Override
                public void onCameraMoveStarted(int reason) {
                    if(currentState == State.EDITOR && trackCamera) {
                        mapInMotion = true;
                        liftMarker();
                    }
                }
            });

            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                // The marker is pinned on idle only when no finger is down; otherwise onRelease
                // pins it. lastZoom keeps the zoom the user chose, for the next silent move.
                @Override
                public void onCameraIdle() {
                    if(currentState == State.EDITOR && trackCamera && mapInMotion) {
                        lastZoom = map.getCameraPosition().zoom;
                        if(!mapTouched) pinMarker();
                        mapInMotion = false;
                    }
                }
            });

            // track touch on map
            mapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
                // A touch only records that a finger is down. A long touch lifts the marker
                // without any camera move, and release pins it unless the camera is still moving.
                @Override
                public void onTouch() {
                    if(currentState == State.EDITOR && trackCamera) {
                        mapTouched = true;
                    }
                }

                @Override
                public void onLongTouch() {
                    if(currentState == State.EDITOR && trackCamera) {
                        liftMarker();
                    }
                }

                @Override
                public void onRelease() {
                    if(currentState == State.EDITOR && trackCamera) {
                        mapTouched = false;
                        if(!mapInMotion) pinMarker();
                    }
                }
            });

            // Route labels and vehicle markers are kept in separate collections, so renderRoute
            // and dismissRouteStepsView can clear route labels without touching vehicles.
            routeMarkerCollection = new MarkerManager(map).newCollection("routeDetails");
            vehicleMarkerCollection = new MarkerManager(map).newCollection("vehicleDetails");

            // After a restart, both wrappers reload their saved data and the saved screens are
            // rebuilt. On a fresh start the start point becomes the current location, its address
            // is fetched, and editing begins on the destination without moving the camera.
            if(isRestored()) {
                fromWrap.restoreFromBundle("fromWrap", getSavedInstanceState());
                toWrap.restoreFromBundle("toWrap", getSavedInstanceState());
                restoreState(currentState);
            } else {
                fromWrap.setPosition(map.getCameraPosition().target);
                fromWrap.fetchAddress();
                setMode(DirectionMode.TO, false);
            }
        }
    };

    /**
     * Each move adds the finger's offset from ACTION_DOWN to the current translations of the map
     * and the sheet. The map is clamped between controlsHeight minus mapHeight and the controls'
     * y. The sheet is clamped between 0 and half the map height minus 50, which is 450 for a 1000
     * px map. Release recomputes zoomPad, and other actions are not consumed.
     */
    private View.OnTouchListener barDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            RelativeLayout fragmentContainer = (RelativeLayout) findViewById(R.id.fragments_container);
            RelativeLayout controls = (RelativeLayout) findViewById(R.id.controls);
            float mapStartY = mapContainer.getTranslationY();
            float fragmentsStartY = fragmentContainer.getTranslationY();
            float dragOffset;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragOffset = event.getY() - moveY;
                    mapContainer.setTranslationY(mapStartY + dragOffset);
                    fragmentContainer.setTranslationY(fragmentsStartY + dragOffset);

                    // map container controls
                    if (mapContainer.getTranslationY() > controls.getY()) {
                        mapContainer.setTranslationY(controls.getY());
                    } else if (mapContainer.getTranslationY() < controls.getMeasuredHeight() - mapContainer.getMeasuredHeight()) {
                        mapContainer.setTranslationY(controls.getMeasuredHeight() - mapContainer.getMeasuredHeight());
                    }

                    // fragment container controls
                    float fCBottomLimit = mapContainer.getMeasuredHeight()/2 - 50;

                    if(fragmentContainer.getTranslationY() > fCBottomLimit) {
                        fragmentContainer.setTranslationY(fCBottomLimit);
                    } else if(fragmentContainer.getTranslationY() < 0) {
                        fragmentContainer.setTranslationY(0);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    zoomPad = (int)(mapContainer.getMeasuredWidth() * zoomPadScale);
                    break;

                default: return false;
            }
            return true;
        }
    };

    /**
     * Taps on positions at or beyond the adapter's current result list are logged and ignored,
     * since the list may have been refiltered since it was drawn.
     */
    private AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            if (position < placesAdapter.getResultList().size()) {
                GoogleAutocompleteResult.GooglePredictionResult result = placesAdapter.getResultList().get(position);
                Log.d(TAG, "Result: " + result);
                listItemClick(result);
            } else {
                Log.i(TAG, "Index " + position + " out of bounds");
            }
        }
    };

    /**
     * The position is checked against the adapter's history size and then read from
     * historyMatches, the list the adapter was built on. The tap is handled like a suggestion tap.
     */
    private AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            if (position < searchHistoryAdapter.getHistory().size()) {
                GoogleAutocompleteResult.GooglePredictionResult result = historyMatches.get(position);
                listItemClick(result);
            } else {
                Log.d(TAG, "Index " + position + " out of bounds");
            }
        }
    };

    //Listeners
    @Override
    public void onMapLoaded() {
        // Keeps the map and schedules the initializer after MILLIS_TO_WAIT. Without Play services
        // nothing is scheduled.
        if(hasPlayServices) {
            map = mapFragment.getGoogleMap();
            mapHandler.postDelayed(mapInitializer, MILLIS_TO_WAIT);
        }
    }

    /**
     * If the location service connects before the map is initialized, the pending delayed run is
     * removed and the initializer is posted to run next.
     */
    @Override
    public void onLocationServiceConnected() {
        if(hasPlayServices && !mapInitialized) {
            mapHandler.removeCallbacks(mapInitializer);
            mapHandler.post(mapInitializer);
        }
    }

    /**
     * Only in DEFAULT or EDITOR, tapping the endpoint that is not being edited switches editing to
     * it and centres the camera there. Any other tap, or any tap in a route screen, reports false,
     * leaving the click unhandled.
     */
    @Override
    public boolean onMarkerClicked(Marker marker) {
        boolean markerHandled = true;

        if (currentState == State.DEFAULT || currentState == State.EDITOR) {
            if (marker.equals(fromMarker) && currentMode != DirectionMode.FROM) {
                setMode(DirectionMode.FROM, true);
            } else if (marker.equals(toMarker) && currentMode != DirectionMode.TO) {
                setMode(DirectionMode.TO, true);
            } else {
                markerHandled = false;
            }
        } else {
            markerHandled = false;
        }

        return markerHandled;
    }

    /**
     * Stores the new settings, relabels the time button, turns map gestures back on and pops the
     * picker. Then one tracker event is sent per mode, with leave-now as the fallback.
     */
    @Override
    public void dateTimeSettingsReceived(RouteTimeSettings settings) {
        timeSettings = settings;
        updateTimeButtonText(settings);
        if(map != null) map.getUiSettings().setAllGesturesEnabled(true);
        popChildFragments();
        switch (timeSettings.getMode()) {
            case ARRIVE_BY:
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_arrive_by);
                break;
            case LEAVE_AT:
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_leave_later);
                break;
            default:
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_route_leave_now);
                break;
        }
    }

    /**
     * Cancelling only restores the map gestures turned off when the picker opened; timeSettings
     * and the button text stay as they were.
     */
    @Override
    public void dateTimePickerCanceled() {
        if(map != null) map.getUiSettings().setAllGesturesEnabled(true);
    }

    /**
     * The header slides the menu out and opens an in-place login. A successful login refreshes the
     * ticket button, which shows once a session key exists.
     */
    @Override
    public View.OnClickListener getHeaderClickListener() {
        return  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.slideOut();
                initLogin(LoginFragment.LoginIntention.IN_PLACE, R.id.loginFragmentContainer, new AuthCallback<APIResponse>() {
                    @Override
                    public void onSuccess(APIResponse response) {
                        refreshTicketManagerButton();
                    }

                    @Override
                    public void onFailure(APIResponse response) {}
                });
            }
        };
    }

    /**
     * A logged-in user gets a refreshed ticket button. Otherwise, with a stored PIN, the loader
     * waits until onReceiveSessionKey reports a session key, then closes and refreshes the button.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(isLoggedIn()) {
            refreshTicketManagerButton();
        } else if(ApplicationSettings.getHasPin(this) && ApplicationSettings.getUserPin(this) != null) {
            registerListener(this);
            showLoader(StringUtil.getString(R.string.please_wait));
        }
    }

    @Override
    public void onDestroy() {
        haltPubNub();
        super.onDestroy();
    }

    /**
     * Back closes the first open layer in this order: the deployed landing menu, a visible login
     * fragment, the autocomplete list, and then one level of the screen stack. Only when none
     * applies does the activity handle back itself.
     */
    @Override
    public void onBackPressed() {
        if(isLandingPage() && menu != null && menu.isDeployed()) {
            menu.slideOut();
        }  else if(lf != null && lf.isVisible()) {
            lf.dismiss();
        }  else if(autoCompleteResultView != null && autoCompleteResultView.getVisibility() == View.VISIBLE) {
            checkAndEnableGetRoute();
            autoCompleteResultView.setVisibility(View.GONE);
        } else if(!purgeState()) {
            super.onBackPressed();
        }
    }

    /**
     * After the Play services dialog, availability is checked again, and init runs if the services
     * can now be used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_INSTALL_PLAYSERVICES) {
            hasPlayServices = hasPlayServices();
            if(hasPlayServices) init();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void navigateBack() {
        safeFinish();
    }

    @Override
    public void onReceiveSessionKey(APIResponse response) {
        cancelLoader();
        refreshTicketManagerButton();
    }

    // IFActivity.Listeners Implementations
    @Override public void onBackIconClicked() {
        onBackPressed();
    }
    @Override public void onCartIconClicked() {}

    /**
     * The bottom button's action depends on the state. In EDITOR it fetches routes. In SHOW_ROUTE
     * it opens fares, first asking a user without a parker id to log in and replaying the click on
     * success. In BUY_TICKETS it adds the chosen fare to the cart. DEFAULT and SHOW_GANTT do
     * nothing.
     */
    @Override
    public void onButtonClicked() {
        switch (currentState) {
            case BUY_TICKETS:
                selectFareFragment.addToCart(true);
                break;

            case SHOW_ROUTE:
                if (ApplicationSettings.getParkerId(this) == null) {

                    initLogin(LoginFragment.LoginIntention.BUY_TICKETS, R.id.loginFragmentContainer, new AuthCallback<APIResponse>() {
                        @Override public void onSuccess(APIResponse response) {
                            bottomBarButton.performClick();
                        }
                        @Override public void onFailure(APIResponse response) {}
                    });

                } else {
                    setCurrentState(State.BUY_TICKETS);
                }
                break;

            case EDITOR:
                fetchRoutes(timeSettings);
                sendTrackerEvent(R.string.ga_category_routes, R.string.ga_action_fetch_route);
                break;

            case DEFAULT:
                break;

            case SHOW_GANTT:
                break;
        }
    }

    @Override
    public void onMenuIconClicked() {}

    //IFActivity.Navigation Implementations
    @Override
    public void ifActivityMenuTarget() {
        // Choosing this screen from the menu closes every route screen above the editor.
        purgeState(State.EDITOR);
    }

    /**
     * Routes are saved as JSON and the selected route as its index. State and mode are saved as
     * their integer values, and each wrapper under its own key. onCreate and mapInitializer read
     * these same keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String currentRoutesJSON = currentRoutes == null ? null : gson.toJson(currentRoutes, GMRoute[].class);
        int selectedRouteIndex = selectedRoute == null ? -1 : Arrays.asList(currentRoutes).indexOf(selectedRoute);

        outState.putString("currentRoutes", currentRoutesJSON);
        outState.putInt("selectedRouteINDEX", selectedRouteIndex);

        if(currentState != null) outState.putInt("currentState", currentState.getValue());
        if(currentMode != null) outState.putInt("currentMode", currentMode.getValue());

        if(fromWrap != null) fromWrap.dumpToBundle("fromWrap", outState);
        if(toWrap != null) toWrap.dumpToBundle("toWrap", outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Values follow the depth of the screen stack, which purgeState(State) relies on when it
     * compares them. forValue maps any unknown value to DEFAULT, so a missing saved value restores
     * the default screen.
     */
    private enum State {
        DEFAULT(0),
        EDITOR(1),
        SHOW_GANTT(2),
        SHOW_ROUTE(3),
        BUY_TICKETS(4);

        private int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static State forValue(int value) {
            State state;
            switch (value) {
                case 1 :
                    state = EDITOR;
                    break;

                case 2 :
                    state = SHOW_GANTT;
                    break;

                case 3 :
                    state = SHOW_ROUTE;
                    break;

                case 4 :
                    state = BUY_TICKETS;
                    break;

                default :
                    state = DEFAULT;
                    break;
            }

            return state;
        }
    }

    /**
     * Integer form of the mode for the saved-state bundle. forValue maps anything other than 1 or
     * 2 to NONE.
     */
    private enum DirectionMode {
        NONE(0),
        FROM(1),
        TO(2);

        private int value;

        DirectionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DirectionMode forValue(int value) {
            DirectionMode mode;
            switch (value) {
                case 1 :
                    mode = FROM;
                    break;

                case 2 :
                    mode = TO;
                    break;

                default :
                    mode = NONE;
                    break;
            }

            return mode;
        }
    }
}
