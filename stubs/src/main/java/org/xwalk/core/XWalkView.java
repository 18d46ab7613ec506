// Stand-in for Crosswalk's XWalkView. A renderer is not rebuilt: it draws and fetches nothing, but keeps a
// real history and makes the resource and UI client callbacks that a load, a navigation or fullscreen makes.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class XWalkView extends FrameLayout {
    public static final int RELOAD_NORMAL = 0;
    public static final int RELOAD_IGNORE_CACHE = 1;

    private static final int NEW_ENTRY = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private final List<String> evaluatedScripts = new ArrayList<>();
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private XWalkUIClient uiClient = new XWalkUIClient(this);
    private Runnable pendingLoad;
    private boolean timersPaused;
    private boolean hidden;
    private boolean fullscreen;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void load(String url, String content) {
        startLoad(url, NEW_ENTRY);
    }

    public void reload(int mode) {
        if (history.getCurrentItem() != null) {
            startLoad(history.getCurrentItem().getUrl(), history.getCurrentIndex());
        }
    }

    /**
     * Asks the resource client about the URL and reports progress at once; the entry is committed,
     * with progress 100 and onLoadFinished, on the main looper's next turn unless stopLoading comes first.
     */
    void startLoad(final String url, final int index) {
        handler.removeCallbacks(pendingLoad);
        resourceClient.shouldInterceptLoadRequest(this, url);
        resourceClient.onProgressChanged(this, 10);
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                if (index == NEW_ENTRY) {
                    history.add(url);
                } else {
                    history.currentIndex = index;
                }
                resourceClient.onProgressChanged(XWalkView.this, 100);
                resourceClient.onLoadFinished(XWalkView.this, url);
            }
        };
        handler.post(pendingLoad);
    }

    public void stopLoading() {
        if (pendingLoad != null) {
            handler.removeCallbacks(pendingLoad);
            pendingLoad = null;
            resourceClient.onProgressChanged(this, 100);
        }
    }

    public String getUrl() {
        XWalkNavigationItem item = history.getCurrentItem();
        return item == null ? null : item.getUrl();
    }

    public String getOriginalUrl() {
        return getUrl();
    }

    /** No page is rendered, so no page has a title. */
    public String getTitle() {
        return null;
    }

    /** Kept, not run: no page is rendered. */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
    }

    public void pauseTimers() {
        timersPaused = true;
    }

    public void resumeTimers() {
        timersPaused = false;
    }

    public void onHide() {
        hidden = true;
    }

    public void onShow() {
        hidden = false;
    }

    public void onDestroy() {
        handler.removeCallbacks(pendingLoad);
        pendingLoad = null;
    }

    public boolean saveState(Bundle outState) {
        ArrayList<String> urls = new ArrayList<>();
        for (XWalkNavigationItem item : history.items) {
            urls.add(item.getUrl());
        }
        outState.putStringArrayList("xwalk_history_urls", urls);
        outState.putInt("xwalk_history_index", history.currentIndex);
        return true;
    }

    /** Takes the history back and loads its current entry again. */
    public boolean restoreState(Bundle inState) {
        ArrayList<String> urls = inState.getStringArrayList("xwalk_history_urls");
        if (urls == null) {
            return false;
        }
        history.items.clear();
        for (String url : urls) {
            history.items.add(new XWalkNavigationItem(url));
        }
        history.currentIndex = inState.getInt("xwalk_history_index", urls.size() - 1);
        reload(RELOAD_NORMAL);
        return true;
    }

    /** Plays what a page does by itself: it asks for fullscreen, as a video does. */
    public void requestFullscreen() {
        fullscreen = true;
        uiClient.onFullscreenToggled(this, true);
    }

    public boolean hasEnteredFullscreen() {
        return fullscreen;
    }

    public void leaveFullscreen() {
        if (fullscreen) {
            fullscreen = false;
            uiClient.onFullscreenToggled(this, false);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** No intent is handled by the view itself. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
