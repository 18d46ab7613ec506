/*
 * Provides the app's BrowserView on top of a Crosswalk XWalkView. initXWalk sets process-wide
 * command-line switches and preferences once, guarded by a static flag. attachToActivity stores
 * the MainActivity and builds a ToolbarController, then installs a resource client and a UI client
 * that call back into both. Those callbacks and dispatchTouchEvent use the stored fields, so
 * attachToActivity has to run before pages load or touches arrive. Back and forward navigation
 * skip history entries whose URL matches the current one, and fall back to Crosswalk's own
 * single-step history when inspecting the history fails.
 */
package com.pelratro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Crosswalk-based browser view.
 */
public class RPWebView extends XWalkView implements BrowserView {
    /**
     * Static, so it is shared by every instance and read and written only inside the synchronized
     * initXWalk.
     */
    private static boolean xWalkInitialized = false;

    /**
     * Null until attachToActivity runs; the resource and UI clients dereference it without
     * checking.
     */
    private MainActivity activity;
	private ToolbarController controls;
	private AdsController adsController;

	public RPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Initializes X-Walk once: command line switches and preferences.
     */
    public static synchronized void initXWalk() {
        if (!xWalkInitialized) {
            if (!CommandLine.isInitialized()) {
                // The first array element fills the program-name slot; only the following entries
                // are switches. Init is skipped when a command line already exists, so its
                // switches are not replaced.
                CommandLine.init(new String[] { "Xwalk", "--disable-pull-to-refresh-effect" });
            }
            // Disable devTools
            XWalkPreferences.setValue("remote-debugging", false);
            XWalkPreferences.setValue("animatable-xwalk-view", false);
            xWalkInitialized = true;
        }
    }

    @Override
    public void attachToActivity(MainActivity theActivity) {
        activity = theActivity;
        controls = new ToolbarController(theActivity.getRootLayout(), theActivity.getToolbar());
 
        // Runs after activity and controls are assigned, because the clients installed here read
        // both fields in their callbacks.
        initPlaceholder();
        setupResourceClient();
        setupUiClient();
    }

