// Stand-in for Chromium's command line as Crosswalk uses it: keeps the switches it is given; no browser reads them.
package org.chromium.base;

public class CommandLine {
    private static String[] switches;

    public static boolean isInitialized() {
        return switches != null;
    }

    public static void init(String[] args) {
        switches = args.clone();
    }
}
