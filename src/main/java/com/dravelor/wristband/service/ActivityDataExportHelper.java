/*
 * Connects to a remote fitness API over OAuth2 and uploads activity totals to it as workouts whose
 * start is rounded down to the hour. requestAccessToken trades an authorization code for a token
 * and user id and saves both, with a last-update time, in the default shared preferences. It then
 * asks getWorkOuts for the past week and moves that time to the start of the newest workout whose
 * source is NAME_VALUE. addWorkOut reads the saved token and posts one workout as JSON. All three
 * calls go through one static asynchronous client, and headers added to it stay set for the
 * requests that follow.
 */
package com.dravelor.wristband.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravelor.wristband.ui.le.os.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDataExportHelper {

    public static final String MMPI_CLIENT_KEY = "YOUR_MMF_CLIENT_KEY";
    public static final String MMPI_CLIENT_SECRET = "YOUR_MMF_CLIENT_SECRET";

    /**
     * Sent as both the name and the source of each upload; the token callback picks out earlier
     * uploads by comparing each workout's source field with it.
     */
    public static final String NAME_VALUE = "OS Dynamo";
    public static final String NAME = "name";
    public static final String START_DATETIME = "start_datetime";
    public static final String AGGREGATES = "aggregates";
    public static final String DISTANCE_TOTAL = "distance_total";
    public static final String STEPS_TOTAL = "steps_total";
    public static final String METABOLIC_ENERGY_TOTAL = "metabolic_energy_total";
    public static final String START_LOCALE_TIMEZONE = "start_locale_timezone";
    public static final String ACTIVITY_TYPE = "activity_type";
    /**
     * Sent with each upload and as the filter of getWorkOuts, so the lookup finds the uploads.
     */
    public static final String ACTIVITY_TYPE_VALUE = "/v7.0/activity_type/9/";

    /**
     * getAbsoluteUrl adds a trailing slash: "workout" becomes MMAP_ROOT + "/workout/".
     * The system property mmap.root replaces the remote address; it is read once, when this class
     * is first used.
     */
    private static final String MMAP_ROOT = System.getProperty("mmap.root", "https://oauth2-api.mapmyapi.com/v7.0");
    /**
     * Shared by every request; headers added with addHeader apply to all later requests from this
     * client, so an Authorization header set by one call is still sent by the next.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();


    /**
     * Returns at once; the token exchange and the follow-up workout query run asynchronously, and
     * the preferences are written only when the token request succeeds.
     */
    public static void requestAccessToken(String code, final Context context){

        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("Api-Key",MMPI_CLIENT_KEY);
        RequestParams params = new RequestParams();
        params.put("grant_type","authorization_code");
        params.put("client_id",MMPI_CLIENT_KEY);
        params.put("client_secret",MMPI_CLIENT_SECRET);
        params.put("code",code);

        String url = getAbsoluteUrl("oauth2/access_token");
        client.post(url,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject jsonObj) {
                Log.d("test","onSuccess");

                try {


                    SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref
                            .edit();

                    // A field missing from the response is saved as null; with no token stored,
                    // addWorkOut reads null and uploads nothing.
                    String user_id = null;
                    String access_token = null;
                    if(jsonObj.has("access_token")){
                        access_token = jsonObj.getString("access_token");

                    }

                    if(jsonObj.has("user_id")){
                        user_id = jsonObj.getString("user_id");
                    }

                    editor.putString(
                            context.getString(R.string.pref_mapmyfitness_user_id), user_id);

                    editor.putString(
                            context.getString(R.string.pref_mapmyfitness_access_token), access_token);

                    // Marks the current time as the last update for now; the getWorkOuts callback
                    // overwrites it only when the response holds _embedded.workouts.
                    editor.putLong(
                            context.getString(R.string.pref_mapmyfitness_lastupdate_time), new Date().getTime());
                    editor.commit();

                    // Runs after the preferences are committed, with the values just read, even
                    // when either of them is null.
                    getWorkOuts(access_token, user_id, context, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {

                            Log.d("test", "onSuccess: " + jsonObject);

                            super.onSuccess(jsonObject);

                            // Z expects a numeric offset such as +0000; a start_datetime in
                            // another form throws ParseException, which ends the scan and leaves
                            // the stored time unchanged.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                            Date date = null;
                            try {
                                if(jsonObject.has("_embedded")){


                                    if(jsonObject.getJSONObject("_embedded").has("workouts")){
                                        JSONArray workouts= jsonObject.getJSONObject("_embedded").getJSONArray("workouts");

                                        // find the latest workout uploaded by this app
                                        for (int i = 0; i < workouts.length(); i++) {
                                            JSONObject workout = workouts.getJSONObject(i);

                                            // Workouts without a source field, or from another
                                            // source, are skipped.
                                            if(workout.has("source") && NAME_VALUE.equals(workout.getString("source"))) {

                                                String dateString = workout.getString(START_DATETIME);
                                                Date workoutDate = sdf.parse(dateString);
                                                if (date == null){
                                                    date = workoutDate;
                                                }
                                                else{
                                                    if(workoutDate.after(date)){
                                                        date = workoutDate;
                                                    }
                                                }

                                            }
                                        }

                                        // With no matching workout in the week, the time falls
                                        // back to seven days ago, the same lower bound getWorkOuts
                                        // asks for.
                                        if(date == null ){
                                            Calendar cal = Calendar.getInstance();
                                            cal.add(Calendar.DAY_OF_YEAR,-7);
                                            date = new Date(cal.getTimeInMillis());
                                        }
                                        Log.d("test", "date: " + date);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.pref_mapmyfitness_lastupdate_time), date.getTime()).commit();

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                super.onSuccess(jsonObj);
            }
        });
    }

    /**
     * Digits and colons in the pattern are literals, so minutes and seconds are always written as
     * zero: 14:37 local time becomes "...T14:00:00.000000" followed by the zone offset, e.g.
     * +0100.
     */
    private static SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00.000000Z");


    /**
     * Does nothing without a stored access token; otherwise the upload runs asynchronously and its
     * response is not examined.
     */
    public static void addWorkOut(Date startTime, float distance, int step, int kcal, Context context){

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);


        String accessToken = sharedPref.getString(
                context.getString(R.string.pref_mapmyfitness_access_token), null);
        if(accessToken != null)
        {
            String timezone = TimeZone.getDefault().getID();

            // dt is static, so its zone is reset to the current default on each call; the
            // formatted start and START_LOCALE_TIMEZONE then describe the same zone.
            dt.setTimeZone(TimeZone.getDefault());


            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put(START_DATETIME, dt.format(startTime));
            parameters.put(NAME, NAME_VALUE);
            parameters.put("source", NAME_VALUE);
            HashMap<String, Object> aggregates = new HashMap<>();
            // Scaled by 1000, e.g. 2.5 becomes 2500.0.
            aggregates.put(DISTANCE_TOTAL,distance * 1000);
            aggregates.put(STEPS_TOTAL,step);
            // Kilocalories to joules at 4184 J per kcal, e.g. 300 becomes 1255200.
            aggregates.put(METABOLIC_ENERGY_TOTAL,kcal*4184);
            parameters.put(AGGREGATES,aggregates);
            parameters.put(START_LOCALE_TIMEZONE,timezone);
            parameters.put(ACTIVITY_TYPE,ACTIVITY_TYPE_VALUE);
            JSONObject jsonObject = new JSONObject(parameters);
            String params = jsonObject.toString();

            // Replaces the form-encoded Content-Type that requestAccessToken or getWorkOuts may
            // have left on the shared client.
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Api-Key",MMPI_CLIENT_KEY);

            client.addHeader("Authorization","Bearer "+accessToken );
            try {
                StringEntity se = new StringEntity(params);
                client.post(context,getAbsoluteUrl("workout"),se,"application/json",new JsonHttpResponseHandler());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Logged after the request is queued, and also when building the entity failed.
            Log.d("test", "addWorkOut " + startTime + " - step: " + step);
        }
    }

    /**
     * Asks for workouts of ACTIVITY_TYPE_VALUE by the given user that started in the last seven
     * days; the response goes to responseHandler.
     */
    public static void getWorkOuts(String accessToken, String user, Context context, AsyncHttpResponseHandler responseHandler){
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("Api-Key", MMPI_CLIENT_KEY);
        client.addHeader("Authorization","Bearer "+accessToken );

        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        //Time in GMT
        String now = dateFormatGmt.format(new Date());

        // Seven days back from the local current time; it is formatted in UTC below, so both
        // bounds are in one zone.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR,-7);

        String oneWeekBefore = dateFormatGmt.format(cal.getTime());
        RequestParams params = new RequestParams();
        params.put(ACTIVITY_TYPE,ACTIVITY_TYPE_VALUE);
        params.put("started_after",oneWeekBefore);
        params.put("started_before",now);
        params.put("user",user);

        String url = getAbsoluteUrl("workout");
        client.get(url,params,responseHandler);
    }


    private static String getAbsoluteUrl(String relativeUrl) {
        return MMAP_ROOT + "/" + relativeUrl +"/" ;
    }

}
