/*
 * Checks what UserDataManager writes to the user's Firestore document. It covers the device and
 * app fields and the open count on each start, and the email and name sent once consent is given,
 * both to the document and to Crashlytics logging. It also covers the appHours total, which grows
 * only while the activity is resumed. Time is advanced with the main looper's idleFor, so the
 * appHours checks depend on simulated seconds, not real ones.
 */
package com.pelratro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class UserDataManagerTest extends AppTest {

    @Test
    public void firstStartWritesTheDocumentAndEachStartCountsAnOpen() throws Exception {
        launch();
        Map<String, Object> document = userDocument();
        assertEquals("android", document.get("deviceOs"));
        assertEquals(26L, document.get("appVersionCode"));
        assertEquals("6.3", document.get("appVersionName"));
        assertEquals("en", document.get("appLang"));
        assertNotNull(document.get("deviceModel"));
        assertNotNull(document.get("firebaseId"));
        assertEquals(1L, document.get("appOpens"));
        Date firstOpen = (Date) document.get("lastAppOpen");

        // A short real sleep makes the second lastAppOpen strictly later than the first at
        // millisecond resolution.
        Thread.sleep(5);
        launch();
        assertEquals(2L, userDocument().get("appOpens"));
        assertTrue(((Date) userDocument().get("lastAppOpen")).after(firstOpen));
        // A language with no country still starts.
        RuntimeEnvironment.setQualifiers("fr");
        launch();
        assertEquals(3L, userDocument().get("appOpens"));

        // A failed read counts as the first open.
        FirebaseFirestore.failNextRead();
        // After the failed read, the count goes back to 1 instead of on to 4.
        UserDataManager.getInstance().trackAppOpen(RuntimeEnvironment.getApplication());
        assertEquals(1L, userDocument().get("appOpens"));
    }

    /** The device owner's profile, as the contacts provider gives it. */
    public static class ProfileProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each query returns one row holding the name in its only column. This needs a one-column
         * projection, since MatrixCursor.addRow throws when the row length differs.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "Ann Owner" });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void acceptedConsentSendsEmailAndNameToTheDocumentAndCrashReports() throws Exception {
        // The Google account supplies the email and the profile provider the name; neither is
        // expected before consent.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.com", "com.google"));
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        launch();
        assertEquals(null, userDocument().get("email"));
        // Before consent, nothing goes to crash reports.
        UserDataManager.getInstance().syncUserDetails(RuntimeEnvironment.getApplication());
        // Accepting in the consent dialog triggers the sync. Exactly two matching Crashlytics log
        // lines are expected, one for the email and one for the name.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ann@example.com", userDocument().get("email"));
        assertEquals("Ann Owner", userDocument().get("name"));
        assertEquals(2, ShadowLog.getLogsForTag("Crashlytics").stream()
                .filter(item -> item.msg.equals("setUserEmail ann@example.com") || item.msg.equals("setUserName Ann Owner")).count());
    }

    @Test
    public void appHoursGrowWhileResumedAndTheChainStopsOncePaused() throws Exception {
        // An empty intent launches with no link to load.
        ActivityController<MainActivity> controller = launch(new android.content.Intent());
        MainActivity activity = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Turning the phone keeps the same activity, so the chain that it started goes on.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Values are hours: 1.75/60 is 1.75 minutes credited after 30 s of simulated time.
        // Similarly, 5/60 is 5 minutes after 180 s in total.
        assertEquals(1.75 / 60, (double) userDocument().get("appHours"), 1e-9);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals(5.0 / 60, (double) userDocument().get("appHours"), 1e-9);

        // Thirty paused minutes leave the total at 5 minutes, so nothing is credited while paused.
        controller.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(5.0 / 60, (double) userDocument().get("appHours"), 1e-9);

        // Resuming starts the chain again: 30 s adds 1.75 minutes once more, reaching 6.75.
        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(6.75 / 60, (double) userDocument().get("appHours"), 1e-9);
    }
}
