// Stand-in for Crosswalk's history entry: the URL that was loaded.
package org.xwalk.core;

public class XWalkNavigationItem {
    private final String url;

    XWalkNavigationItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
