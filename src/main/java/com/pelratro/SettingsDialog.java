/*
 * Settings dialog that edits the four ScriptManager values through a radio group, two sliders and
 * a check box, updating preview views live as the controls change. setupViews inflates the layout
 * and wires each control to a listener. It then sets the control from the current ScriptManager
 * value and calls the listener once by hand so titles and previews start out matching. Save reads
 * the controls back, stores the values and reloads the web view only if something differs, then
 * logs the choices. The More button opens a menu of license, policy, store, ads and link actions,
 * each logged through UserDataManager.
 */
package com.pelratro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Map;

public class SettingsDialog extends Dialog {

    /**
     * Views are set up before the first redraw, since redrawScrollView looks up the scroll view in
     * the inflated layout.
     */
    public SettingsDialog(final Context context, final ScriptManager scriptManager, final BrowserView webView, final AdsController adsController) {
        super(context);
        setupViews(context, scriptManager, webView, adsController);
        redrawScrollView();
    }

    @Override
    protected void onStart() {
        // Runs each time the dialog is shown, so the scroll view is redrawn on every show, not
        // only at construction.
        redrawScrollView();
    }

    public void refresh() {
        redrawScrollView();
    }

    /**
     * Switches the scroll view to INVISIBLE and straight back to VISIBLE, so it ends up visible;
     * it needs the layout set by setupViews to find the view.
     */
    private void redrawScrollView() {
        ScrollView mainScrollView = findViewById(R.id.mainScrollView);
        mainScrollView.setVisibility(View.INVISIBLE);
        mainScrollView.setVisibility(View.VISIBLE);
    }

