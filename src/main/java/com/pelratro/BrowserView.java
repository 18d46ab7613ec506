package com.pelratro;

import android.content.Intent;
import android.os.Bundle;

/**
 * Contract for the app's browser views. canGoBack2 and canGoForward2 are queried separately from
 * goBack and goForward. State round-trips through saveWebViewState and restoreWebViewState bundles.
 */
public interface BrowserView {
    boolean canGoBack2();
    boolean canGoForward2();
    void goBack();
    void goForward();
    boolean hasHistory();
    void loadUrl(String url);
    void onResume();
    void stopLoading();
    void onDestroy();
    String getUrl();
    String getTitle();
    void setLoadingEnabled(boolean enabled);
    void setNavigationListener(AdsController navigationListener);
    void saveWebViewState(Bundle outState);
    void restoreWebViewState(Bundle savedState);
    boolean onNewIntent(Intent newIntent);
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void attachToActivity(MainActivity mainActivity);
    boolean isSecure();
}
