/*
 * Drives MainActivity's link actions menu through each item in turn, on one activity launched with
 * the video link. For each item it checks the intent, clipboard content, web view URL or error
 * dialog that results. The helpers open the menu with the actions button, pick an item from the
 * latest alert, let the main looper run, and hand back whatever alert is latest afterwards. Items
 * are picked by index: 0 shares, 1 copies, 2 navigates to the clipboard link, 3 opens the current
 * page in a browser and 4 opens it in the video app. The final assertion checks the order of the
 * logged events.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class LinkActionMenuTest extends AppTest {

    static AlertDialog choose(MainActivity activity, int item) {
        activity.findViewById(R.id.btnActions).performClick();
        shadowOf(latestAlert()).clickOnItem(item);
        // Idling lets work posted by the item click finish before the caller reads the result.
        idle();
        return latestAlert();
    }

    static ClipboardManager clipboard(MainActivity activity) {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void eachActionWorksOnTheLoadedVideoPage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivityTest.VIDEO))).get();

        choose(activity, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(MainActivityTest.VIDEO, share.getStringExtra(Intent.EXTRA_TEXT));

        AlertDialog copied = choose(activity, 1);
        assertEquals("Link copied", title(copied).toString());
        assertEquals(MainActivityTest.VIDEO, shadowOf(copied).getMessage().toString());
        assertEquals(MainActivityTest.VIDEO, clipboard(activity).getPrimaryClip().getItemAt(0).getText().toString());

        // Navigate reads its link from the clipboard. A link loads in the web view, while plain
        // text shows an error and leaves the URL as it was.
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("URL", "https://m.youtube.com/feed/subscriptions"));
        choose(activity, 2);
        assertEquals("https://m.youtube.com/feed/subscriptions", webView(activity).getUrl());
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("text", "not a link"));
        assertEquals("Cannot open link", title(choose(activity, 2)).toString());
        assertEquals("https://m.youtube.com/feed/subscriptions", webView(activity).getUrl());

        // The browser gets the page loaded now, the subscriptions feed, not the video the activity
        // was launched with.
        choose(activity, 3);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://m.youtube.com/feed/subscriptions", browser.getDataString());

        // The feed page has no video to hand over, so an error shows and no activity starts. After
        // the video link is loaded again, the intent carries the video id under the vnd.youtube
        // scheme.
        assertEquals("Cannot open in the video app", title(choose(activity, 4)).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        webView(activity).loadUrl(MainActivityTest.VIDEO);
        idle();
        choose(activity, 4);
        assertEquals("vnd.youtube:abcdefghijk", shadowOf(activity).getNextStartedActivity().getDataString());

        // The first two events are skipped and each menu opening's "actions {}" is stripped. That
        // leaves one event per pick, in order, with failed picks counted too.
        assertEquals("[share_page {}, copy_link {}, navigate_link {}, navigate_link {}, open_browser {}, open_youtube {}, open_youtube {}]",
                events().subList(2, events().size()).toString().replace("actions {}, ", ""));
    }
}