    private void setupViews(final Context context, final ScriptManager scriptManager, final BrowserView webView, final AdsController adsController) {
        // The no-title feature has to be requested before setContentView, since Android rejects
        // the request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_settings);

        final ImageView timeNodeLeft = findViewById(R.id.timeNodeLeft);
        final PreviewBarView previewBarView = findViewById(R.id.previewBarView);
        // Previews start from the stored values; the listeners below set them again as each
        // control is initialised.
        previewBarView.setColorScheme(scriptManager.getBarStyle());
        previewBarView.setBarValue(scriptManager.getBarThickness(), timeNodeLeft);

        final PreviewThumbView previewThumbView = findViewById(R.id.previewThumbView);
        previewThumbView.setColorScheme(scriptManager.getBarStyle());
        previewThumbView.setBarValue(scriptManager.getBarThickness());

        final TextView txtBarThickness = findViewById(R.id.txtBarThicknessTitle);
        final TextView txtHighlightedVideos = findViewById(R.id.txtHighlightedVideosTitle);

        // --------------------------------------- Setup style view ---------------------------------------
        final RadioGroup rgStyle = findViewById(R.id.rgStyle);
        RadioGroup.OnCheckedChangeListener onBarStyleChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The bar style is the checked button's position in the group, so the order of the
                // buttons in the layout defines the codes: 0 classic and 1 modern, as
                // ScriptManager reads them.
                previewBarView.setColorScheme(rgStyle.indexOfChild(findViewById(rgStyle.getCheckedRadioButtonId())));
                previewThumbView.setColorScheme(rgStyle.indexOfChild(findViewById(rgStyle.getCheckedRadioButtonId())));
            }
        };
        rgStyle.setOnCheckedChangeListener(onBarStyleChangeListener);
        // Checking the stored index selects that button. The listener is then called directly so
        // the previews are set even if check reports no change because the button was already
        // checked.
        rgStyle.check(rgStyle.getChildAt(scriptManager.getBarStyle()).getId());
        onBarStyleChangeListener.onCheckedChanged(rgStyle, rgStyle.getChildAt(scriptManager.getBarStyle()).getId());

        // --------------------------------------- Setup bar thickness view ---------------------------------------
        final SeekBar sliderBarThickness = findViewById(R.id.sliderBarThickness);
        SeekBar.OnSeekBarChangeListener onBarThicknessChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 stands for thickness 3, so progress 2 is shown and saved as 5.
                int bt = progress + 3;
                String strTitle = context.getString(R.string.settings_bar_thickness_title);
                strTitle += " " + bt + " " + context.getString(R.string.settings_bar_thickness_title_suffix);
                txtBarThickness.setText(strTitle);
                previewBarView.setBarValue(bt, timeNodeLeft);
                previewThumbView.setBarValue(bt);
            }
        };
        sliderBarThickness.setOnSeekBarChangeListener(onBarThicknessChangeListener);
        // A stored thickness of 5 maps to progress 2. setProgress does not notify when the value
        // is unchanged, so the direct call sets the title and previews in either case.
        sliderBarThickness.setProgress(scriptManager.getBarThickness() - 3);
        onBarThicknessChangeListener.onProgressChanged(sliderBarThickness, scriptManager.getBarThickness() - 3, false);


        // --------------------------------------- Setup highlighted videos view ---------------------------------------
        final SeekBar sliderHighlightedVideos = findViewById(R.id.sliderHighlightedVideos);
        final ImageView timeNodeRight = findViewById(R.id.timeNodeRight);

        SeekBar.OnSeekBarChangeListener onHighlightedVideosChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A count of 0 dims the thumb preview and the right time node to 20% opacity; 1
                // uses the singular suffix; any other count such as 4 gives the title, the number
                // and the plural suffix.
                int hv = progress;
                String strTitle = context.getString(R.string.settings_highlighted_videos_title);
                if (hv == 0) {
                    strTitle += " " + context.getString(R.string.settings_highlighted_videos_suffix_0);
                    previewThumbView.setAlpha(0.2f);
                    timeNodeRight.setAlpha(0.2f);
                } else {
                    if (hv == 1) {
                        strTitle += " " + context.getString(R.string.settings_highlighted_videos_suffix_1);
                    } else {
                        strTitle += " " + hv + " " + context.getString(R.string.settings_highlighted_videos_suffix_2);
                    }
                    previewThumbView.setAlpha(1f);
                    timeNodeRight.setAlpha(1f);
                }
                txtHighlightedVideos.setText(strTitle);
            }
        };
        sliderHighlightedVideos.setOnSeekBarChangeListener(onHighlightedVideosChangeListener);
        sliderHighlightedVideos.setProgress(scriptManager.getHighlightedVideos());
        // With the default of 0 on a slider already at 0, setProgress fires nothing, so this call
        // is what first writes the title and the opacity.
        onHighlightedVideosChangeListener.onProgressChanged(sliderHighlightedVideos, scriptManager.getHighlightedVideos(), false);

        // --------------------------------------- Setup show RP score view ---------------------------------------
        final CheckBox cbShowRpScore = findViewById(R.id.cbShowRpScore);
        CompoundButton.OnCheckedChangeListener onShowRpScoreChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both time nodes switch between the score image and the plain image together.
                timeNodeLeft.setImageResource(isChecked ? R.drawable.time_node_score : R.drawable.time_node);
                timeNodeRight.setImageResource(isChecked ? R.drawable.time_node_score : R.drawable.time_node);
            }
        };
        cbShowRpScore.setOnCheckedChangeListener(onShowRpScoreChangeListener);
        cbShowRpScore.setChecked(scriptManager.isShowRpScore());
        // Called directly for the same reason as the other controls: setChecked with the current
        // state fires no change.
        onShowRpScoreChangeListener.onCheckedChanged(cbShowRpScore, scriptManager.isShowRpScore());

        // --------------------------------------- Setup save button ---------------------------------------
        final Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check thumb bar style
                int bs = rgStyle.indexOfChild(findViewById(rgStyle.getCheckedRadioButtonId()));

                // Check bar thickness
                int bt = sliderBarThickness.getProgress() + 3;

                // Check highlighted videos
                int hv = sliderHighlightedVideos.getProgress();

                // Check show RP score
                boolean sr = cbShowRpScore.isChecked();

                // Settings are saved and the page in the web view is reloaded only when some value
                // changed. Otherwise the dialog just closes. The event is logged in both
                // cases, with "different" recorded.
                boolean different = (bs != scriptManager.getBarStyle()) || (bt != scriptManager.getBarThickness()) || (hv != scriptManager.getHighlightedVideos()) || (sr != scriptManager.isShowRpScore());
                // Comparing against ScriptManager's current values avoids a save and page reload
                // when nothing was changed; the reload runs after saveSettings has rebuilt the
                // script.
                if (different) {
                    scriptManager.saveSettings(bs, bt, hv, sr);
                    webView.reload(false);
                }
                // The dialog is dismissed before the event is logged, whether or not anything was
                // saved.
                dismiss();

                // Log the event
                Map<String, String> dimensions = new Hashtable<>();
                dimensions.put("different", Boolean.toString(different));
                // Only codes 0 and 1 get a barStyle entry; any other index leaves that key out of
                // the logged map.
                if (bs == 0) {
                    dimensions.put("barStyle", "classic");
                } else if (bs == 1) {
                    dimensions.put("barStyle", "modern");
                }

                // Thickness is logged as the stored value, which is the slider progress plus 3.
                dimensions.put("barThickness", Integer.toString(bt));
                dimensions.put("highlightedVideos", Integer.toString(hv));
                dimensions.put("showRpScore", Boolean.toString(sr));
                UserDataManager.getInstance().logEventWithParameters(UserDataManager.TrackEvent.save_settings, dimensions);
            }
        });

        // --------------------------------------- Setup more button ---------------------------------------
        Button btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order of this array sets the meaning of which in the click handler below: 0
                // license, 1 privacy policy, 2 rate, 3 remove ads, 4 donate, 5 support site.
                CharSequence [] actions = {context.getString(R.string.menu_show_license),
                    context.getString(R.string.menu_show_privacy_policy),
                    context.getString(R.string.menu_rate),
                    context.getString(R.string.menu_remove_ads),
                    context.getString(R.string.menu_donate),
                    context.getString(R.string.menu_support_site)};

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Show license
                            Utils.showDialog(getContext(), R.string.license_title, R.string.license);

                            // Log the event
                            UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.show_license);
                        } else if (which == 1) {
                            // Show privacy policy
                            Utils.showDialog(getContext(), R.string.privacy_policy_title, R.string.privacy_policy);

                            // Log the event
                            UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.show_privacy_policy);
                        } else if (which == 2) {
                            // Rate
                            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                            // Opens the store page for this app's package; if no app handles the
                            // market link, a message dialog is shown instead. The event is logged
                            // either way.
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Utils.showDialog(getContext(), R.string.dialog_rate_no_market_title, R.string.dialog_rate_no_market_message);
                            }

                            // Log the event
                            UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.rate_app);
                        } else if (which == 3) {
                            // Remove ads
                            if (adsController != null) {
                                // Skipped when the dialog was built without an ads controller, but
                                // the event is still logged.
                                adsController.removeAds();
                            }

                            // Log the event
                            UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.remove_ads);
                        } else if (which == 4) {
                            // Donate
                            Uri uri = Uri.parse(RemoteConfig.getString(RemoteConfig.ConfigKey.donateSite));
                            // The link is read from remote config when the item is tapped; if no
                            // app can open it, the failure is ignored without any message, unlike
                            // the rate action.
                            Intent goToDonateSite = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(goToDonateSite);
                            } catch (ActivityNotFoundException e) { }

                            // Log the event
                            UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.donate);
                        } else if (which == 5) {
                            // Support site
                            Uri uri = Uri.parse(RemoteConfig.getString(RemoteConfig.ConfigKey.supportSite));
                            // Same handling as donate: the link comes from remote config, and a
                            // missing handler is ignored.
                            Intent goToSupportSite = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(goToSupportSite);
                            } catch (ActivityNotFoundException e) {}

                            // Log the event
                            UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.support_site);
                        }
                    }
                });
                // show does not wait for a choice, so more_settings is logged as soon as the menu
                // opens, before any item event.
                builder.show();

                // Log the event
                UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.more_settings);
            }
        });

        // On long press, hand over to the ads controller
        btnMore.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (adsController != null) {
                    adsController.onMoreLongClick();
                }
                // Returning true marks the long press as handled, so the short-click menu does not
                // also open.
                return true;
            }
        });
    }
}
