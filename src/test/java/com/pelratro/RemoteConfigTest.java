/*
 * Runs a local HTTP server on a free port and points the app's config fetch at it through the
 * pelratro.configUrl system property. It then checks how a served config and its remote alerts
 * take effect. Alerts carrying device OS or app version filters are expected to show only when
 * every filter matches this build, while every alert is recorded as processed. A second test
 * checks that failing fetches report false and keep the bundled values. The @After step restores
 * the property, the redirect setting and the server for the next test.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RemoteConfigTest extends AppTest {
    /**
     * Alerts 3 to 5 each carry one filter that misses this build (OS ios, name 6.2, code 25).
     * Alert 6 lists android, 6.3 and 26, the values the user document test asserts for this build.
     */
    static final String ALERTS = "[{'id': 1, 'title': 'New', 'message': 'Hello', 'uri': 'https://example.com/news', 'cancelable': true},"
            + "{'id': 2, 'title': 'Always', 'message': 'Again', 'permanent': true},"
            + "{'id': 3, 'title': 'Other OS', 'message': 'x', 'deviceOs': ['ios']},"
            + "{'id': 4, 'title': 'Other name', 'message': 'x', 'appVersionNames': ['6.2']},"
            + "{'id': 5, 'title': 'Other code', 'message': 'x', 'appVersionCodes': [25]},"
            + "{'id': 6, 'title': 'This build', 'message': 'y', 'deviceOs': ['android'], 'appVersionNames': ['6.3'], 'appVersionCodes': [26]}]";

    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port; url reads the actual one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/config", 200, "{'homeUrl': 'https://m.youtube.com/served', 'remoteAlerts': " + ALERTS + "}");
        serve("/redirect", 302, "");
        serve("/text", 200, "not json");
        server.start();
    }

    void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            // Single quotes are turned into double quotes here, so the JSON written in this file
            // needs no escaped quotes.
            byte[] bytes = body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // Every response carries a Location header pointing at /config, but it matters only
            // for the 302 served at /redirect.
            exchange.getResponseHeaders().add("Location", url("/config"));
            // For HttpServer, -1 means no body and 0 would mean a chunked body of unknown length.
            // The empty redirect body therefore needs -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        // Resetting these stops later tests from fetching this server's URL or running with
        // redirects turned off.
        System.clearProperty("pelratro.configUrl");
        HttpURLConnection.setFollowRedirects(true);
        server.stop(0);
    }

    /**
     * Dialogs without a title are skipped, so the list holds only titles, in the order the dialogs
     * were shown.
     */
    static List<String> shownAlertTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getTitle() != null) {
                titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void servedConfigReplacesTheBundledOneAndAlertsShowByTheirRules() throws Exception {
        System.setProperty("pelratro.configUrl", url("/config"));
        MainActivity activity = launch();
        // The fetch finishes asynchronously, so the test waits until processedRemoteAlerts appears
        // in the user document.
        waitUntil(() -> userDocument().get("processedRemoteAlerts") != null);
        // Alert 1 has no filters, 2 is permanent and 6 matches every filter. Alerts 3 to 5 are not
        // shown but still appear in the processed list.
        assertEquals(Arrays.asList("Usage data", "New", "Always", "This build"), shownAlertTitles());
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), userDocument().get("processedRemoteAlerts"));
        assertEquals(Arrays.asList(1L, 2L, 6L), userDocument().get("shownRemoteAlerts"));

        // Index 1 is the first remote alert, shown right after the consent dialog at 0. Its
        // positive button starts an intent for its uri. Being cancelable, it has a Cancel button,
        // while the permanent alert's negative button is hidden.
        AlertDialog news = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Hello", shadowOf(news).getMessage().toString());
        assertEquals("Cancel", news.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        AlertDialog always = (AlertDialog) ShadowDialog.getShownDialogs().get(2);
        assertEquals(View.GONE, always.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Home now loads the served homeUrl instead of the bundled one.
        activity.findViewById(R.id.btnHome).performClick();
        idle();
        assertEquals("https://m.youtube.com/served", webView(activity).getUrl());

        // Consent was never answered, so it shows again, followed only by the permanent alert,
        // since the others are already processed. Four earlier titles plus these two make six.
        launch();
        waitUntil(() -> shownAlertTitles().size() == 6);
        idle();
        assertEquals(Arrays.asList("Usage data", "Always"), shownAlertTitles().subList(4, 6));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), userDocument().get("processedRemoteAlerts"));
    }

    @Test
    public void unreachableServerRedirectToHttpOrTextLeaveTheConfig() throws Exception {
        MainActivity activity = launch();
        // Android follows no redirect that changes protocol; here none is followed for the code.
        HttpURLConnection.setFollowRedirects(false);
        // Binding port 0 and closing the socket at once yields a port with, most likely, nothing
        // listening on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failing sources: a closed port, a 302 that is not followed, and a 200 whose body
        // is not JSON.
        for (String configUrl : new String[] { "http://localhost:" + closedPort + "/", url("/redirect"), url("/text") }) {
            System.setProperty("pelratro.configUrl", configUrl);
            // A one-element array lets the lambda store the result; null means the callback has
            // not run yet.
            final Boolean[] fetched = { null };
            RemoteConfig.fetchConfigThenShowAlerts(activity, result -> fetched[0] = result);
            waitUntil(() -> fetched[0] != null);
            assertFalse(configUrl, fetched[0]);
            // homeUrl keeps its bundled value after each failure.
            assertEquals("https://m.youtube.com/", RemoteConfig.getString(RemoteConfig.ConfigKey.homeUrl));
        }
        // The bundled ad filter list also survives the failed fetches.
        assertTrue(RemoteConfig.getStringList(RemoteConfig.ConfigKey.ytAdsFilters).contains("/pagead/"));
    }
}
