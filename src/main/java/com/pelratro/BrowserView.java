package com.pelratro;

import android.content.Intent;
import android.os.Bundle;

/**
 * Contract for the app's browser views. canGoBack and canGoForward are queried separately from
 * goBack and goForward. State round-trips through saveWebViewState and restoreWebViewState bundles.
 */
public interface BrowserView {
    boolean canGoBack();
    boolean canGoForward();
    void goBack();
    void goForward();
    boolean leaveFullscreenIfEntered();
    void loadUrl(String url);
    void onResume();
    void stopLoading();
    void onDestroy();
    String getUrl();
    String getTitle();
    void reload(boolean ignoreCache);
    void setAdsController(AdsController adsController);
    void saveWebViewState(Bundle outState);
    void restoreWebViewState(Bundle savedState);
    boolean onNewIntent(Intent newIntent);
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void attachToActivity(MainActivity mainActivity);
    boolean isSecure();
}
