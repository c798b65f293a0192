package com.lorsaza.management.common.time;

/**
 * Holds the timestamp controller that the process installed.
 */
public class Timestamp {
    private static BasicTimestampController controller = null;

    public static void setController(BasicTimestampController theController) {
        controller = theController;
    }

    /**
     * The controller last installed, or null when none was.
     */
    public static BasicTimestampController getController() {
        return controller;
    }
}
