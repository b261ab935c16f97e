/*
 * Renders the steps of a GMRoute as list rows, using a separate row layout for ARRIVAL steps.
 * getItemViewType and getViewTypeCount split rows into two kinds, so a recycled view is only
 * handed back for the same kind and getView inflates by type only when convertView is null. For
 * each step it picks an icon from the travel mode, rewrites transit instructions to include the
 * line's short name, and fills an optional distance and duration line.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.utils.TransitUtils;

import java.util.List;

public class RouteStepsAdapter extends ArrayAdapter<GMRoute.Step> {
    public RouteStepsAdapter(Context context, int layoutResourceId, List<GMRoute.Step> objects) {
        super(context, layoutResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GMRoute.Step step = getItem(position);
        int type = getItemViewType(position);

        if (convertView == null) {
            LayoutInflater inf;
            inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Type 1 means ARRIVAL. Recycling keeps the two layouts apart, so a reused view always
            // matches this step's kind.
            if (type == 1) {
                convertView = inf.inflate(R.layout.route_step_list_item_arrival, parent, false);
            } else {
                convertView = inf.inflate(R.layout.route_step_list_item, parent, false);
            }
        }

        // Default icon for any travel mode not matched below. The travel mode must be non-null,
        // because switching on a null String throws NullPointerException.
        int stepImageId = R.drawable.transit_wait;
        String instructions = step.getHtmlInstructions();

        switch (step.getTravelMode()) {
            case "WAITING":
                stepImageId = R.drawable.transit_wait_dark;
                break;
            case "WALKING":
                stepImageId = R.drawable.transit_walk_dark;
                break;
            case "DRIVING":
                stepImageId = R.drawable.transit_drive_dark;
                break;
            case "TRANSIT":
                // a transit step may lack vehicle details; fall back to the bus icon
                try {
                    stepImageId = TransitUtils.getTransitImageForType(step.getTransitDetails().getLine().getVehicle().getType(), true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    stepImageId = R.drawable.transit_bus_dark;
                }

                // Inserts the line's short name just before the direction word. For example, "Bus
                // toward Downtown" with short name "42" gives indexOf 4 and substring(0, 3) "Bus",
                // so the result is "Bus 42 toward Downtown". A null or blank short name, or no
                // direction word, leaves the instructions unchanged.
                String shortName = step.getTransitDetails().getLine().getShortName();

                if (shortName != null && !"".equals(shortName.trim())) {
                    int index = instructions.indexOf("toward");
                    if (index == -1) {
                        index = instructions.indexOf("towards");
                    }

                    if (index != -1) {
                        instructions = instructions.substring(0, index -1) + " " + shortName + " " + instructions.substring(index, instructions.length());
                    }
                }
                break;
            case "ARRIVAL":
            // ARRIVAL and TRANSIT STOP steps share the arrival icon.
            case "TRANSIT STOP":
                stepImageId = R.drawable.transit_arrive;
                break;
        }

        TextView stepText = (TextView)convertView.findViewById(R.id.step_description);
        TextView distanceDetails = (TextView)convertView.findViewById(R.id.distance_details);
        ImageView stepImage = (ImageView)convertView.findViewById(R.id.step_image);

        // Only the non-arrival layout is known to have this view. Distance, if present, is shown
        // with duration as "distance - duration". Otherwise duration alone is shown. Otherwise a
        // transit stop shows its stop count. The text is cleared first, as the row may be reused.
        if(distanceDetails != null) {
            distanceDetails.setText("");
            // This branch also reads the duration, so a step with a distance is expected to have a
            // duration too.
            if(step.getDistance() != null) {
                String distanceText = step.getDistance().getText();
                distanceText += " - ";
                distanceText += step.getDuration().getText();

                distanceDetails.setText(distanceText);
            }
            else if(step.getDuration() != null) {
                String durationText = step.getDuration().getText();
                distanceDetails.setText(durationText);
            }
            else if("TRANSIT STOP".equals(step.getTravelMode())) {
                int numOfStops = step.getTransitDetails().getNumStops();
                // A count of zero or less leaves the text empty.
                if(numOfStops > 0)
                    distanceDetails.setText(StringUtil.getString(R.string.info_first_route_overview_num_stops, numOfStops + IFToolBox.getOrdinalSuffix(numOfStops)));
            }
        }


        // Icon and text are set on every bind, so a recycled row never keeps a previous step's
        // content.
        stepImage.setImageDrawable(ContextCompat.getDrawable(this.getContext(), stepImageId));
        stepText.setText(instructions);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds, ARRIVAL and all others, matching the values getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getTravelMode().equals("ARRIVAL") ? 1 : 0;
    }
}
