/*
 * Drives RPWebView through a launched MainActivity, checking these behaviours. Key events reach a
 * focused child field. Repeated pages are skipped in back and forward history. The login page gets
 * an extra script and filtered requests get an empty response. Back leaves fullscreen first.
 * Vertical drags slide the toolbar by its bottom margin. Pause and resume toggle the view's timers
 * and visibility. Private fields such as evaluatedScripts are read by reflection.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkResourceClient;

public class BrowserViewTest extends AppTest {

    static List<String> scripts(RPWebView webView) {
        return ReflectionHelpers.getField(webView, "evaluatedScripts");
    }

    static void load(RPWebView webView, String url) {
        webView.loadUrl(url);
        idle();
    }

    @Test
    public void typedKeysReachTheFocusedPageField() {
        MainActivity activity = launch();
        EditText field = new EditText(activity);
        webView(activity).addView(field);
        idle();
        field.requestFocus();
        // The key goes to the activity, not to the field, so the test checks that it is passed on
        // to the focused child.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("a", field.getText().toString());
    }

    @Test
    public void backAndForwardSkipRepeatedPages() {
        MainActivity activity = launch();
        RPWebView webView = webView(activity);
        Button forward = activity.findViewById(R.id.btnForward);
        for (String url : new String[] { "https://a.test/", "https://b.test/", "https://b.test/", "https://c.test/" }) {
            load(webView, url);
        }
        assertFalse(forward.isEnabled());

        activity.onBackPressed();
        idle();
        assertEquals("https://b.test/", webView.getUrl());
        activity.onBackPressed();
        idle();
        assertEquals("https://a.test/", webView.getUrl());
        assertTrue(forward.isEnabled());

        forward.performClick();
        idle();
        assertEquals("https://b.test/", webView.getUrl());
        forward.performClick();
        idle();
        assertEquals("https://c.test/", webView.getUrl());
        assertFalse(forward.isEnabled());
    }

    @Test
    public void pagesGetTheirScriptsAndFilteredRequestsAnEmptyResponse() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("o'neil@example.com", "com.google"));
        MainActivity activity = launch();
        RPWebView webView = webView(activity);
        // The first script evaluated is the manager's full script.
        assertEquals(activity.getScriptManager().getFullScript(), scripts(webView).get(0));

        load(webView, "https://accounts.google.com/ServiceLogin?continue=x");
        // The account's apostrophe is escaped with a backslash inside the single-quoted JavaScript
        // string, so the email fills the identifierId field intact.
        assertEquals("try { document.getElementById('identifierId').value='o\\'neil@example.com'; } catch (err) { }",
                scripts(webView).get(1));
        load(webView, "https://example.org/");
        // A page that is not the login page adds no script, so there are still two.
        assertEquals(2, scripts(webView).size());

        XWalkResourceClient client = ReflectionHelpers.getField(webView, "resourceClient");
        WebResourceResponse blocked = client.shouldInterceptLoadRequest(webView, "https://www.youtube.com/pagead/ad?x=1");
        assertNotNull(blocked);
        // A blocked request gets a response whose stream is empty: the first read returns -1. A
        // null response, as for the watch URL, lets the load go ahead.
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptLoadRequest(webView, "https://www.youtube.com/watch?v=abcdefghijk"));
    }

    @Test
    public void fullscreenHidesTheToolbarAndBackLeavesIt() {
        MainActivity activity = launch();
        webView(activity).requestFullscreen();
        // Fullscreen hides the toolbar as INVISIBLE, not GONE, and sets the window's fullscreen
        // flag.
        assertEquals(View.INVISIBLE, activity.getToolbar().getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        activity.onBackPressed();
        // The first back only leaves fullscreen; the activity is not closing.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at x = 100 with down time equal to event time and no meta
        // state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    static int bottomMargin(MainActivity activity) {
        return ((RelativeLayout.LayoutParams) activity.getToolbar().getLayoutParams()).bottomMargin;
    }

    @Test
    public void draggingSlidesTheToolbarAndReleasingSettlesIt() {
        MainActivity activity = launch();
        RPWebView webView = webView(activity);
        int height = activity.getToolbar().getHeight();
        assertTrue(height > 20);

        touch(webView, MotionEvent.ACTION_DOWN, 300);
        touch(webView, MotionEvent.ACTION_MOVE, 280);
        // A 20 px upward drag lowers the bottom margin by 10, so the toolbar moves half the
        // finger's distance.
        assertEquals(-10, bottomMargin(activity));
        touch(webView, MotionEvent.ACTION_MOVE, 240);
        touch(webView, MotionEvent.ACTION_UP, 240);
        // Right after the release, with no idling, the margin is already at -height: fully hidden.
        assertEquals(-height, bottomMargin(activity));

        // Dragging down past the middle, then releasing slowly, animates to the nearer end: shown.
        touch(webView, MotionEvent.ACTION_DOWN, 300);
        // From hidden, a downward drag of height + 2 px moves the margin by about height / 2 + 1
        // at that half rate, just past the middle. The last 1 px step makes the release slow.
        touch(webView, MotionEvent.ACTION_MOVE, 302 + height);
        touch(webView, MotionEvent.ACTION_MOVE, 303 + height);
        touch(webView, MotionEvent.ACTION_UP, 303 + height);
        assertTrue(bottomMargin(activity) < 0);
        // The release only starts the animation. 500 ms of looper time lets it finish at 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, bottomMargin(activity));
    }

    @Test
    public void pausingAndResumingTheActivityPausesAndResumesTheView() {
        // An intent with no action holds no link, so the home URL loads.
        ActivityController<MainActivity> controller = launch(new Intent());
        RPWebView webView = webView(controller.get());
        controller.pause();
        assertTrue(ReflectionHelpers.<Boolean>getField(webView, "timersPaused"));
        assertTrue(ReflectionHelpers.<Boolean>getField(webView, "hidden"));
        controller.resume();
        assertFalse(ReflectionHelpers.<Boolean>getField(webView, "timersPaused"));
        assertFalse(ReflectionHelpers.<Boolean>getField(webView, "hidden"));
    }
}
