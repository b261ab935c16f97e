/*
 * Shows one transit route as a list of steps, with its leaving time, duration and arrival time.
 * onCreateView takes the route from the hosting activity by index, or from JSON in the arguments.
 * onViewCreated falls back to the saved-state JSON, binds the views in initUI, then fills the
 * shared steps list in buildRouteStepsForRoute, which the adapter displays. onSaveInstanceState
 * writes the route back under the same "route_json" key that the restore path reads. The list
 * mixes the route's own steps with stop, waiting and arrival steps built here.
 */
package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.adapters.RouteStepsAdapter;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;

import java.util.ArrayList;

public class RouteStepsFragment extends Fragment {

    /**
     * Must be set by the time onViewCreated reaches initUI, which dereferences it along with its
     * first leg.
     */
    GMRoute route;
    /**
     * The adapter holds this exact list instance, so buildRouteStepsForRoute appends to it rather
     * than replacing it.
     */
    ArrayList<GMRoute.Step> steps = new ArrayList<GMRoute.Step>();
    RouteStepsAdapter adapter;

    ListView stepList;
    TextView routeDetails;
    TextView leavingTime;
    TextView routeDuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        Bundle bundle = getArguments();
        // An "id" argument, as the pager supplies, wins over "route_json"; getArguments() is
        // dereferenced, so the fragment must be created with arguments.
        if (bundle.containsKey("id")) {
            int routeIndex = bundle.getInt("id");
            // The hosting activity must implement IFRoutePlanner for this cast.
            route = ((IFRoutePlanner) getActivity()).getRouteFor(routeIndex);
        } else if (bundle.containsKey("route_json")) {
            Gson gson = new Gson();
            route = gson.fromJson(bundle.getString("route_json"), GMRoute.class);
        }
        v = inflater.inflate(R.layout.fragment_transit_route_steps, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state is read only when neither argument key produced a route.
        if (route == null) {
            if (savedInstanceState != null) {
                String resultJson = savedInstanceState.getString("route_json", null);
                if (resultJson != null) {
                    route = new Gson().fromJson(resultJson, GMRoute.class);
                }
            }
        }

        // The adapter wraps the same list that buildRouteStepsForRoute appends to. It is emptied
        // first, as the view may be recreated on this same instance. initUI must run first
        // because the build writes into routeDetails.
        steps.clear();
        adapter = new RouteStepsAdapter(getActivity(), R.layout.route_step_list_item, steps);
        initUI();
        initListView();
        buildRouteStepsForRoute(this.route);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        if (route != null) {
            String json = new Gson().toJson(this.route, GMRoute.class);
            out.putString("route_json", json);
        }
        super.onSaveInstanceState(out);
    }

    private void initUI() {
        stepList = (ListView) getView().findViewById(R.id.stepsList);
        routeDetails = (TextView) getView().findViewById(R.id.routeDetails);
        leavingTime = (TextView) getView().findViewById(R.id.leavingTime);
        routeDuration = (TextView) getView().findViewById(R.id.routeDuration);

        // Only the first leg's departure time is shown as the leaving time.
        if (route.getLegs()[0].getDepartureTime() != null) {
            String departureText = route.getLegs()[0].getDepartureTime().getText();
            departureText = departureText.toUpperCase();
            // Puts a space before the last two characters, e.g. "8:05pm" becomes "8:05PM" and then
            // "8:05 PM"; the text needs at least two characters.
            departureText = new StringBuilder(departureText).insert(departureText.length() - 2, " ").toString();
            leavingTime.setText(departureText);
        }
        // Integer division of the duration in seconds, e.g. 1799 gives "29 mins".
        routeDuration.setText(Long.toString(route.getDuration() / 60) + " mins");
    }

    private void initListView() {
        stepList.setAdapter(adapter);

        // With no divider and zero height, the step rows sit flush against each other.
        stepList.setDivider(null);
        stepList.setDividerHeight(0);
    }

