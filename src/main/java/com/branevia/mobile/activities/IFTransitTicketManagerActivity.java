/*
 * Shows the user's transit tickets in two lists and lets them pick unused ones to activate. On
 * resume, or once a session key arrives if the user was not logged in, a worker thread fetches
 * sessions from Parker. Under the activity lock it groups them by the id of each session's first
 * ticket: INACTIVE sessions go to the inactive group, ACTIVE and EXPIRED to the active one. The UI
 * thread then copies those groups into the adapters' lists. Tapping an inactive row changes that
 * type's chosen quantity and the running total that drives the bottom button and the clear bar.
 * The bottom button checks the chosen types, may show a restriction dialog, then a confirm dialog,
 * and finally sends one activation request on a worker thread.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.TicketManagerAdapter;
import com.branevia.mobile.adapters.TicketManagerConfirmAdapter;
import com.branevia.mobile.adapters.TicketManagerRestrictionAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.transit.utils.TicketType;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own Navigation and Listeners callback: toolbar and bottom-bar events arrive
 * through the on...Clicked methods, and a new session key arrives through onReceiveSessionKey.
 */
@SuppressLint("UseSparseArrays")
public class IFTransitTicketManagerActivity extends IFActivity implements
        IFActivity.Navigation, IFActivity.Listeners {

    private static final String TAG = "IFTransitTicketManagerActivity";
    ListView activeTicketList;
    ListView inactiveTicketList;
    /**
     * Maps a ticket id, parsed from a session's first ticket, to the index of its TicketType in
     * the active group. classifySessions fills it in step with the holder, so the indices match
     * the list once the holder is copied across in order.
     */
    SparseArray<Integer> activeTicketMap;
    /**
     * Backing list of activeTicketAdapter; it is cleared and refilled only inside the runnable
     * that loadSessionData posts to the UI thread.
     */
    ArrayList<TicketType> activeTicketTypes;
    /**
     * Looked up by updateCounter to find the tapped type from the numeric tag on the row.
     */
    SparseArray<Integer> inactiveTicketMap;
    ArrayList<TicketType> inactiveTicketTypes;
    TicketManagerAdapter activeTicketAdapter;
    TicketManagerAdapter inactiveTicketAdapter;
    /**
     * Built on the loader thread, then read and set to null by the UI runnable; null means no load
     * is waiting to be shown.
     */
    ArrayList<TicketType> tempActiveHolder;
    ArrayList<TicketType> tempInactiveHolder;
    /**
     * Sum of the chosen quantities over the inactive types. It is reset to 0 by clearSelection and
     * by every load.
     */
    int netSelected;
    /**
     * Base label for the bottom button; when anything is selected, the count is added in
     * parentheses.
     */
    String DEFAULT_USE_BUTTON_TEXT;
    Button use;
    RelativeLayout clear;
    RelativeLayout activeWrap;
    RelativeLayout inactiveWrap;
    RelativeLayout purchaseTicketsBar;
    /**
     * Request entries rebuilt on each showDialogue. handleSuccess also uses its length to lower
     * the cached inactive count.
     */
    JSONArray chosenTickets;
    ArrayList<TicketType> chosenAndEligible;
    ArrayList<TicketType> chosenAndIneligible;
    TextView noTicketsMessage;

    /**
     * One dialogue object serves both the restriction dialog and the confirm dialog, so the
     * restriction dialog's OK button can move straight on to the confirm dialog.
     */
    private IFDialogue dialogue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_transit_ticket_manager);

        // A landing page gets the back-only style and the default appearance; any other launch
        // gets the back-plus-bottom-button style and slides in.
        initUI(
                isLandingPage() ? STYLE_BACK : STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY,
                IFToolBox.getString(this,
                        R.string.info_first_ticket_wallet_activity_title),
                IFToolBox.getString(this,
                        R.string.info_first_ticket_wallet_use_now),
                isLandingPage(), this);
        setAppearance(isLandingPage() ? APPEAR_DEFAULT : APPEAR_SLIDE);

        // Runs before initComponents and touches only the window decor. Session loading waits for
        // onResume, which comes after onCreate, so the maps and adapters already exist by then.
        getIntentData();
        initComponents();
    }

    /**
     * Shows a success toast only when an "id" extra is present and "numberoftickets" is above
     * zero. The format string receives the count first, then the id.
     */
    private void getIntentData() {
        final Intent launcher = getIntent();
        String transId = launcher.getStringExtra("id");
        int num = launcher.getIntExtra("numberoftickets", 0);
        if (transId != null && num > 0)
            PToaster.makeToast(
                    this,
                    (ViewGroup) getWindow().getDecorView(),
                    String.format(
                            StringUtil
                                    .getString(R.string.info_first_purchase_success_toast),
                            num, transId), PToaster.ToastType.SUCCESS);
    }

    /**
     * Initializes the UI components
     */
    public void initComponents() {
        // With nothing selected, the updateUseButton call below shows the plain label, disables
        // the button and slides the clear bar away.
        netSelected = 0;
        DEFAULT_USE_BUTTON_TEXT = IFToolBox.getString(this,
                R.string.info_first_ticket_wallet_use_now);
        use = getBottomBarButton();
        clear = (RelativeLayout) findViewById(R.id.clearSelectionContainer);

        activeWrap = (RelativeLayout) findViewById(R.id.activeWrap);
        inactiveWrap = (RelativeLayout) findViewById(R.id.inActiveWrap);

        activeTicketList = (ListView) findViewById(R.id.activeTicketList);
        inactiveTicketList = (ListView) findViewById(R.id.inActiveTicketList);
        activeTicketMap = new SparseArray<Integer>();
        activeTicketTypes = new ArrayList<TicketType>();
        // Each adapter wraps the same list object that loads later clear and refill, so
        // notifyDataSetChanged is enough to redraw the rows.
        activeTicketAdapter = new TicketManagerAdapter(this,
                R.layout.transit_ticket_manager_list_item, activeTicketTypes,
                true);
        noTicketsMessage = (TextView) findViewById(R.id.no_tickets_found);

        inactiveTicketMap = new SparseArray<Integer>();
        inactiveTicketTypes = new ArrayList<TicketType>();
        inactiveTicketAdapter = new TicketManagerAdapter(this,
                R.layout.transit_ticket_manager_list_item, inactiveTicketTypes,
                false);

        // Both click handlers read the clicked row view's tag rather than the position: active
        // rows open a session screen, inactive rows change the selection count.
        activeTicketList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> l, View v, int pos,
                            long id) {
                        openTicket(v);
                    }
                });

        inactiveTicketList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> l, View v, int pos,
                            long id) {
                        updateCounter(v);
                    }
                });

        activeTicketList.setAdapter(activeTicketAdapter);
        inactiveTicketList.setAdapter(inactiveTicketAdapter);

        dialogue = getDefaultIFDialogue();
        purchaseTicketsBar = (RelativeLayout) findViewById(R.id.ticket_manager_bar);
        updateUseButton();
        // Both sections start hidden. The load runnable shows each section only if its list ends
        // up with at least one type.
        activeWrap.setVisibility(View.GONE);
        inactiveWrap.setVisibility(View.GONE);
    }

    private void openTicket(View v) {
        // The tag string is passed as the "id" extra that IFTransitSessionActivity receives.
        String tag = v.getTag().toString();
        if (tag != null) {
            PLog.e(TAG, "tag tag" + tag);
            Intent intent = new Intent(this, IFTransitSessionActivity.class);
            intent.putExtra("id", tag);
            startActivity(intent);
        }
    }

    /**
     * Turns the tag into a ticket id. A tag that is not a number, or an id missing from
     * inactiveTicketMap, is ignored without any message.
     */
    private void updateCounter(View v) {
        String tag = v.getTag().toString();
        if (tag != null) {
            int ticket_id;
            try {
                ticket_id = Integer.parseInt(tag);
            } catch (Exception e) {
                return;
            }
            final Integer typeIndex = inactiveTicketMap.get(ticket_id);
            if (typeIndex != null) {
                // Locks the same monitor as the loader thread, which resets netSelected and
                // rebuilds the maps.
                synchronized (this) {
                    TicketType type = inactiveTicketTypes.get(typeIndex);
                    // Removes the old quantity and adds the new one, so netSelected follows any
                    // change useTicket makes. For example, a total of 3 with this type at 1, which
                    // useTicket raises to 2, becomes 3 - 1 + 2 = 4.
                    netSelected -= type.getChosenQuantity();
                    type.useTicket();
                    netSelected += type.getChosenQuantity();
                    inactiveTicketTypes.set(typeIndex, type);
                    inactiveTicketAdapter.notifyDataSetChanged();
                    this.updateUseButton();
                }
            }
        }
    }

    /**
     * A total of 0 restores the plain label, disables the button and starts the hide animation,
     * even if the bar is already hidden. A total of 3 gives the label plus " (3)", enables the
     * button and slides the bar in if it is not visible.
     */
    private void updateUseButton() {
        String use_button_text = DEFAULT_USE_BUTTON_TEXT;
        if (netSelected == 0) {
            use.setText(use_button_text);
            disableUseButton();
            hideClearSelection();
        } else {
            use_button_text = use_button_text + " (" + netSelected + ")";
            use.setText(use_button_text);
            enableUseButton();
            if (netSelected > 0 && clear.getVisibility() != View.VISIBLE) {
                displayClearSelection();
            }
        }
    }

    private void displayClearSelection() {
        // Stops any animation still running on the bar, then slides it from its measured height
        // back to 0 over 200 ms.
        clear.clearAnimation();
        clear.setVisibility(View.VISIBLE);
        ObjectAnimator o = ObjectAnimator.ofFloat(clear, "translationY",
                (float) clear.getMeasuredHeight(), 0f);
        o.setDuration(200);
        o.start();
    }

    /**
     * Slides the bar down by its own height. The decision is made only when the animation ends: if
     * something was selected in the meantime the bar slides back in, otherwise it becomes GONE.
     */
    private void hideClearSelection() {
        ObjectAnimator o = ObjectAnimator.ofFloat(clear, "translationY", 0f,
                clear.getMeasuredHeight());
        o.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (netSelected > 0) {
                    displayClearSelection();
                } else
                    clear.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        o.setDuration(200);
        o.start();
    }

    /**
     * Has the single-View signature that a layout onClick attribute calls. It sets the total to 0,
     * resets the selection on every inactive type and redraws the list.
     */
    public void clearSelection(View v) {
        synchronized (this) {
            netSelected = 0;
            TicketType.resetSelection(inactiveTicketTypes);
            inactiveTicketAdapter.notifyDataSetChanged();
            updateUseButton();
            PLog.i(TAG, "Selection cleared");
        }
    }

    /**
     * The loader is shown on the UI thread before the worker starts. Any exception on the worker,
     * including a bad ticket id thrown from classifySessions, is logged and shown as a technical
     * error.
     */
    private void loadSessionData() {
        showLoader(StringUtil.getString(R.string.loading));
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    TransitSession[] sessions = Parker.getSessions();
                    // clear maps
                    synchronized (IFTransitTicketManagerActivity.this) {
                        netSelected = 0;
                        activeTicketMap.clear();
                        tempActiveHolder = new ArrayList<TicketType>();
                        inactiveTicketMap.clear();
                        tempInactiveHolder = new ArrayList<TicketType>();
                        if (sessions == null || sessions.length == 0) {
                            // With no sessions, only the empty-state text and the purchase bar are
                            // shown; the lists already on screen are not changed.
                            handleNoTicketFound();
                            return;
                        }
                        for (TransitSession session : sessions) {
                            // A status other than INACTIVE, ACTIVE or EXPIRED puts the session in
                            // neither group.
                            switch (session.getStatus()) {
                            case INACTIVE:
                                classifySessions(session, tempInactiveHolder,
                                        inactiveTicketMap);
                                break;
                            case ACTIVE:
                            case EXPIRED:
                                classifySessions(session, tempActiveHolder,
                                        activeTicketMap);
                                break;
                            }
                        }

                        // The adapters' lists are replaced on the UI thread because the adapters
                        // redraw from them there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                synchronized (IFTransitTicketManagerActivity.this) {
                                    // Loads share the holders: an earlier update may already have
                                    // shown what a later load put in them, and nulled them.
                                    if (tempActiveHolder == null) {
                                        return;
                                    }
                                    noTicketsMessage.setVisibility(View.GONE);
                                    activeTicketTypes.clear();
                                    activeTicketTypes.addAll(tempActiveHolder);
                                    activeTicketAdapter.notifyDataSetChanged();
                                    activeWrap
                                            .setVisibility(activeTicketTypes
                                                    .size() > 0 ? View.VISIBLE
                                                    : View.GONE);

                                    inactiveTicketTypes.clear();
                                    inactiveTicketTypes
                                            .addAll(tempInactiveHolder);
                                    inactiveTicketAdapter
                                            .notifyDataSetChanged();
                                    inactiveWrap
                                            .setVisibility(inactiveTicketTypes
                                                    .size() > 0 ? View.VISIBLE
                                                    : View.GONE);
                                    // Marks this load as shown, so a later runnable whose data was
                                    // already copied here returns early.
                                    tempActiveHolder = null;
                                    tempInactiveHolder = null;
                                    cancelLoader();
                                    // Redraws the button with the total the worker set back to 0.
                                    updateUseButton();
                                    LandingPage
                                            .showLandingTip(IFTransitTicketManagerActivity.this);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    PLog.e(TAG,
                            "Error while loading Session data : "
                                    + e.getMessage());
                    showError(ERROR_TECHNICAL);
                }
            }
        });
        t.start();
    }

    /**
     * Groups sessions by their first ticket's id. The first session with a given id creates a
     * TicketType from its fare id, fare name and that ticket, and records the current list size as
     * its index; later sessions are added to that type. For example, ticket ids 7, 9, 7 give the
     * map {7:0, 9:1}, with type 7 holding two sessions.
     */
    private void classifySessions(TransitSession session,
            ArrayList<TicketType> ticketTypes, SparseArray<Integer> typeMap) {
        Ticket ticket = session.getTickets()[0];
        int ticket_id = Integer.parseInt(ticket.getId());
        final Integer typeIndex = typeMap.get(ticket_id);

        if (typeIndex == null) {
            TicketType type = new TicketType(session.getFareId(),
                    session.getFareName(), ticket);
            type.addTicket(session);
            typeMap.put(ticket_id, ticketTypes.size());
            ticketTypes.add(type);
        } else {
            TicketType type = ticketTypes.get(typeIndex);
            type.addTicket(session);
            ticketTypes.set(typeIndex, type);
        }
    }

    /**
     * Moves to the UI thread to close the loader, show the no-tickets text and slide in the
     * purchase bar.
     */
    private void handleNoTicketFound() {
        runOnUiThread(new Runnable() {

            public void run() {
                cancelLoader();
                noTicketsMessage.setVisibility(View.VISIBLE);
                PLog.e(TAG, "No tickets found!!");
                displayTicketManagerBar();
            }
        });

    }

    /**
     * Slides the purchase bar up from one bar-height below over 750 ms, easing in and out. When
     * the animation ends, the bar is brought to the front so it draws above its siblings.
     */
    private void displayTicketManagerBar() {
        purchaseTicketsBar.setVisibility(View.VISIBLE);
        ObjectAnimator o = ObjectAnimator.ofFloat(purchaseTicketsBar,
                "translationY",
                (float) purchaseTicketsBar.getMeasuredHeight(), 0f);
        o.setDuration(750);
        Log.i("Ticket bar height", Float.toString(purchaseTicketsBar
                .getMeasuredHeight()));
        o.setInterpolator(new AccelerateDecelerateInterpolator());
        o.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                purchaseTicketsBar.bringToFront();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        o.start();
    }

    /**
     * Changes state only when the button is disabled; enabled means full opacity.
     */
    private void enableUseButton() {
        if (!use.isEnabled()) {
            use.setEnabled(true);
            use.setAlpha(1.0f);
        }
    }

    /**
     * Changes state only when the button is enabled; disabled means half opacity.
     */
    private void disableUseButton() {
        if (use.isEnabled()) {
            use.setEnabled(false);
            use.setAlpha(0.5f);
        }
    }

    /**
     * Rebuilds all three selections each time. For example, type A with 2 chosen that can be used
     * now and type B with 1 chosen that cannot give two request entries, eligible [A] and
     * ineligible [B]. The restriction dialog is shown first, and its OK leads to the confirm
     * dialog for A. With nothing chosen, no dialog appears.
     */
    public void showDialogue() {
        chosenTickets = new JSONArray();
        chosenAndEligible = new ArrayList<TicketType>();
        chosenAndIneligible = new ArrayList<TicketType>();
        for (TicketType type : inactiveTicketTypes) {
            if (type.getChosenQuantity() > 0) {
                addTicketToArray(type);
            }
        }
        if (chosenAndIneligible.size() > 0) {
            showUsageRestriction();
        } else if (chosenAndEligible.size() > 0) {
            showConfirmDialogue();
        }
    }

    /**
     * Reuses the confirm template: the list shows the ineligible types and the text below it is
     * hidden. OK moves on to confirmation only if some chosen types are eligible; otherwise it
     * dismisses the dialog.
     */
    public void showUsageRestriction() {
        RelativeLayout layout = (RelativeLayout) View.inflate(this,
                R.layout.transit_ticket_manager_confirm_template, null);
        TextView preMsg = (TextView) layout.findViewById(R.id.preMsg);
        ListView list = (ListView) layout.findViewById(R.id.list);
        TextView postMsg = (TextView) layout.findViewById(R.id.postMsg);
        Button okBtn = (Button) layout.findViewById(R.id.okButton);

        preMsg.setText(StringUtil
                .getString(R.string.transit_tickets_not_allowed_message));
        list.setAdapter(new TicketManagerRestrictionAdapter(this,
                R.layout.transit_ticket_manager_restricted_ticket_item,
                chosenAndIneligible));
        postMsg.setText("");
        postMsg.setVisibility(View.GONE);
        okBtn.setText(StringUtil.getString(R.string.transit_ok_button_text));
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chosenAndEligible.size() > 0) {
                    showConfirmDialogue();
                } else {
                    dialogue.dismiss();
                }
            }
        });
        dialogue.newDialogue(
                StringUtil
                        .getString(R.string.transit_tickets_not_allowed_title),
                layout, IFDialogue.DIALOGUE_DEFAULT);
    }

    /**
     * Lists the eligible types with a warning under them. OK dismisses the dialog and sends the
     * activation.
     */
    public void showConfirmDialogue() {
        RelativeLayout layout = (RelativeLayout) View.inflate(this,
                R.layout.transit_ticket_manager_confirm_template, null);
        TextView preMsg = (TextView) layout.findViewById(R.id.preMsg);
        ListView list = (ListView) layout.findViewById(R.id.list);
        TextView postMsg = (TextView) layout.findViewById(R.id.postMsg);
        Button okBtn = (Button) layout.findViewById(R.id.okButton);

        preMsg.setText(StringUtil
                .getString(R.string.info_first_ticket_wallet_confirm_msg));

        list.setAdapter(new TicketManagerConfirmAdapter(this,
                R.layout.transit_ticket_manager_list_item, chosenAndEligible));

        postMsg.setText(StringUtil
                .getString(R.string.info_first_ticket_wallet_confirm_warning));

        okBtn.setText(StringUtil
                .getString(R.string.info_first_ticket_wallet_confirm_button));

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogue.dismiss();
                startRides();
            }
        });

        dialogue.newDialogue(
                StringUtil
                        .getString(R.string.info_first_ticket_wallet_confirm_title),
                layout, IFDialogue.DIALOGUE_DEFAULT);
    }

    /**
     * Does nothing when no request entries were built. The request body holds the entries under
     * "tickets" and the phone details under "phonedetailjson", and it is sent as the single string
     * parameter "jsonParams".
     */
    private void startRides() {

        if (chosenTickets.length() != 0) {

            getLastKnownLocation();

            showLoader(StringUtil.getString(R.string.transit_start_session));

            PLog.i(TAG, "Requesting to activate :: " + chosenTickets.toString());

            final JSONObject reqJSON = new JSONObject();
            try {
                reqJSON.put("tickets", chosenTickets);
                reqJSON.put("phonedetailjson", ViewUtils.getPhoneDetails());
            } catch (Exception e) {
                // If building the body fails, this is only logged, and the request still goes out
                // with whatever was added.
                PLog.e(TAG, "startRides : error while creating req json");
            }

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("jsonParams", reqJSON.toString());
                    APIResponse response = API.callApiFunction(
                            "startdelayedriding", params,
                            ApplicationSettings
                                    .getSessionKey(IFTransitTicketManagerActivity.this
                                            .getApplicationContext()));
                    // Runs on the worker thread; parseServerResponse itself moves to the UI thread
                    // on success.
                    IFTransitTicketManagerActivity.this
                            .parseServerResponse(response);
                }
            });
            t.start();

        }
    }

    /**
     * Success requires "status" to equal a boxed Integer 200. A non-200 status logs the error
     * code. A missing or non-numeric error code, or a null response, throws into the catch block,
     * so every failure ends in the same technical error.
     */
    private void parseServerResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        try {
            if (jsonResponse.get("status").equals(200)) {
                sendTrackerEvent(R.string.ga_category_ticket,
                        R.string.ga_action_activated);
                handleSuccess();
            } else {
                PLog.i(TAG,
                        "error code received: "
                                + Integer.parseInt(jsonResponse.get(
                                        "errorcode").toString()));
                handleErrors();
            }
        } catch (Exception e) {
            handleErrors();
        }
    }

    /**
     * Runs on the UI thread. It closes the loader, adjusts the menu badge if a "ticketManager"
     * item exists, and invalidates Parker's session info. It then opens the session screen with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above that screen if it is already in
     * the back stack.
     */
    private void handleSuccess() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                cancelLoader();
                InfoFirstMenuItem i = InfoFirstMenuItems.itemMap
                        .get("ticketManager");
                if (i != null) {
                    // Lowers the cached inactive count by the number just activated: 5 inactive
                    // with 2 activated leaves 3 on the menu badge.
                    int inactiveTicketCount = Parker.getInactiveSessionCount()
                            - chosenTickets.length();
                    Parker.setInactiveSessionCount(inactiveTicketCount);
                    i.setCount(inactiveTicketCount);
                    // The menu is reloaded only if this activity has one.
                    if (IFTransitTicketManagerActivity.this.getMenu() != null) {
                        IFTransitTicketManagerActivity.this.getMenu().reload(
                                IFTransitTicketManagerActivity.this);
                    }
                }
                Parker.invalidateSessionInfo();
                Intent intent = new Intent(IFTransitTicketManagerActivity.this,
                        IFTransitSessionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Every failure path shows the same technical error screen.
     */
    private void handleErrors() {
        showError(ERROR_TECHNICAL);
    }

    /**
     * Eligibility is decided once for the whole type from its sample ticket. An eligible type adds
     * one request entry per chosen session, taken from the first getChosenQuantity sessions; an
     * ineligible type adds none. Returns whether the type was eligible.
     */
    private boolean addTicketToArray(TicketType type) {
        // Each entry carries the purchase id, the PT ticket id and the fare id. A failed put skips
        // only that entry, and the type still counts as eligible.
        Ticket sample = type.getSampleTicket();
        if (sample.canBeUsedNow()) {
            for (int j = 0; j < type.getChosenQuantity(); j++) {
                TransitSession session = type.getTicketSession(j);
                JSONObject entry = new JSONObject();
                try {
                    entry.put("ticketspurchase_id",
                            session.getTicketPurchaseId());
                    entry.put("ticketspurchase_ptticket_id",
                            session.getTicketPurchasePTTicketId());
                    entry.put("fare_id", session.getFareId());
                    chosenTickets.put(entry);
                } catch (Exception e) {
                    PLog.e(TAG, "Error while adding tickets : " + e.getMessage());
                }
            }
            chosenAndEligible.add(type);
            return true;
        } else {
            chosenAndIneligible.add(type);
            return false;
        }
    }

    /**
     * Reloads on every resume, so coming back from another screen refreshes the lists. If the user
     * is not logged in, the activity registers itself and waits with a loader until
     * onReceiveSessionKey loads.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isLoggedIn()) {
            loadSessionData();
        } else {
            registerListener(this);
            showLoader(StringUtil.getString(R.string.please_wait));
        }
    }

    /**
     * The response is not inspected; loading goes ahead once any key response arrives.
     */
    @Override
    public void onReceiveSessionKey(APIResponse response) {
        cancelLoader();
        loadSessionData();
    }

    @Override
    public void navigateBack() {
        // Leaves this screen through safeFinish.
        safeFinish();
    }

    @Override
    public void onBackIconClicked() {
        // The toolbar back icon behaves the same as back navigation.
        this.navigateBack();
    }

    /**
     * The cart icon has no action on this screen.
     */
    @Override
    public void onCartIconClicked() {
    }

    /**
     * The bottom "use" button starts the eligibility and confirmation flow.
     */
    @Override
    public void onButtonClicked() {
        this.showDialogue();
    }

    /**
     * The menu icon has no action on this screen.
     */
    @Override
    public void onMenuIconClicked() {
    }

    /**
     * Opens fare selection. This screen stays in the back stack only when it is the landing page;
     * otherwise it finishes.
     */
    public void goToSelectFare(View v) {
        Intent i = new Intent(this, IFSelectFareActivity.class);
        this.startActivity(i);
        if (!isLandingPage())
            finish();
    }

    /**
     * Redraws only the active rows, under the activity lock, and skips this while the adapter is
     * still null.
     */
    @Override
    public void onInvalidate() {
        super.onInvalidate();
        synchronized (this) {
            if (activeTicketAdapter != null) {
                activeTicketAdapter.notifyDataSetChanged();
            }
        }
    }
}
