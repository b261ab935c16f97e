/*
 * Backs an autocomplete field with results from a places prediction web service. The filter's
 * performFiltering runs on Android's filter worker thread and calls autoComplete, which does an
 * HTTP request, reads the body and maps it with Gson into a prediction list. publishResults then
 * swaps that list into resultList on the UI thread and notifies the view. getView, getCount and
 * getItem all read resultList instead of ArrayAdapter's own storage, so that field is the single
 * source of rows.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.models.GoogleAutocompleteResult;
import com.branevia.mobile.utils.PLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IFPlacesAutoCompleteAdapter extends ArrayAdapter<GoogleAutocompleteResult.GooglePredictionResult> implements Filterable{

    private static final String LOG_TAG = "IFPlacesAutoComplete";
    /**
     * Read in a field initializer, which runs after the superclass constructor, so getContext
     * already returns the context passed in.
     */
    private final String PLACES_API_BASE = getContext().getString(R.string.places_api_base_url);
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    private static final String API_KEY = "YOUR_PLACES_API_KEY";

    /**
     * Replaced wholesale by publishResults. It is set to null when a lookup yields nothing, and
     * getCount treats null as zero rows.
     */
    private List<GoogleAutocompleteResult.GooglePredictionResult> resultList = new ArrayList<>();

    public IFPlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public IFPlacesAutoCompleteAdapter(Context context, int viewResourceId, int textViewResourceId) {
        super(context, viewResourceId, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.places_list_item, parent, false);
        }

        try {
            GoogleAutocompleteResult.GooglePredictionResult result = resultList.get(position);
            // Splits at the first comma only. "Main St, Springfield, IL" gives the title "Main St"
            // and the subtitle "Springfield, IL", while text without a comma gives an empty
            // subtitle.
            String[] split = result.getDescription().split(",", 2);
            TextView title = (TextView) convertView.findViewById(R.id.result_title);
            TextView subTitle = (TextView) convertView.findViewById(R.id.result_sub_title);
            title.setText(split[0].trim());
            subTitle.setText(split.length > 1 ? split[1].trim() : "");
        } catch(Exception e){
            // On failure, the error and the current result count are logged, and the row is
            // returned with whatever text it held before.
            PLog.e(LOG_TAG, "Error: " + e.getMessage());
            PLog.e(LOG_TAG, "has result: " + (resultList == null ? "NO" : resultList.size()));
        }

        return convertView;
    }

    @Override
    public int getCount(){
        return this.resultList == null ? 0 : resultList.size();
    }

    @Override
    public GoogleAutocompleteResult.GooglePredictionResult getItem(int index){
        // Serves items from resultList, matching getCount, rather than from the superclass's list.
        return this.resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter bound to this adapter.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves the results empty with count 0, so publishResults
                // clears the list.
                if(constraint != null){
                    filterResults.values = autoComplete(constraint.toString());
                    // autoComplete returns null on any failure, which becomes a count of 0 here.
                    filterResults.count = filterResults.values != null ? ((List) filterResults.values).size() : 0;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if(results != null && results.count > 0) {
                    resultList = (List) results.values;
                    notifyDataSetChanged();
                } else {
                    // An empty or failed lookup drops the list and invalidates the view, rather
                    // than keeping stale suggestions.
                    resultList = null;
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }

    /**
     * Returns the prediction list, or null when the URL is malformed, the connection or read
     * fails, or the JSON has no predictions array.
     */
    private List<GoogleAutocompleteResult.GooglePredictionResult> autoComplete(String input){
        List<GoogleAutocompleteResult.GooglePredictionResult> resultList = null;
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The query is URL-encoded before it goes into the query string, so "Main St" is sent
            // as "Main+St".
            String encInput = "&input=" + URLEncoder.encode(input, "utf8");

            // The request carries the key, limits matches to the US through the components
            // parameter, and appends the encoded input.
            URL url = new URL(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON + "?key="+API_KEY+"&components=country:us"+encInput);
            conn = (HttpURLConnection) url.openConnection();

            // getInputStream throws IOException for HTTP error statuses, which the IOException
            // branch below turns into a null result.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            // Reads the body in 1024-character chunks until the stream returns -1.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        }catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            // The connection is released on success and on both error paths.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // Fails with JSONException when the response has no predictions array
            jsonObj.getJSONArray("predictions");

            // The body is parsed twice: org.json checks for the predictions array, and Gson maps
            // the same text into model objects.
            GoogleAutocompleteResult acr = new Gson().fromJson(jsonResults.toString(), GoogleAutocompleteResult.class);
            // Arrays.asList returns a fixed-size list backed by the predictions array.
            resultList = Arrays.asList(acr.getPredictions());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultList;
    }

    public List<GoogleAutocompleteResult.GooglePredictionResult> getResultList() {
        return resultList;
    }

    public void setResultList(ArrayList<GoogleAutocompleteResult.GooglePredictionResult> resultList) {
        this.resultList = resultList;
    }
}
