/*
 * Base class for the Robolectric tests. Before each test it clears the UserDataManager singleton
 * and the signed-in Firebase user, so each test starts as a new user. The static helpers launch
 * MainActivity, drain the main looper, and read back what the app produced: analytics events from
 * the log, the user's Firestore document, the latest alert and its title. waitUntil polls a
 * condition while draining the looper, for work that finishes asynchronously.
 */
package com.pelratro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared setup: a new user and a fresh UserDataManager for each test (Robolectric keeps static
 * state between tests), and MainActivity launched as the system launches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetStaticState() {
        // Null forces the next getInstance to build a fresh manager, since static fields outlive a
        // single test.
        ReflectionHelpers.setStaticField(UserDataManager.class, "instance", null);
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create through visible. The idle then runs what those steps posted, such as
        // the first page load.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity launch() {
        // The launcher intent carries no link, so loadIntentUrl returns false and the home URL
        // loads.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static RPWebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Analytics events logged so far, as "name {params}". */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Only messages that start with "logEvent " count. The prefix is cut, leaving for
            // example "remove_ads {}".
            if (item.msg.startsWith("logEvent ")) {
                events.add(item.msg.substring("logEvent ".length()));
            }
        }
        return events;
    }

    static Map<String, Object> userDocument() throws Exception {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Blocks on getResult, so it expects the document task to be complete already.
        return FirebaseFirestore.getInstance().collection("Users").document(uid).get().getResult().getData();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s. Each poll sleeps 20 ms and then drains the looper, so posted
        // callbacks can change what the condition sees.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
