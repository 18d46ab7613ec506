/*
 * Hosts the browser screen. onCreate prepares Crosswalk, the bundled config and the user data
 * manager, inflates the layout, and creates the script manager, page state and ad controller. It
 * wires the toolbar buttons to the web view, then loads one of three things: the saved view state,
 * the link in the launching intent, or the configured home URL. The public getters and update
 * methods expose the toolbar, progress bar, scripts and page state, and keep the refresh/stop
 * label and forward button in step with loading and history. Lifecycle, back, new-intent and
 * activity-result events are passed on to the web view, and a one-time dialog records consent to
 * share account details.
 */
package com.pelratro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start: creates the browser view, the toolbar and the app's parts, joins them, and
 * loads the page that the launch asks for.
 */
public class MainActivity extends Activity {
    private static final Pattern LINK_PATTERN = Pattern.compile("https?://\\S+");

    private RelativeLayout rootLayout;
    private LinearLayout toolbar;
    private ProgressBar progressBar;
    private RPWebView webView;
    private Button btnForward;
    private Button btnRefreshStop;
    private ScriptManager scriptManager;
    private PageState pageState;
    private AdsController adsController;
    /**
     * Set only by updateRefreshStopIcon. The refresh/stop button reads it to choose between
     * stopping and reloading.
     */
    private boolean loading;
    /**
     * True from onPause until the next onResume. It is exposed through isPaused.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crosswalk must be set up before the layout inflates the browser view.
        RPWebView.initXWalk();
        // Loaded before any config read, because the home URL below comes from
        // RemoteConfig.getString.
        RemoteConfig.loadBundledConfig(this);
        UserDataManager.getInstance().initialize(this);
        // Inflated only after initXWalk, so the browser view in the layout finds Crosswalk ready.
        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.rootLayout);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.attachToActivity(this);
        scriptManager = new ScriptManager(this);
        pageState = new PageState();
        // The controller's constructor looks up the banner and shows it unless removal was stored
        // earlier, so it must run after setContentView.
        adsController = new AdsController(this);
        webView.setAdsController(adsController);
        // Assigns btnForward and btnRefreshStop. updateForwardButton and updateRefreshStopIcon
        // dereference them, so this must run before either is called.
        setupToolbar();

        // A recreated activity restores the saved view state instead of reloading. A fresh
        // launcher start (ACTION_MAIN) makes loadIntentUrl return false, which falls through to
        // the home URL.
        if (savedInstanceState != null) {
            webView.restoreWebViewState(savedInstanceState);
        } else if (!loadIntentUrl(getIntent())) {
            webView.loadUrl(RemoteConfig.getString(RemoteConfig.ConfigKey.homeUrl));
        }

        // The getters read the fetched config live, so nothing more is needed once it arrives.
        RemoteConfig.fetchConfigThenShowAlerts(this, new RemoteConfig.ConfigCallback() {
            @Override
            public void onConfigFetched(boolean fetched) {}
        });
        UserDataManager.getInstance().saveUserDataIfNeeded(this, false);
        UserDataManager.getInstance().trackAppOpen(this);
        UserDataManager.getInstance().logAppOpen(getIntent());
        // Returns at once once either answer is stored. Otherwise the dialog opens over the page
        // that is already loading.
        askDataCollectionConsent();
    }

    private void setupToolbar() {
        btnForward = findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        btnRefreshStop = findViewById(R.id.btnRefreshStop);
        btnRefreshStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading flag mirrors the last updateRefreshStopIcon call. The same button
                // therefore stops a load in progress and otherwise forces a reload.
                if (loading) {
                    webView.stopLoading();
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.stop);
                } else {
                    webView.reload(true);
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.refresh);
                }
            }
        });
        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(RemoteConfig.getString(RemoteConfig.ConfigKey.homeUrl));
                UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.home);
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click, sharing this activity's script manager, web
                // view and ad controller.
                new SettingsDialog(MainActivity.this, scriptManager, webView, adsController).show();
                UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.settings);
            }
        });
        findViewById(R.id.btnActions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkActionMenu.getInstance().showMenu(MainActivity.this, webView);
                UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.actions);
            }
        });
    }

    /**
     * Loads a VIEW intent's link, or the first http(s) link in a SEND intent's text. False when the
     * intent holds no link.
     */
    private boolean loadIntentUrl(Intent intent) {
        String url = null;
        // For VIEW the data URI is used whole. If the intent carries no data, url stays null and
        // the method returns false.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            url = intent.getDataString();
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            Matcher matcher = LINK_PATTERN.matcher(intent.getStringExtra(Intent.EXTRA_TEXT));
            if (matcher.find()) {
                url = matcher.group();
            }
        }
        // Reached when the action is neither VIEW nor SEND, or when the shared text holds no link.
        if (url == null) {
            return false;
        }
        webView.loadUrl(url);
        return true;
    }

    /**
     * Asks once whether the account's email and name may go with the usage and crash data.
     */
    private void askDataCollectionConsent() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored answer, true or false, counts as asked. The dialog therefore returns only
        // until one of its buttons is pressed.
        if (prefs.contains("pref_data_collection_accepted")) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("pref_data_collection_accepted", true).apply();
                        // Account details are synced only after acceptance. Declining just stores
                        // false.
                        UserDataManager.getInstance().syncUserDetails(MainActivity.this);
                    }
                })
                .setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("pref_data_collection_accepted", false).apply();
                    }
                })
                .show();
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public LinearLayout getToolbar() {
        return toolbar;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    public PageState getPageState() {
        return pageState;
    }

    public boolean isPaused() {
        return paused;
    }

    public void updateRefreshStopIcon(boolean isLoading) {
        // The flag is stored before the label changes, so the next click acts on the state the
        // label shows.
        loading = isLoading;
        btnRefreshStop.setText(isLoading ? R.string.btn_stop : R.string.btn_refresh);
    }

    public void updateForwardButton() {
        // Re-read from the view's history on each call. The toolbar test shows it disabled at the
        // newest page and enabled after going back.
        btnForward.setEnabled(webView.canGoForward());
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marked paused before the view is paused, so isPaused is already true during the view's
        // own pause work.
        paused = true;
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        webView.onResume();
        // Called on every resume, not only the first.
        UserDataManager.getInstance().startAppHoursReporting(this);
    }

    @Override
    protected void onDestroy() {
        // The view is torn down before the activity's own destruction runs.
        webView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view's state goes into the same bundle that onCreate later passes to
        // restoreWebViewState.
        webView.saveWebViewState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The view gets the first chance at the intent. Only when it returns false is the intent
        // read for a link. The open is logged either way.
        if (!webView.onNewIntent(intent)) {
            loadIntentUrl(intent);
        }
        UserDataManager.getInstance().logAppOpen(intent);
    }

    /**
     * Leaves fullscreen first, then walks back through the history, then closes.
     */
    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, without navigating. Only after that does it walk back
        // through history, and at the first page it falls through to the default, which closes the
        // activity.
        if (webView.leaveFullscreenIfEntered()) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
