/*
 * Tracks the app's user in Firebase: signs in anonymously when needed, merges device, app and
 * optional personal fields into the Firestore document Users/{uid}, and sends analytics events and
 * user properties. initialize must run first, because it assigns the analytics, auth and firestore
 * fields the other methods use. Reads and writes go through ensureSignedIn and finish in
 * asynchronous completion listeners, so their results are seen only inside callbacks. Counters
 * such as appOpens, appHours and the remote alert lists are read, updated in memory and written
 * back with a merge. A main-thread timer chain adds usage hours while the activity is not paused.
 */
package com.pelratro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class UserDataManager {

    /**
     * Constant names are sent as analytics event names by logEventWithParameters.
     */
    public enum TrackEvent {
        home, refresh, stop, settings, actions, share_page, copy_link, navigate_link, open_browser, open_youtube, save_settings, more_settings, show_license, show_privacy_policy, rate_app, remove_ads,
        donate, support_site
    }

    /**
     * u is null when anonymous sign-in failed.
     */
    private interface UserCallback {
        void onUser(@Nullable FirebaseUser u);
    }

    /**
     * data is null both when the read failed and when the document does not exist; callers cannot
     * tell these apart.
     */
    private interface UserDataCallback {
        void onUserData(@Nullable Map<String, Object> data);
    }

    /**
     * error is true when sign-in or the write failed.
     */
    private interface SaveCallback {
        void onSaved(boolean error);
    }

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static UserDataManager instance;

    /**
     * Assigned in initialize and null before it.
     */
    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    private FirebaseAnalytics analytics;

    private UserDataManager() {
    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static UserDataManager getInstance() {
        if (instance == null) {
            instance = new UserDataManager();
        }
        return instance;
    }

    public void initialize(final Context context) {
        // initialize analytics
        analytics = FirebaseAnalytics.getInstance(context);
        // set user properties for analytics
        Map<String, Object> initData = collectUserData(context, false);
        analytics.setUserProperty("device_is_tablet", initData.get("deviceIsTablet").toString());
        analytics.setUserProperty("device_manufacturer", initData.get("deviceManufacturer").toString());
        analytics.setUserProperty("device_model", initData.get("deviceModel").toString());
        analytics.setUserProperty("device_os", initData.get("deviceOs").toString());
        analytics.setUserProperty("device_os_version", initData.get("deviceOsVersion").toString());
        analytics.setUserProperty("device_lang", initData.get("deviceLang").toString());
        // Cast rather than toString, so a missing country passes null to setUserProperty.
        analytics.setUserProperty("device_country", (String) initData.get("deviceCountry"));
        analytics.setUserProperty("app_version_code", initData.get("appVersionCode").toString());
        analytics.setUserProperty("app_version_name", initData.get("appVersionName").toString());
        analytics.setUserProperty("app_lang", initData.get("appLang").toString());
        // initialize auth
        auth = FirebaseAuth.getInstance();
        // initialize firestore
        firestore = FirebaseFirestore.getInstance();
        // initialize crashlytics
        Fabric.with(context, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        // initialize crashlytics user data if accepted
        final boolean accepted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_data_collection_accepted", false);
        if (accepted) {
            String email = Utils.getUserEmail(context);
            if (!TextUtils.isEmpty(email))
                Crashlytics.setUserEmail(email);
            String name = Utils.getUserName(context);
            if (!TextUtils.isEmpty(name))
                Crashlytics.setUserName(name);
        }
    }

    public void saveUserDataIfNeeded(Context context, boolean forceData) {
        // Set by writeUserData after the first successful write.
        final boolean savedFirebaseUser = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_saved_firebase_user_1", false);
        // only save data if not yet saved, or if forced
        if (!savedFirebaseUser || forceData) {
            // No user and no callback are passed: ensureSignedIn supplies the user, and the
            // outcome is not reported.
            saveUserData(context, null, collectUserData(context, true), null);
        }
    }

    public void trackAppOpen(final Context context) {
        // The increment needs the stored count first, so the write waits for the read.
        fetchUserData(null, new UserDataCallback() {
            @Override
            public void onUserData(@Nullable Map<String, Object> userData) {
                Map<String, Object> data = collectUserData(context, true);
                // A missing document and a failed read both write 1.
                if (userData == null) {
                    data.put("appOpens", 1);
                } else {
                    // Firestore returns whole numbers as Long, so a stored 4 becomes 5; any other
                    // type restarts the count at 1L.
                    data.put("appOpens", (userData.get("appOpens") instanceof Long) ? ((Long) userData.get("appOpens")) + 1 : 1L);
                }
                // The server fills in this timestamp at write time.
                data.put("lastAppOpen", FieldValue.serverTimestamp());
                saveUserData(context, null, data, null);
            }
        });
    }

    /**
     * Unlike saveUserDataIfNeeded, this writes on every call and also refreshes the Crashlytics
     * email and name.
     */
    public void syncUserDetails(final Context context) {
        final Map<String, Object> data = collectUserData(context, true);
        saveUserData(context, null, data, null);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_data_collection_accepted", false)) {
            String email = Utils.getUserEmail(context);
            if (!TextUtils.isEmpty(email))
                Crashlytics.setUserEmail(email);
            String name = Utils.getUserName(context);
            if (!TextUtils.isEmpty(name))
                Crashlytics.setUserName(name);
        }
    }

    /**
     * With a current user, the callback runs at once on the calling thread; otherwise it runs once
     * the anonymous sign-in completes.
     */
    private void ensureSignedIn(@Nullable final UserCallback callback) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            // not signed in yet, sign in anonymously now
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Re-read from auth after sign-in; Crashlytics receives the uid as its
                        // user identifier.
                        FirebaseUser user = auth.getCurrentUser();
                        if (user != null)
                            Crashlytics.setUserIdentifier(user.getUid());
                        if (callback != null)
                            callback.onUser(user);
                    } else {
                        if (callback != null)
                            callback.onUser(null);
                    }
                }
            });
        } else {
            // already signed in, return existing user
            if (callback != null)
                callback.onUser(user);
        }
    }

    /**
     * A null user means the current or a newly signed-in user is used; every call in this class
     * passes null.
     */
    private void fetchUserData(@Nullable FirebaseUser user, @Nullable final UserDataCallback callback) {
        if (user == null) {
            ensureSignedIn(new UserCallback() {
                @Override
                public void onUser(@Nullable FirebaseUser u) {
                    if (u != null) {
                        fetchUserDocument(u, callback);
                    } else {
                        // failed to get user
                        if (callback != null) {
                            callback.onUserData(null);
                        }
                    }
                }
            });
        } else {
            fetchUserDocument(user, callback);
        }
    }

    /**
     * Reads Users/{uid}; only an existing document yields data.
     */
    private void fetchUserDocument(@NonNull FirebaseUser user, @Nullable final UserDataCallback callback) {
        firestore.collection("Users").document(user.getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                    Map<String, Object> data = task.getResult().getData();
                    if (callback != null) {
                        callback.onUserData(data);
                    }
                } else {
                    if (callback != null) {
                        callback.onUserData(null);
                    }
                }
            }
        });
    }

    /**
     * Resolves the user the same way as fetchUserData; when no user can be had, the callback
     * reports an error and nothing is written.
     */
    private void saveUserData(final Context context, @Nullable FirebaseUser user, @NonNull final Map<String, Object> userData, @Nullable final SaveCallback callback) {
        if (user == null) {
            ensureSignedIn(new UserCallback() {
                @Override
                public void onUser(@Nullable FirebaseUser u) {
                    if (u != null) {
                        writeUserData(context, u, userData, callback);
                    } else {
                        // failed to get user
                        if (callback != null) {
                            callback.onSaved(true);
                        }
                    }
                }
            });
        } else {
            writeUserData(context, user, userData, callback);
        }
    }

    private void writeUserData(final Context context, @NonNull FirebaseUser user, @NonNull Map<String, Object> userData, @Nullable final SaveCallback callback) {
        // Added to the caller's map, so the map passed in is modified.
        userData.put("updatedAt", FieldValue.serverTimestamp());
        // The merge keeps document fields that userData lacks, so callers can write one or two
        // fields, such as appHours, without erasing the rest.
        firestore.collection("Users").document(user.getUid()).set(userData, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // remember that the user was saved once
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The flag is written only while it is still unset.
                    boolean savedFirebaseUser = prefs.getBoolean("pref_saved_firebase_user_1", false);
                    if (!savedFirebaseUser) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pref_saved_firebase_user_1", true);
                        editor.apply();
                    }
                }
                if (callback != null) {
                    // The callback receives true on failure.
                    callback.onSaved(!task.isSuccessful());
                }
            }
        });
    }

    /**
     * Empty strings are left out of the map; with the merge write, any value already stored for
     * that field stays in place.
     */
    private Map<String, Object> collectUserData(Context context, boolean collectPersona) {
        Map<String, Object> userData = new HashMap<>();
        // device data
        userData.put("deviceIsTablet", Utils.isTablet(context));
        String deviceManufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(deviceManufacturer))
            userData.put("deviceManufacturer", deviceManufacturer);
        String deviceModel = Build.MODEL;
        if (!TextUtils.isEmpty(deviceModel))
            userData.put("deviceModel", deviceModel);
        userData.put("deviceOs", "android");
        // Example: SDK_INT 28 and RELEASE "9" give "Android 28 9".
        userData.put("deviceOsVersion", "Android " + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE);
        String deviceLang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(deviceLang))
            userData.put("deviceLang", deviceLang);
        String deviceCountry = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(deviceCountry))
            userData.put("deviceCountry", deviceCountry);
        // app data
        userData.put("appVersionCode", 26);
        userData.put("appVersionName", "6.3");
        String appLang = context.getString(R.string.app_lang);
        if (!TextUtils.isEmpty(appLang))
            userData.put("appLang", appLang);
        String firebaseId = FirebaseInstanceId.getInstance().getId();
        if (!TextUtils.isEmpty(firebaseId))
            userData.put("firebaseId", firebaseId);
        // persona
        if (collectPersona) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean accepted = prefs.getBoolean("pref_data_collection_accepted", false);
            if (accepted) {
                String email = Utils.getUserEmail(context);
                if (!TextUtils.isEmpty(email))
                    userData.put("email", email);
                String name = Utils.getUserName(context);
                if (!TextUtils.isEmpty(name))
                    userData.put("name", name);
            }
        }
        return userData;
    }

    /**
     * processedAlerts and shownAlerts must be the same length and are paired by index.
     */
    public void saveRemoteAlertState(final Context context, final List<Long> processedAlerts, final List<Boolean> shownAlerts) {
        fetchUserData(null, new UserDataCallback() {
            @Override
            public void onUserData(@Nullable Map<String, Object> userData) {
                // Nothing is saved when the document is missing or the read failed.
                if (userData != null) {
                    // Stored ids come back from Firestore as Long, so contains with the boxed long
                    // below matches them.
                    List<Long> savedProcessedRemoteAlerts = (userData.get("processedRemoteAlerts") instanceof List) ? (List) userData.get("processedRemoteAlerts") : new ArrayList<Long>();
                    List<Long> savedShownRemoteAlerts = (userData.get("shownRemoteAlerts") instanceof List) ? (List) userData.get("shownRemoteAlerts") : new ArrayList<Long>();
                    boolean changed = false;
                    for (int i=0; i<processedAlerts.size(); i++) {
                        long processedAlert = processedAlerts.get(i);
                        boolean shownAlert = shownAlerts.get(i);
                        // Example: stored processed [3] and shown []; input ids [3, 5] with shown
                        // [true, false] give processed [3, 5] and shown [3].
                        if (!savedProcessedRemoteAlerts.contains(processedAlert)) {
                            savedProcessedRemoteAlerts.add(processedAlert);
                            changed = true;
                        }
                        if (shownAlert && !savedShownRemoteAlerts.contains(processedAlert)) {
                            savedShownRemoteAlerts.add(processedAlert);
                            changed = true;
                        }
                    }
                    // Writes only when a new id appeared in either list.
                    if (changed) {
                        Map<String, Object> newUserData = new HashMap<>();
                        newUserData.put("processedRemoteAlerts", savedProcessedRemoteAlerts);
                        newUserData.put("shownRemoteAlerts", savedShownRemoteAlerts);
                        saveUserData(context, null, newUserData, null);
                    }
                }
            }
        });
    }

    /**
     * Checked in order: view intent, share intent, then a push message id extra; anything else
     * stays "explicit".
     */
    public void logAppOpen(Intent openIntent) {
        String type = "explicit";
        String subtype = null;
        if (Intent.ACTION_VIEW.equals(openIntent.getAction())) {
            type = "implicit";
            subtype = "viewIntent";
        } else if (Intent.ACTION_SEND.equals(openIntent.getAction())) {
            type = "implicit";
            subtype = "sendIntent";
        } else if (openIntent.getExtras() != null && !TextUtils.isEmpty(openIntent.getExtras().getString("google.message_id"))) {
            type = "implicit";
            subtype = "firebasePush";
        }
        Bundle params = new Bundle();
        params.putString("type", type);
        if (subtype != null)
            params.putString("subtype", subtype);
        analytics.logEvent("app_open", params);
    }

    public void logEvent(TrackEvent trackEvent) {
        logEventWithParameters(trackEvent, new HashMap<String, String>());
    }

    /**
     * Each map entry becomes a string parameter, and the enum constant's name is the event name.
     */
    public void logEventWithParameters(TrackEvent trackEvent, Map<String, String> parameters) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            params.putString(param.getKey(), param.getValue());
        }
        analytics.logEvent(trackEvent.name(), params);
    }

    /**
     * True while a report chain is scheduled; it stops a second call from starting a parallel
     * chain.
     */
    private boolean reportingStarted = false;

    public void startAppHoursReporting(MainActivity mainActivity) {
        if (!reportingStarted) {
            reportingStarted = true;
            // The first report runs after 0.5 minutes, starting from zero hours.
            scheduleAppHoursReport(mainActivity, 0, 0.5, 0);
        }
    }

    // app hours reporter
    // reports after 0.5, 2.5, 4, 8 and then every 15 minutes while the app stays open
    private void scheduleAppHoursReport(final MainActivity mainActivity, final double totalAppHours, final double nextReportDelayInMinutes, final double reportedAppHours) {
        // Each run reschedules itself with the next interval, so the chain lasts until a run finds
        // the activity paused; minutes are converted to milliseconds, e.g. 0.5 becomes 30000.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mainActivity.isPaused()) {
                    // Elapsed open time in hours; the first run gives 0 + 0.5/60 ≈ 0.0083.
                    double _totalAppHours = totalAppHours + nextReportDelayInMinutes / 60;
                    // check for next delay
                    double _nextReportDelayInMinutes = nextReportDelayInMinutes;
                    // Exact double equality works because 0.5, 2.5, 4 and 8 are exact in binary,
                    // and 15 stays 15, so runs fall at 0.5, 3, 7, 15, 30, 45 minutes and so on.
                    if (_nextReportDelayInMinutes == 0.5) _nextReportDelayInMinutes = 2.5;
                    else if (_nextReportDelayInMinutes == 2.5) _nextReportDelayInMinutes = 4;
                    else if (_nextReportDelayInMinutes == 4) _nextReportDelayInMinutes = 8;
                    else if (_nextReportDelayInMinutes == 8) _nextReportDelayInMinutes = 15;
                    // app hours to add since the last report
                    final double appHoursIncrement = Utils.getReportableAppHours(_totalAppHours, _totalAppHours + _nextReportDelayInMinutes / 60) - reportedAppHours;
                    // report hours
                    fetchUserData(null, new UserDataCallback() {
                        @Override
                        public void onUserData(@Nullable Map<String, Object> userData) {
                            // Hours are added only to an existing document; reportedAppHours below
                            // grows either way.
                            if (userData != null) {
                                Map<String, Object> newUserData = new HashMap<>();
                                // A stored Double gets the increment added; any other value is
                                // replaced by the increment alone.
                                newUserData.put("appHours", (userData.get("appHours") instanceof Double) ? (double) userData.get("appHours") + appHoursIncrement : appHoursIncrement);
                                saveUserData(mainActivity, null, newUserData, null);
                            }
                        }
                    });
                    // Updated without waiting for the write, which completes later in Firestore's
                    // listener.
                    double _reportedAppHours = reportedAppHours + appHoursIncrement;
                    // schedule next report
                    scheduleAppHoursReport(mainActivity, _totalAppHours, _nextReportDelayInMinutes, _reportedAppHours);
                } else {
                    // activity is paused, stop scheduler
                    reportingStarted = false;
                }
            }
        }, (long)(nextReportDelayInMinutes * 60 * 1000));
    }

}
