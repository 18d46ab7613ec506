// Stand-in for Crosswalk's navigation history: the list of loaded URLs and the current position in it.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    public enum Direction {
        BACKWARD, FORWARD
    }

    private final XWalkView view;
    final List<XWalkNavigationItem> items = new ArrayList<>();
    int currentIndex = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public int size() {
        return items.size();
    }

    public XWalkNavigationItem getItemAt(int index) {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    public XWalkNavigationItem getCurrentItem() {
        return getItemAt(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean canGoBack() {
        return currentIndex > 0;
    }

    public boolean canGoForward() {
        return currentIndex < items.size() - 1;
    }

    /** Moves by the given steps, kept inside the history, and loads that entry. */
    public void navigate(Direction direction, int steps) {
        int index = currentIndex + (direction == Direction.BACKWARD ? -steps : steps);
        index = Math.max(0, Math.min(items.size() - 1, index));
        if (index != currentIndex) {
            view.startLoad(items.get(index).getUrl(), index);
        }
    }

    /** Adds an entry after the current one, dropping the entries ahead of it. */
    void add(String url) {
        items.subList(currentIndex + 1, items.size()).clear();
        items.add(new XWalkNavigationItem(url));
        currentIndex = items.size() - 1;
    }
}
