/*
 * Runs ActivityDataExportHelper against a local HTTP workout API started once for the whole class.
 * Results are read back from shared preferences and from the server's own workout list. The
 * helper's calls finish asynchronously, so every step polls with waitFor, which idles the
 * Robolectric main looper between checks. connect clears preferences and authorises a fresh user
 * by code, and upload stores a token and adds one workout. The tests then check the resulting
 * token, user id, last-update time and workouts.
 */
package com.dravelor.wristband.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravelor.wristband.ui.le.os.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workoutapi.WorkoutApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataExportHelperTest {

    private static final long HOUR = 3600000L;
    private static final WorkoutApiServer API;

    static {
        // Starting the server in the static initializer means it and the mmap.root property exist
        // before any test runs. A static initializer cannot throw checked exceptions, hence the
        // ExceptionInInitializerError.
        try {
            API = WorkoutApiServer.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // The base URL is built from the port the server reports, so the address follows whatever
        // port it got.
        System.setProperty("mmap.root", "http://127.0.0.1:" + API.getPort() + "/v7.0");
    }

    @AfterClass
    public static void stopApi() {
        API.stop();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void connectStoresUserTokenAndNewestUpload() throws Exception {
        // A newly connected user with no uploads gets a last-update time of seven days back,
        // checked to within a minute.
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -7);
        String token = connect("w1");
        String user = prefs.getString(context.getString(R.string.pref_mapmyfitness_user_id), null);
        assertNotNull(user);
        assertEquals(weekAgo.getTimeInMillis(), lastUpdate(), 60000);

        upload(hoursAgo(50), token);
        long newest = upload(hoursAgo(26), token);
        // Asking for a token again with the same code keeps the user id, issues a new token, and
        // moves last update to the newest upload's hour start.
        ActivityDataExportHelper.requestAccessToken("w1", context);
        waitFor(() -> lastUpdate() == newest);

        assertEquals(newest, lastUpdate());
        assertEquals(user, prefs.getString(context.getString(R.string.pref_mapmyfitness_user_id), null));
        assertNotEquals(token, token());
    }

    @Test
    public void addWorkOutSendsAggregateOnlyWithToken() throws Exception {
        String token = connect("w2");
        Date start = hoursAgo(3);
        // With no token stored this first call must send nothing, so the server ends up holding
        // only the second workout.
        prefs.edit().remove(context.getString(R.string.pref_mapmyfitness_access_token)).commit();
        ActivityDataExportHelper.addWorkOut(start, 9f, 9, 9, context);
        prefs.edit().putString(context.getString(R.string.pref_mapmyfitness_access_token), token).commit();
        ActivityDataExportHelper.addWorkOut(start, 1.5f, 2000, 250, context);
        waitFor(() -> list(token).length() > 0);

        JSONArray workouts = list(token);
        assertEquals(1, workouts.length());
        JSONObject workout = workouts.getJSONObject(0);
        JSONObject aggregates = workout.getJSONObject(ActivityDataExportHelper.AGGREGATES);
        // Distance goes in as kilometres and is sent in metres: 1.5 gives 1500.
        assertEquals(1500.0, aggregates.getDouble(ActivityDataExportHelper.DISTANCE_TOTAL), 0.01);
        // Calories are sent in joules: 250 × 4184 = 1046000.
        assertEquals(1046000, aggregates.getInt(ActivityDataExportHelper.METABOLIC_ENERGY_TOTAL));
        assertEquals(2000, aggregates.getInt(ActivityDataExportHelper.STEPS_TOTAL));
        // The start time goes out truncated to the hour, along with the device's time zone id.
        assertEquals(hourOf(start), parse(workout.getString(ActivityDataExportHelper.START_DATETIME)));
        assertEquals(TimeZone.getDefault().getID(), workout.getString(ActivityDataExportHelper.START_LOCALE_TIMEZONE));
    }

    @Test
    public void getWorkOutsListsOnlyThisUsersLastWeek() throws Exception {
        // Another user's recent workout and this user's workout from eight days back must both be
        // left out, leaving only the one from a day ago.
        String other = connect("w3-other");
        upload(hoursAgo(24), other);
        String token = connect("w3");
        upload(hoursAgo(8 * 24), token);
        long recent = upload(hoursAgo(24), token);
        String user = prefs.getString(context.getString(R.string.pref_mapmyfitness_user_id), null);

        // A one-element array lets the anonymous handler hand its answer back, since it can only
        // capture effectively final locals.
        JSONObject[] answer = new JSONObject[1];
        ActivityDataExportHelper.getWorkOuts(token, user, context, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                answer[0] = json;
            }
        });
        waitFor(() -> answer[0] != null);

        JSONArray workouts = answer[0].getJSONObject("_embedded").getJSONArray("workouts");
        assertEquals(1, workouts.length());
        assertEquals(recent, parse(workouts.getJSONObject(0).getString(ActivityDataExportHelper.START_DATETIME)));
    }

    /** Connects a new user (no uploads) and waits until the lookup set the last-update time. */
    private String connect(String code) throws Exception {
        // lastUpdate reads Long.MAX_VALUE until a value is written. This wait therefore ends only
        // once the lookup has stored a time more than six days back, which the seven-day value for
        // a new user is.
        long soon = System.currentTimeMillis() - 6 * 24 * HOUR;
        // Clearing first keeps the previous test's token, user and time from satisfying the wait.
        prefs.edit().clear().commit();
        ActivityDataExportHelper.requestAccessToken(code, context);
        waitFor(() -> lastUpdate() < soon);
        return token();
    }

    /** Uploads one workout at start with token stored, waits until it arrives; its hour start. */
    private long upload(Date start, String token) throws Exception {
        // Counting before the upload lets the wait tell the new workout apart from earlier ones.
        int held = list(token).length();
        prefs.edit().putString(context.getString(R.string.pref_mapmyfitness_access_token), token).commit();
        ActivityDataExportHelper.addWorkOut(start, 1f, 100, 10, context);
        waitFor(() -> list(token).length() > held);
        // The hour start is what the server's start time parses back to, as the tests compare it.
        return hourOf(start);
    }

    /** The user's workouts as the stand-in holds them, read through its API. */
    private static JSONArray list(String token) throws Exception {
        // Reads the list straight from the server with a bearer token, without going through the
        // helper.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + API.getPort() + "/v7.0/workout/").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(body).getJSONObject("_embedded").getJSONArray("workouts");
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to five seconds, idling the main looper between checks so posted callbacks
        // run. On timeout it returns quietly and the next assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String token() {
        return prefs.getString(context.getString(R.string.pref_mapmyfitness_access_token), null);
    }

    private long lastUpdate() {
        return prefs.getLong(context.getString(R.string.pref_mapmyfitness_lastupdate_time), Long.MAX_VALUE);
    }

    private static Date hoursAgo(int hours) {
        // An int hours times the long HOUR is computed as a long, so large hour counts do not
        // overflow.
        return new Date(System.currentTimeMillis() - hours * HOUR);
    }

    /**
     * Drops minutes, seconds and milliseconds in the default time zone, so 14:37:12.500 becomes
     * 14:00:00.000.
     */
    private static long hourOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static long parse(String start) throws Exception {
        // The Z pattern letter reads numeric offsets such as +0100.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(start).getTime();
    }
}
