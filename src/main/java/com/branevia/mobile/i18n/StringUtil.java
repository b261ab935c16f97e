package com.branevia.mobile.i18n;

import android.content.Context;
import android.util.SparseArray;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.utils.ApplicationSettings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get display strings. Will serve strings from server or local values
 * folder if needed.
 */
public class StringUtil {

    /**
     * Maps R.string ids to resource names, built by reflection on first lookup.
     */
    private static SparseArray<String> localStrings;
    /**
     * Keyed by resource name; values come from the JSON stored in settings.
     */
    private static HashMap<String, String> serverStrings;

    /**
     * Assigned only in createServerStrings. getString(int) relies on getServerString having run
     * first.
     */
    private static Context context;

    /**
     * Create local strings
     */
    private static void createLocalStrings(){

        // Initialize array
        localStrings = new SparseArray<String>();

        // Get all string resources and add them to the array
        Field[] stringFields = R.string.class.getFields();

        // Loop through string resources
        for(int i = 0; i < stringFields.length; i++){
            Field strField = stringFields[i];
            int strId = -1;
            String strName = "";
            try {
                strId = strField.getInt(null);
                strName = strField.getName();
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }

            if(strId == -1){
                // Something went wrong, don't add it
                continue;
            } else {
                // Add key value pair
                localStrings.append(strId, strName);
            }
        }
    }

    /**
     * Get Server string data from app settings and store in map
     */
    public static void createServerStrings(){

        if(context == null){
            context = TransitApplication.getCustomAppContext();
        }

        // A null or malformed JSON leaves the map empty. Every later lookup then rebuilds it and
        // rereads settings.
        serverStrings = new HashMap<String, String>();

        // Get JSON string
        String serverStringJson = ApplicationSettings.getServerStrings(context);

        // Confirm we have JSON data
        if(serverStringJson != null){
            try {
                JSONObject serverStringObject = new JSONObject(serverStringJson);

                // Loop through and add strings to global map

                Iterator<?> keys = serverStringObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String value = serverStringObject.getString(key);

                    // Turns the HTML non-breaking space entity into the real U+00A0 character.
                    value = value.replaceAll("&#160;", "\u00A0");

                    serverStrings.put(key, value);
                }
            } catch (JSONException e) {

            }

        }
    }

    /**
     * Get server value string
     * @param key   {String}    Key for the string
     * @return  {String}    String value for the given key
     */
    private static String getServerString(String key){
        if(serverStrings == null || serverStrings.size() == 0){
            createServerStrings();
        }

        return serverStrings.get(key);
    }

    /**
     * Get local string key for given id
     * @param stringId  {int}    String id
     * @return          {String} String key
     */
    private static String getLocalKey(int stringId){
        if(localStrings == null || localStrings.size() == 0){
            createLocalStrings();
        }

        return localStrings.get(stringId, null);
    }

    /**
     * Pass string key in order to find string value.
     * Useful if you want to look up a string with a
     * known key.
     *
     * @param stringKey {String}    Key for string
     * @return  {String}    String value for key
     */
    public static String getString(String stringKey){

        // A key missing from the server strings falls back to the local string of that name, else
        // to the key itself.
        String str = getServerString(stringKey);
        if(str == null){
            int strId = context.getResources().getIdentifier(stringKey, "string", context.getPackageName());
            str = strId == 0 ? stringKey : context.getResources().getString(strId);
        }
        str = str.replace("&amp;", "&");

        // For example, "Loading..." becomes "Loading".
        if(str.endsWith("...")){
            // Trim the three periods
            str = str.substring(0, str.length() - 3);
        }

        return str;
    }

    /**
     * Get string value for given resource id
     *
     * @param stringId {int}    String id
     * @return {String} String value
     */
    public static String getString(int stringId){

        // get local key
        String localKey = getLocalKey(stringId);
        String str = "";
        if(localKey != null){
            // get local strings to see if we can serve this from the server
            String serverString = getServerString(localKey);

            // check that we found something
            if(serverString == null){
                // No string found, get from local values
                str = context.getResources().getString(stringId);

            } else {
                // Found a string, but we still need to unescape it
                str = serverString.replaceAll("\\\\(.)", "$1");
            }

            // Handle strings that just append periods
            if(str.endsWith("...")){
                // Trim the three periods
                str = str.substring(0, str.length() - 3);
            }

        } else {
            // Ids outside R.string return their number as text, e.g. id 42 gives "42".
            str = "" + stringId;
        }

        return str;
    }


    /**
     * Get string value for given resource id and formatted string objects.
     *
     * @param stringId {int}    String id
     * @param formatArgs {Object}   String objects (numbers, other strings)
     * @return {String} Formatted string
     */
    public static String getString(int stringId, Object... formatArgs){
        // Get string
        String rawStr = getString(stringId);

        // Regex to detect number of variables: plain specifiers take the next argument, positional
        // ones (which may repeat) the one they name, and %n (a line break) none
        String regex = "%(?:(\\d+)\\$)?[a-mo-z]";

        Pattern pattern = Pattern.compile(regex);

        Matcher m = pattern.matcher(rawStr);

        int numOfVariables = 0;
        int numOfPlain = 0;
        while(m.find()){
            numOfVariables = Math.max(numOfVariables, m.group(1) == null ? ++numOfPlain : Integer.parseInt(m.group(1)));
        }

        // If the argument count differs from the number of arguments the specifiers use, the raw
        // template is returned with its placeholders.
        if(formatArgs.length == numOfVariables){
            rawStr = String.format(rawStr, formatArgs);
        }

        return rawStr;
    }
}
