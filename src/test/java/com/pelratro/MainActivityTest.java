/*
 * Checks MainActivity under Robolectric. It covers which link VIEW and SEND intents load, both at
 * launch and as new intents, and which app_open event each kind of start logs. It also covers what
 * the home, refresh/stop, forward, back, settings and actions controls do, and that web view
 * history survives recreation. Finally it checks that the usage-data consent dialog is asked only
 * once. VIDEO is the link the other activity tests load as well.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    static final String VIDEO = "https://m.youtube.com/watch?v=abcdefghijk";

    @Test
    public void viewAndSendIntentsLoadTheirLinkAtLaunchAndAsNewIntent() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO)));
        assertEquals(VIDEO, webView(controller.get()).getUrl());

        // Only the link inside the shared text is expected to load, not the words around it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Watch this: https://youtu.be/xyz0123 it is good");
        controller.newIntent(send);
        idle();
        assertEquals("https://youtu.be/xyz0123", webView(controller.get()).getUrl());

        // An intent with a google.message_id extra counts as a push open. It logs the firebasePush
        // subtype and leaves the loaded page unchanged.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "42");
        controller.newIntent(push);
        idle();
        assertEquals("https://youtu.be/xyz0123", webView(controller.get()).getUrl());
        assertTrue(events().contains("app_open {subtype=viewIntent, type=implicit}"));
        assertTrue(events().contains("app_open {subtype=sendIntent, type=implicit}"));
        assertTrue(events().contains("app_open {subtype=firebasePush, type=implicit}"));

        // A launch with no intent logs the explicit type and no subtype.
        launch();
        assertTrue(events().contains("app_open {type=explicit}"));
    }

    @Test
    public void toolbarButtonsDoTheirPartAndLogTheirEvent() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO))).get();
        Button forward = activity.findViewById(R.id.btnForward);
        Button refreshStop = activity.findViewById(R.id.btnRefreshStop);

        // Home starts a load, so the button reads Stop until the looper runs. Clicking it then
        // stops that load, so the page stays on the video and the label returns to Refresh.
        activity.findViewById(R.id.btnHome).performClick();
        assertEquals("Stop", refreshStop.getText().toString());
        refreshStop.performClick();
        idle();
        assertEquals(VIDEO, webView(activity).getUrl());
        assertEquals("Refresh", refreshStop.getText().toString());

        // This time home is allowed to finish, adding one history entry after the video. Back then
        // enables forward, which returns to the home page.
        activity.findViewById(R.id.btnHome).performClick();
        idle();
        assertEquals("https://m.youtube.com/", webView(activity).getUrl());
        assertFalse(forward.isEnabled());
        activity.onBackPressed();
        idle();
        assertTrue(forward.isEnabled());
        forward.performClick();
        idle();
        assertEquals("https://m.youtube.com/", webView(activity).getUrl());

        // Refresh shows Stop while the page loads and Refresh again once the looper is idle.
        refreshStop.performClick();
        assertEquals("Stop", refreshStop.getText().toString());
        idle();
        assertEquals("Refresh", refreshStop.getText().toString());

        activity.findViewById(R.id.btnSettings).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
        activity.findViewById(R.id.btnActions).performClick();
        assertEquals("Share page", shadowOf(latestAlert()).getItems()[0].toString());

        // The slice starts at the first home event, so events logged by the launch are left out of
        // the comparison.
        assertEquals("[home {}, stop {}, home {}, refresh {}, settings {}, actions {}]",
                events().subList(events().indexOf("home {}"), events().size()).toString());
    }

    @Test
    public void recreatingKeepsTheHistoryAndBackWalksItThenCloses() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO)));
        webView(controller.get()).loadUrl("https://m.youtube.com/feed/trending");
        idle();
        MainActivity first = controller.get();
        // Recreation gives a new activity object, yet the web view is expected to keep both the
        // URL and the history, so back still reaches the video.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertNotSame(first, activity);
        assertEquals("https://m.youtube.com/feed/trending", webView(activity).getUrl());

        activity.onBackPressed();
        idle();
        assertEquals(VIDEO, webView(activity).getUrl());
        assertFalse(activity.isFinishing());
        // With no history left, back finishes the activity instead of navigating.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentIsAskedOnceAndItsAnswerKept() {
        // With no stored answer, the first launch shows the Usage data dialog. Declining stores
        // false; reading with a default of true shows the key was actually written.
        MainActivity activity = launch();
        AlertDialog consent = latestAlert();
        assertEquals("Usage data", title(consent).toString());
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_data_collection_accepted", true));

        // The second launch shows no new dialog, so the latest dialog is still the one from
        // before.
        Dialog before = ShadowDialog.getLatestDialog();
        launch();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
