package com.pelratro;

/**
 * Decides which page requests are blocked: while the config leaves the site's ads disabled, every
 * URL that contains one of the ad filters.
 */
public class PageState {

    public boolean isBlocked(String url) {
        if (RemoteConfig.getBoolean(RemoteConfig.ConfigKey.ytAdsEnabled)) {
            return false;
        }
        for (String filter : RemoteConfig.getStringList(RemoteConfig.ConfigKey.ytAdsFilters)) {
            if (url.contains(filter)) {
                return true;
            }
        }
        return false;
    }
}
