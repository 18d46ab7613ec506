// Stand-in for Crosswalk's UI client: told when the stand-in XWalkView enters or leaves fullscreen.
package org.xwalk.core;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }
}
