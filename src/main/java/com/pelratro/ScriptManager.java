/*
 * Builds the script text for the web view from two raw resources and four user settings kept in
 * default shared preferences. The constructor loads the settings and merges the style resource
 * into the script resource. It fills the fixed tokens once and keeps the result as the template.
 * buildFullScript then fills the setting tokens on a fresh copy of that template. saveSettings
 * updates the fields, persists them and rebuilds, so getFullScript returns text built from the
 * latest values passed in.
 */
package com.pelratro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;

public class ScriptManager {
    private MainActivity activity;
    private int barStyle;
    private int barThickness;
    private int highlightedVideos;
    private boolean showRpScore;
    /**
     * Script with the style, device and tablet tokens filled but the setting tokens still in
     * place, so each rebuild can start from it instead of from an already substituted string.
     */
    private String templateScript;
    private String fullScript;

    public ScriptManager(MainActivity mainActivity) {
        activity = mainActivity;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults apply until settings are first saved: modern style (1), thickness 5, no
        // highlighted videos, score hidden.
        barStyle = prefs.getInt("pref_bar_style", 1);
        barThickness = prefs.getInt("pref_bar_thickness", 5);
        highlightedVideos = prefs.getInt("pref_highlighted_videos", 0);
        showRpScore = prefs.getBoolean("pref_show_rp_score", false);

        // Get style
        InputStream style_stream = activity.getResources().openRawResource(R.raw.tokenized_style);
        String style = Utils.readStream(style_stream);

        // Each line break becomes the two characters backslash and n, so the style ends up on one
        // line inside the script. A CR LF pair turns into two escaped breaks, because the LF is
        // replaced first and the CR is replaced after it.
        style = style.replace("\n", "\\n");
        style = style.replace("\r", "\\n");

        // Get script
        InputStream script_stream = activity.getResources().openRawResource(R.raw.tokenized_script);
        String script = Utils.readStream(script_stream);

        script = script.replace("[YTRP_STYLE_TOKEN]", style);
        script = script.replace("[YTRP_DEVICE_TYPE_TOKEN]", "android");
        script = script.replace("[YTRP_IS_TABLET_TOKEN]", Boolean.toString(Utils.isTablet(activity)));

        templateScript = script;
        buildFullScript();
    }

    public int getBarStyle() {
        return barStyle;
    }

    public int getBarThickness() { return barThickness; }

    public int getHighlightedVideos() { return highlightedVideos; }

    public boolean isShowRpScore() { return showRpScore; }

    public String getFullScript() {
        return fullScript;
    }

    public void saveSettings(int bs, int bt, int hv, boolean sr) {
        barStyle = bs;
        barThickness = bt;
        highlightedVideos = hv;
        showRpScore = sr;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("pref_bar_style", bs);
        prefsEditor.putInt("pref_bar_thickness", bt);
        prefsEditor.putInt("pref_highlighted_videos", hv);
        prefsEditor.putBoolean("pref_show_rp_score", sr);
        prefsEditor.apply();

        // The script is rebuilt after the fields change so getFullScript matches the new values;
        // apply writes the preferences in the background and does not block here.
        buildFullScript();
    }

    private void buildFullScript() {
        // Starts from the template each time, because the setting tokens are gone from fullScript
        // after the first build.
        String newFullScript = templateScript;

        // Only styles 0 and 1 set colors; any other value leaves the six color tokens unreplaced
        // in the script.
        if (barStyle == 0) {
            // 0 = classic
            newFullScript = newFullScript.replace("[YTRP_LIKE_COLOR_TOKEN]", "#060");
            newFullScript = newFullScript.replace("[YTRP_SEPARATOR_COLOR_TOKEN]", "#FFF");
            newFullScript = newFullScript.replace("[YTRP_DISLIKE_COLOR_TOKEN]", "#C00");
            newFullScript = newFullScript.replace("[YTRP_BORDER_COLOR_TOKEN]", "#FFF");
            newFullScript = newFullScript.replace("[YTRP_HIGHLIGHT_COLOR_TOKEN]", "#00F");
            newFullScript = newFullScript.replace("[YTRP_NORATING_COLOR_TOKEN]", "#AAA");
        } else if (barStyle == 1) {
            // 1 = modern
            newFullScript = newFullScript.replace("[YTRP_LIKE_COLOR_TOKEN]", "#2793e6");
            newFullScript = newFullScript.replace("[YTRP_SEPARATOR_COLOR_TOKEN]", "#CCC");
            newFullScript = newFullScript.replace("[YTRP_DISLIKE_COLOR_TOKEN]", "#CCC");
            newFullScript = newFullScript.replace("[YTRP_BORDER_COLOR_TOKEN]", "#FFF");
            newFullScript = newFullScript.replace("[YTRP_HIGHLIGHT_COLOR_TOKEN]", "#cc181e");
            newFullScript = newFullScript.replace("[YTRP_NORATING_COLOR_TOKEN]", "#CCC");
        }
        // Numbers are written as decimal text and the flag as true or false, so a thickness of 5
        // becomes the text 5.
        newFullScript = newFullScript.replace("[YTRP_BAR_THICKNESS_TOKEN]", Integer.toString(barThickness));
        newFullScript = newFullScript.replace("[YTRP_HIGHLIGHTED_VIDEOS_TOKEN]", Integer.toString(highlightedVideos));
        newFullScript = newFullScript.replace("[YTRP_SHOW_RP_SCORE_TOKEN]", Boolean.toString(showRpScore));

        fullScript = newFullScript;
    }

}
