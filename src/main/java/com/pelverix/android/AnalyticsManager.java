/*
 * Holds a single static AnalyticsService, which the first initialize call builds and starts; later
 * initialize calls change nothing. shutdown stops the service and dispatch forwards messages to
 * it, and both do nothing before initialize.
 */
package com.pelverix.android;

final class AnalyticsManager {

    private static AnalyticsService service = null;
    private static String prefix = null;

    public static void initialize(String clientId) {
        if (service == null) {
            DeviceInfo.getInstance();
            service = new AnalyticsService(DeviceInfo.getContext(), DeviceInfo.getInstance().getAppKey());
            service.start();

            prefix = String.format("%s:%s", clientId, "NPA_");
        }
    }

    public static void shutdown() {
        if (service != null) {
            service.stop();
        }
    }

    public static void dispatch(String message) {
        if (service != null) {
            service.send(message);
        }
    }

    /**
     * Call only after initialize: prefix stays null until then, and startsWith(null) throws
     * NullPointerException.
     */
    public static boolean hasPrefix(String message) {
        return message.startsWith(prefix);
    }
}