    /**
     * Walks each leg with a running clock in seconds that starts at the leg's departure time. Each
     * step is appended, and a transit step with an arrival stop is followed by a "TRANSIT STOP"
     * step. The step's duration is then added to the clock. Before a following transit step, any
     * gap up to that vehicle's departure becomes a "WAITING" step. The last leg ends with an
     * "ARRIVAL" step, whose time is also written to routeDetails.
     */
    public void buildRouteStepsForRoute(GMRoute route) {
        long currentTimeSeconds = 0;
        // Counts every leg, including skipped ones, so the arrival step is added only when the
        // last leg in the array has a departure time.
        int i = 0;

        //Building route steps:
        //there are three different props we are looking at:
        // 1. we are walking
        // 2. we are waiting
        // 3. we are riding
        //----------------------------------------------------------------
        for (GMRoute.Leg leg : route.getLegs()) {
            //Legs without a departure time are skipped
            if (leg.getDepartureTime() != null) {
                currentTimeSeconds = leg.getDepartureTime().getValue();
                for (int j = 0; j < leg.getSteps().length; j++) {
                    GMRoute.Step step = leg.getSteps()[j];
                    steps.add(step);
                    if (step.getTravelMode().equals("TRANSIT") && step.getTransitDetails() != null && step.getTransitDetails().getArrivalStop() != null) {
                        GMRoute.Stop destination = step.getTransitDetails().getArrivalStop();
                        // The stop step carries no duration of its own and reuses the ride's
                        // transit details object.
                        GMRoute.Step stepStop = route.new Step();
                        stepStop.setTravelMode("TRANSIT STOP");
                        stepStop.setHtmlInstructions(StringUtil.getString(R.string.info_first_route_overview_stop, destination.getName()));
                        stepStop.setTransitDetails(step.getTransitDetails());
                        steps.add(stepStop);
                    }
                    currentTimeSeconds += step.getDuration().getValue();

                    //If the next step is a transit step we might need to wait
                    if (j + 1 < leg.getSteps().length && leg.getSteps()[j + 1].getTravelMode().equals("TRANSIT")) {
                        // Assumes the next transit step has transit details with a departure time.
                        long nextVehicleDepartureTime = leg.getSteps()[j + 1].getTransitDetails().getDepartureTime().getValue();
                        if (nextVehicleDepartureTime > currentTimeSeconds) {
                            long waitingTimeSeconds = (nextVehicleDepartureTime - currentTimeSeconds);
                            String waitingTimeText;
                            // E.g. a 45 s wait reads as "less than a minute", while 150 s gives
                            // "2.5" plus the short-minutes unit. String.format uses the default
                            // locale, so the decimal separator can vary.
                            if (waitingTimeSeconds / 60.0f < 1) {
                                waitingTimeText = StringUtil.getString(R.string.info_first_route_overview_less_than_a_minute);
                            } else {
                                waitingTimeText = String.format("%.1f", (waitingTimeSeconds / 60.0f)) + " " + StringUtil.getString(R.string.short_minutes);
                            }

                            GMRoute.Step stepWait = route.new Step();
                            stepWait.setTravelMode("WAITING");
                            stepWait.setHtmlInstructions(StringUtil.getString(R.string.info_first_route_overview_wait));

                            GMRoute.Duration waitDuration = route.new Duration();
                            waitDuration.setValue((int) waitingTimeSeconds);
                            waitDuration.setText(waitingTimeText);
                            stepWait.setDuration(waitDuration);
                            steps.add(stepWait);
                            // The clock now equals the next vehicle's departure, so later waits
                            // are measured from there.
                            currentTimeSeconds += waitingTimeSeconds;
                        }
                    }
                }

                //If this is the last leg, add a last step saying you arrive at your final destination
                if (i == route.getLegs().length - 1) {
                    GMRoute.Step stepArrival = route.new Step();
                    // Formatted like the leaving time: upper-cased, with a space before the last
                    // two characters.
                    String time = leg.getArrivalTime().getText();
                    time = time.toUpperCase();
                    time = new StringBuilder(time).insert(time.length() - 2, " ").toString();
                    stepArrival.setHtmlInstructions(StringUtil.getString(R.string.info_first_route_overview_arrival) + " " + time);
                    stepArrival.setTravelMode("ARRIVAL");
                    routeDetails.setText(StringUtil.getString(R.string.info_first_route_overview_arriving_at) + " " + time);
                    steps.add(stepArrival);
                }
            }
            i++;
        }

        // Called once after all appends so the list redraws with the finished steps.
        adapter.notifyDataSetChanged();
    }

    public void setRoute(GMRoute route) {
        this.route = route;
    }

    public GMRoute getRoute() {
        return this.route;
    }

    public ArrayList<GMRoute.Step> getSteps() {
        return this.steps;
    }

    /**
     * The adapter wraps whichever list this field holds when onViewCreated runs, and onViewCreated
     * clears that list first.
     */
    public void setSteps(ArrayList<GMRoute.Step> steps) {
        this.steps = steps;
    }

}
