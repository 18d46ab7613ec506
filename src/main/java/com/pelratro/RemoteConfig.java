/*
 * Holds the app's settings as one static JSON object. It is filled first from a bundled raw
 * resource, then replaced by a JSON document downloaded over HTTPS on a background thread. Getters
 * read typed values by enum key name and fall back to false, 0.0, null or an empty list. After a
 * successful download, fetchConfigThenShowAlerts shows the alerts listed under remoteAlerts,
 * records their ids in shared preferences and passes the processed and shown ids to
 * UserDataManager. A fetch reports back on the thread that started it, through a Handler.
 */
package com.pelratro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Constant names are used verbatim as JSON keys via name(), so renaming a constant changes
     * which key is read from the config.
     */
    public enum ConfigKey {
        homeUrl, donateSite, supportSite, admobBannerId, admobInterstitialId, appodealAppKey, appodealInterstitialNonSkippable, ownAdsEnabled, ownAdsNetwork,
        ownAdsSecretRemovalEnabled, ownAdsGracePeriodGlobal, ownAdsGracePeriodUpdate, ownAdsInterstitialShowInitial, ownAdsInterstitialDelay,
        ytAdsEnabled, ytAdsFilters,
        remoteAlerts
    }
    /**
     * fetched is true only when the downloaded body parsed as a JSON object.
     */
    public interface ConfigCallback {
        void onConfigFetched(boolean fetched);
    }

    /**
     * Shared by every getter and replaced whole by parseConfig; as a static field it stays null
     * until one of the loaders has run.
     */
    private static JSONObject config;

    /**
     * loads and uses bundled config.json
     */
    public static void loadBundledConfig(Context context) {
        // Reset to an empty object first, so if the bundled text fails to parse, the getters see
        // an empty config with defaults rather than earlier values.
        config = new JSONObject();

        InputStream is = context.getResources().openRawResource(R.raw.config_json);
        String jsonString = Utils.readStream(is);

        parseConfig(jsonString);
    }

    public static void fetchRemoteConfig(final ConfigCallback callback) {
        // new Handler() binds to the calling thread's Looper, so fetchRemoteConfig must be called
        // from a thread that has one, and the callback later runs on that thread.
        final Handler callingThreadHandler = new Handler();

        Thread getConfigThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean _fetched = false;
                HttpURLConnection urlConnection = null;
                try {
                    // The system property points the fetch at another server, such as a local one in tests.
                    String url = System.getProperty("pelratro.configUrl", "https://configjson.example");
                    boolean finalUrl = false;
                    // Follows 301 and 302 responses, opening a new connection for each hop until
                    // another code arrives; the last connection is the one read below.
                    while (!finalUrl) {
                        // traverse redirected urls
                        URL aUrl = new URL(url);
                        urlConnection = (HttpURLConnection) aUrl.openConnection();
                        // Each hop gets 10-second connect and read limits; a timeout throws and
                        // ends in the catch with fetched false.
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == 301 || responseCode == 302) {
                            // use Location header to fetch new url
                            String location = urlConnection.getHeaderField("Location");
                            URL base = new URL(url);
                            URL next = new URL(base, location);
                            // A redirect to any scheme other than https aborts the whole fetch
                            // through the catch below.
                            if (!"https".equalsIgnoreCase(next.getProtocol()))
                                throw new IOException("Unsupported redirect protocol: " + next.getProtocol());
                            url = next.toExternalForm();
                        } else {
                            finalUrl = true;
                        }
                    }
                    // For an error status (400 and above) getInputStream throws, which also ends
                    // with fetched false.
                    InputStream inputStream = urlConnection.getInputStream();
                    String config = Utils.readStream(inputStream);
                    // On a parse failure the previous config stays in place, because parseConfig
                    // only assigns after a successful parse.
                    _fetched = parseConfig(config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied to a final local so the posted Runnable can capture it.
                final boolean fetched = _fetched;
                callingThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfigFetched(fetched);
                    }
                });
            }
        });
        getConfigThread.start();
    }

    public static void fetchConfigThenShowAlerts(final Context context, final ConfigCallback callback) {
        // Posting to the main looper makes fetchRemoteConfig create its Handler there, so the
        // alert dialogs and the callback both run on the main thread, whatever thread called this
        // method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchRemoteConfig(new ConfigCallback() {
                    @Override
                    public void onConfigFetched(boolean fetched) {
                        // Alerts come only from freshly downloaded config; a failed fetch skips
                        // them but still reports to the callback.
                        if (fetched)
                            showRemoteAlerts(context);
                        callback.onConfigFetched(fetched);
                    }
                });
            }
        }, 0);
    }

    /**
     * A missing key gives false.
     */
    public static boolean getBoolean(ConfigKey key) {
        String keyName = key.name();
        return Utils.optBoolean(config, keyName, false);
    }

    /**
     * A missing key gives 0.0.
     */
    public static double getDouble(ConfigKey key) {
        String keyName = key.name();
        return Utils.optDouble(config, keyName, 0.0);
    }

    /**
     * A missing key gives null, which getStringList turns into an empty list.
     */
    public static String getString(ConfigKey key) {
        String keyName = key.name();
        return Utils.optString(config, keyName, null);
    }

    /**
     * The value is a JSON array encoded as a string. Unparseable or missing text yields an empty list.
     */
    public static List<String> getStringList(ConfigKey key) {
        JSONArray array;
        try {
            array = new JSONArray(getString(key));
        } catch (JSONException | NullPointerException e) {
            array = new JSONArray();
        }

        // The fresh ArrayList is handed to Utils.toList together with the array, and its return
        // value is the result.
        return Utils.toList(array, new ArrayList<String>());
    }

    /**
     * Returns false and leaves config untouched when the text is not a JSON object; the new object
     * is assigned only after it parsed whole.
     */
    private static boolean parseConfig(String jsonString) {
        boolean parsed = true;

        try {
            config = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = false;
        }

        return parsed;
    }

    private static void showRemoteAlerts(final Context context) {
        try {
            // A missing remoteAlerts key yields an empty array, so nothing is shown and no user
            // data is saved.
            JSONArray remoteAlerts = Utils.optJSONArray(config, ConfigKey.remoteAlerts.name(), new JSONArray());
            if (remoteAlerts.length() > 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Ids of every alert handled on any earlier run, kept as a JSON array string in
                // default shared preferences.
                JSONArray processedRemoteAlerts = new JSONArray(prefs.getString("pref_processed_remote_alerts_key", "[]"));
                // process remote alerts
                List<Long> unsavedProcessedRemoteAlerts = new ArrayList<>();
                List<Boolean> unsavedShownRemoteAlerts = new ArrayList<>();
                for (int i=0; i<remoteAlerts.length(); i++) {
                    JSONObject remoteAlert = remoteAlerts.getJSONObject(i);

                    // extract remote alert data
                    long id = remoteAlert.getInt("id");
                    final String title = remoteAlert.getString("title");
                    String message = remoteAlert.getString("message");
                    String btnOk = Utils.optString(remoteAlert, "btnOk", context.getString(R.string.btn_ok));
                    String btnCancel = Utils.optString(remoteAlert, "btnCancel", context.getString(R.string.btn_cancel));
                    final String uri = Utils.optString(remoteAlert, "uri", null);
                    boolean cancelable = Utils.optBoolean(remoteAlert, "cancelable", false);
                    boolean permanent = Utils.optBoolean(remoteAlert, "permanent", false);
                    JSONArray deviceOs = Utils.optJSONArray(remoteAlert, "deviceOs", new JSONArray());
                    JSONArray appVersionNames = Utils.optJSONArray(remoteAlert, "appVersionNames", new JSONArray());
                    JSONArray appVersionCodes = Utils.optJSONArray(remoteAlert, "appVersionCodes", new JSONArray());

                    // filter alerts
                    boolean newAlert = Utils.indexOf(processedRemoteAlerts, id) == -1;
                    // Alerts already processed are skipped unless marked permanent; permanent ones
                    // are reconsidered on every successful fetch.
                    if (newAlert || permanent) {
                        // mark new alert as processed
                        if (newAlert) {
                            processedRemoteAlerts.put(id);
                            // save processed alerts right away
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("pref_processed_remote_alerts_key", processedRemoteAlerts.toString());
                            editor.apply();
                        }
                        // check os and app version filters
                        boolean show = true;
                        if (deviceOs.length() > 0 && Utils.indexOf(deviceOs, "android") == -1)
                            show = false;
                        // The version name and code compared here are the same literals that
                        // collectUserData reports.
                        if (appVersionNames.length() > 0 && Utils.indexOf(appVersionNames, "6.3") == -1)
                            show = false;
                        if (appVersionCodes.length() > 0 && Utils.indexOf(appVersionCodes, 26) == -1)
                            show = false;
                        // check if alert should be shown
                        if (show) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // open uri if one was given
                                    if (!TextUtils.isEmpty(uri)) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                            context.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            // no app to handle the uri, do nothing
                                        }
                                    }
                                }
                            });
                            // A non-cancelable alert gets no cancel button and ignores back
                            // presses and outside taps, leaving OK as the only way to close it.
                            builder.setCancelable(cancelable);
                            if (cancelable)
                                builder.setNegativeButton(btnCancel, null);
                            builder.setIcon(R.drawable.ic_launcher);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        // Recorded whether the alert was shown or filtered out; the show flag
                        // tells which.
                        unsavedProcessedRemoteAlerts.add(id);
                        unsavedShownRemoteAlerts.add(show);
                    }
                }
                // save processed remote alerts
                UserDataManager.getInstance().saveRemoteAlertState(context, unsavedProcessedRemoteAlerts, unsavedShownRemoteAlerts);
            }
        } catch (Exception e) {}
    }

}
