/*
 * Exercises the settings dialog opened by MainActivity's settings button. Each control is expected
 * to update its title and preview views at once. Save should store the preferences, add one web
 * view script only when something changed, and log a save_settings event. Each More item should
 * show its dialog or start its intent. The helpers read a text view, or an int field of a preview
 * view through reflection.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingsDialogTest extends AppTest {

    static SettingsDialog open(MainActivity activity) {
        activity.findViewById(R.id.btnSettings).performClick();
        return (SettingsDialog) ShadowDialog.getLatestDialog();
    }

    static String text(SettingsDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads the named field straight from the view by reflection, so renaming that field breaks
     * these tests.
     */
    static int field(SettingsDialog dialog, int id, String name) {
        return ReflectionHelpers.<Integer>getField(dialog.findViewById(id), name);
    }

    @Test
    public void changesShowAtOnceAndSaveStoresThemRebuildsTheScriptAndReloads() {
        MainActivity activity = launch();
        SettingsDialog dialog = open(activity);
        RadioGroup rgStyle = dialog.findViewById(R.id.rgStyle);
        // Defaults: the second style button, 5 px, no highlighted videos, score hidden.
        assertEquals(1, rgStyle.indexOfChild(dialog.findViewById(rgStyle.getCheckedRadioButtonId())));
        assertEquals("Bar thickness: 5 px", text(dialog, R.id.txtBarThicknessTitle));
        assertEquals("Highlighted videos: none", text(dialog, R.id.txtHighlightedVideosTitle));
        assertFalse(((CheckBox) dialog.findViewById(R.id.cbShowRpScore)).isChecked());

        rgStyle.check(rgStyle.getChildAt(0).getId());
        assertEquals(0, field(dialog, R.id.previewBarView, "barStyle"));
        assertEquals(0, field(dialog, R.id.previewThumbView, "barStyle"));
        ((SeekBar) dialog.findViewById(R.id.sliderBarThickness)).setProgress(5);
        assertEquals("Bar thickness: 8 px", text(dialog, R.id.txtBarThicknessTitle));
        assertEquals(8, field(dialog, R.id.previewThumbView, "barThickness"));
        ((SeekBar) dialog.findViewById(R.id.sliderHighlightedVideos)).setProgress(1);
        assertEquals("Highlighted videos: the best one", text(dialog, R.id.txtHighlightedVideosTitle));
        ((SeekBar) dialog.findViewById(R.id.sliderHighlightedVideos)).setProgress(3);
        assertEquals("Highlighted videos: 3 best ones", text(dialog, R.id.txtHighlightedVideosTitle));
        assertEquals(1f, dialog.findViewById(R.id.previewThumbView).getAlpha(), 0);
        ((CheckBox) dialog.findViewById(R.id.cbShowRpScore)).setChecked(true);
        // With the score shown, the left time node is expected to use the score drawable.
        ImageView node = dialog.findViewById(R.id.timeNodeLeft);
        assertEquals(R.drawable.time_node_score, shadowOf(node.getDrawable()).getCreatedFromResId());

        // The same list is read again after Save, so it must grow in place for the size check to
        // pass.
        List<String> scripts = BrowserViewTest.scripts(webView(activity));
        int before = scripts.size();
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(dialog.isShowing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stored values are style index 0 (logged as classic), 8 px, 3 videos and score on. The -1
        // and false defaults show that each key was written.
        assertEquals(0, prefs.getInt("pref_bar_style", -1));
        assertEquals(8, prefs.getInt("pref_bar_thickness", -1));
        assertEquals(3, prefs.getInt("pref_highlighted_videos", -1));
        assertTrue(prefs.getBoolean("pref_show_rp_score", false));
        assertEquals(before + 1, scripts.size());
        String script = scripts.get(before);
        // The new script carries the chosen style's colour, the 8px height, highlightedVideos and
        // showRpScore.
        assertTrue(script.contains("background: #060") && script.contains("height: 8px"));
        assertTrue(script.contains("highlightedVideos: 3,") && script.contains("showRpScore: true"));
        assertTrue(events().contains("save_settings {barStyle=classic, barThickness=8, different=true, highlightedVideos=3, showRpScore=true}"));

        // Reopening shows the saved values. Saving with no change still closes the dialog, but
        // adds no script and logs different=false.
        dialog = open(activity);
        assertEquals("Bar thickness: 8 px", text(dialog, R.id.txtBarThicknessTitle));
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, scripts.size());
        assertTrue(events().contains("save_settings {barStyle=classic, barThickness=8, different=false, highlightedVideos=3, showRpScore=true}"));
    }

    /**
     * Each call opens settings afresh and then the More list, so each call logs a settings event
     * and a more_settings event.
     */
    static AlertDialog more(MainActivity activity, int item) {
        open(activity).findViewById(R.id.btnMore).performClick();
        shadowOf(latestAlert()).clickOnItem(item);
        idle();
        return latestAlert();
    }

    @Test
    public void eachMoreItemDoesItsPart() {
        MainActivity activity = launch();
        assertEquals("License", title(more(activity, 0)).toString());
        assertEquals(activity.getString(R.string.privacy_policy), shadowOf(more(activity, 1)).getMessage().toString());
        more(activity, 2);
        assertEquals("market://details?id=com.pelratro", shadowOf(activity).getNextStartedActivity().getDataString());
        more(activity, 4);
        assertEquals("https://example.com/donate", shadowOf(activity).getNextStartedActivity().getDataString());
        more(activity, 5);
        assertEquals("https://example.com/support", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // the market link now fails and Cannot rate shows.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("Cannot rate", title(more(activity, 2)).toString());
        List<String> events = events();
        events.removeAll(Arrays.asList("settings {}", "more_settings {}"));
        // Once menu-opening events are removed, index 1 skips the single event left before the
        // first pick. That leaves one event per pick, the failed rate included.
        assertEquals("[show_license {}, show_privacy_policy {}, rate_app {}, donate {}, support_site {}, rate_app {}]",
                events.subList(1, events.size()).toString());
        // Six calls to more, each logging settings and more_settings, give 12.
        assertEquals(12, Collections.frequency(events(), "settings {}") + Collections.frequency(events(), "more_settings {}"));
    }
}
