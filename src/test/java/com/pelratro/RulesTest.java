/*
 * Feeds Utils' JSON readers values of the wrong type, missing keys and nulls, checks number
 * matching in Utils.indexOf, and swaps RemoteConfig's static config by reflection to test
 * PageState's blocking.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The rules that the config, the alerts and the ad filter rest on. */
public class RulesTest extends AppTest {

    @Test
    public void optionalValuesFallBackWhenMissingNullOrOfAnotherType() throws Exception {
        // org.json accepts single-quoted strings. The explicit null becomes JSONObject.NULL, which
        // optString is expected to treat as missing.
        JSONObject object = new JSONObject("{'flag': true, 'number': 2.5, 'text': 'a', 'list': [1], 'nothing': null}");
        assertTrue(Utils.optBoolean(object, "flag", false));
        assertFalse(Utils.optBoolean(object, "text", false));
        // A null object gives the fallback instead of throwing.
        assertFalse(Utils.optBoolean(null, "flag", false));
        assertEquals(2.5, Utils.optDouble(object, "number", 0), 0);
        assertEquals(7, Utils.optDouble(object, "missing", 7), 0);
        assertEquals("a", Utils.optString(object, "text", null));
        assertNull(Utils.optString(object, "nothing", null));
        // No conversion is done: a number asked for as a string gives the fallback.
        assertNull(Utils.optString(object, "number", null));
        assertEquals(1, Utils.optJSONArray(object, "list", null).length());
        assertNull(Utils.optJSONArray(object, "text", null));
    }

    @Test
    public void indexOfComparesNumbersByValue() throws Exception {
        // indexOf is expected to match both 7L and the int 26 against the parsed numbers by value,
        // not by boxed type. The string "7" does not match the number 7.
        JSONArray ids = new JSONArray("[7, 'android', 26]");
        assertEquals(0, Utils.indexOf(ids, 7L));
        assertEquals(1, Utils.indexOf(ids, "android"));
        assertEquals(2, Utils.indexOf(ids, 26));
        assertEquals(-1, Utils.indexOf(ids, 8L));
        assertEquals(-1, Utils.indexOf(ids, "7"));
        assertEquals("[7, android, 26]", Utils.toList(ids, new ArrayList<String>()).toString());
    }

    @Test
    public void nothingIsBlockedWhileTheSiteAdsAreEnabled() throws Exception {
        PageState pageState = new PageState();
        // The static config is replaced directly, without any fetch. The filter list is given as a
        // JSON string that holds the array.
        ReflectionHelpers.setStaticField(RemoteConfig.class, "config",
                new JSONObject("{'ytAdsEnabled': false, 'ytAdsFilters': '[\"/pagead/\"]'}"));
        assertTrue(pageState.isBlocked("https://www.youtube.com/pagead/1"));
        assertFalse(pageState.isBlocked("https://www.youtube.com/watch?v=abcdefghijk"));
        ReflectionHelpers.setStaticField(RemoteConfig.class, "config",
                new JSONObject("{'ytAdsEnabled': true, 'ytAdsFilters': '[\"/pagead/\"]'}"));
        // With site ads enabled, the same ad URL is no longer blocked.
        assertFalse(pageState.isBlocked("https://www.youtube.com/pagead/1"));
    }
}