    @Override
	public void setAdsController(AdsController adsController) {
		this.adsController = adsController;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public void loadUrl(String url) {
		// A null content argument makes Crosswalk fetch the page from the URL.
		super.load(url, null);
	}

	@Override
	public void reload(boolean ignoreCache) {
		// Maps the boolean onto Crosswalk's two reload modes.
		super.reload(ignoreCache ? RELOAD_IGNORE_CACHE : RELOAD_NORMAL);
	}

	@Override
	public void stopLoading() {
		super.stopLoading();
	}

	@Override
	public String getUrl() {
		return super.getUrl();
	}

    @Override
    public String getOriginalUrl() {
	    return super.getOriginalUrl();
    }

    @Override
	public String getTitle() {
		return super.getTitle();
	}

    /**
     * Scans backward from the current entry for a different URL; history [A, B, B] at index 2
     * skips index 1 and finds A, giving true, while [B, B] at index 1 gives false. Any exception
     * here, such as a null current item, falls back to Crosswalk's canGoBack.
     */
    @Override
	public boolean canGoBack() {
		try {
			XWalkNavigationHistory navigationHistory = getNavigationHistory();
			String currentUrl = navigationHistory.getCurrentItem().getUrl();
			int startIndex = navigationHistory.getCurrentIndex();
			for (int i = startIndex - 1; i >= 0; i--) {
				if (!navigationHistory.getItemAt(i).getUrl().equals(currentUrl)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {}

		return getNavigationHistory().canGoBack();
	}

	/**
	 * Mirrors canGoBack, scanning forward from the current index up to the end of the history.
	 */
	@Override
	public boolean canGoForward() {
		try {
			XWalkNavigationHistory navigationHistory = getNavigationHistory();
			String currentUrl = navigationHistory.getCurrentItem().getUrl();
			int startIndex = navigationHistory.getCurrentIndex();
			for (int i = startIndex + 1; i < navigationHistory.size(); i++) {
				if (!navigationHistory.getItemAt(i).getUrl().equals(currentUrl)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {}

		return getNavigationHistory().canGoForward();
	}

	@Override
	public void goBack() {
		try {
			// Loading last non-equal to current page
			XWalkNavigationHistory navigationHistory = getNavigationHistory();
			String currentUrl = navigationHistory.getCurrentItem().getUrl();
			int startIndex = navigationHistory.getCurrentIndex();
			for (int i = startIndex - 1; i >= 0; i--) {
				if (!navigationHistory.getItemAt(i).getUrl().equals(currentUrl)) {
					// The step count is startIndex - i; for example from index 3 with the first
					// differing entry at index 1, it moves back 2 steps.
					getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, -(i - startIndex));
					return;
				}
			}
			// No good options - loading last
			getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
		} catch (Exception e) {
			getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
		}
	}

	@Override
	public void goForward() {
		try {
			// Loading next non-equal to current page
			XWalkNavigationHistory navigationHistory = getNavigationHistory();
			String currentUrl = navigationHistory.getCurrentItem().getUrl();
			int startIndex = navigationHistory.getCurrentIndex();
			for (int i = startIndex + 1; i < navigationHistory.size(); i++) {
				if (!navigationHistory.getItemAt(i).getUrl().equals(currentUrl)) {
					// The step count is i - startIndex; for example from index 1 with the first
					// differing entry at index 4, it moves forward 3 steps.
					getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, i - startIndex);
					return;
				}
			}
			// No good options - loading next
            getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
		} catch (Exception e) {
			getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
		}
	}

	@Override
	public void onPause() {
		// Pauses timers and marks the view hidden; onResume undoes both of these.
		super.pauseTimers();
		super.onHide();
	}

	@Override
	public void onResume() {
		super.resumeTimers();
		super.onShow();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void saveWebViewState(Bundle outState) {
		super.saveState(outState);
	}


	@Override
	public void restoreWebViewState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
	}

	@Override
	public boolean leaveFullscreenIfEntered() {
		// The return value tells the caller whether this call used the action to leave fullscreen.
		if (hasEnteredFullscreen()) {
			leaveFullscreen();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onNewIntent(Intent intent) {
		return super.onNewIntent(intent);
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
    public boolean dispatchTouchEvent(@NonNull final MotionEvent event) {
	    // The toolbar controller sees every touch before Crosswalk handles it; controls is set in
	    // attachToActivity, so this needs that call first.
	    controls.onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    private void initPlaceholder() {
    }

    private void setupResourceClient() {
        super.setResourceClient(new XWalkResourceClient(this) {

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);

                // On the Google sign-in page, fills the identifier field with the user's email;
                // the try/catch in the script keeps a missing element from raising a page error.
                if (url.contains("accounts.google.com/ServiceLogin")) {
                    String email = Utils.getUserEmail(getContext());
                    if (!TextUtils.isEmpty(email)) {
                        // Escape for the single-quoted JavaScript literal
                        String escapedEmail = email.replace("\\", "\\\\").replace("'", "\\'");
                        String script = "try { document.getElementById('identifierId').value='" + escapedEmail + "'; } catch (err) { }";
                        evaluateJavascript(script, null);
                    }
                } else if (url.contains("youtube.com")) {
                    // Any other page whose URL contains youtube.com gets the full script from the
                    // activity's ScriptManager injected after every finished load.
                    String script = activity.getScriptManager().getFullScript();
                    evaluateJavascript(script, null);
                }
                // adsController stays null until setAdsController is called.
                if (adsController != null) {
                    adsController.setAdsVisible(false);
                }
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);

                // Below 100 percent the toolbar shows the stop icon; at 100 it shows refresh and
                // rechecks the forward button.
                if (progressInPercent < 100) {
                    activity.updateRefreshStopIcon(true);
                } else {
                    activity.updateForwardButton();
                    activity.updateRefreshStopIcon(false);
                }

                // For integer percentages, "> 99" means exactly 100; the progress bar is hidden
                // only if it is still visible.
                if (progressInPercent > 99 && activity.getProgressBar().getVisibility() == View.VISIBLE) {
                    activity.getProgressBar().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                // Blocked requests get an empty response
                if (activity.getPageState().isBlocked(url)) {
                    // A zero-byte text response stands in for the blocked resource, so it is never
                    // fetched from the network.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                } else {
                    return super.shouldInterceptLoadRequest(view, url);
                }
            }
        });
    }

    private void setupUiClient() {
        super.setUIClient(new XWalkUIClient(this) {

            // Tracks the last applied state so repeated toggles can be ignored.
            private boolean fullscreen = false;

            @Override
            public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
                // A repeated notification for the current state returns early, so the toolbar and
                // activity are not updated twice.
                if (enterFullscreen == fullscreen) {
                    return;
                }
                if (enterFullscreen) {
                    controls.setToolbarVisibility(View.INVISIBLE);
                    controls.setResponsive(false);
                } else {
                    controls.setToolbarVisibility(View.VISIBLE);
                    controls.setResponsive(true);
                }
                activity.setFullscreen(enterFullscreen);
                fullscreen = enterFullscreen;
            }

        });
    }

}
