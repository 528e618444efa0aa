package com.pelverix.android;

import android.content.Context;


/**
 * Handles fetching the advertising id if it is available on the current device.
 */
final class AdvertisingIdFetcher {
    
    public interface AdvertisingIdCallback {
        
        void onAdvertisingIdFetched(final String advertisingId);
    }

    /**
     * The class name of the advertising id client of the google play services lib.
     */
    static String ADVERTISING_ID_CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient"; 
    
    /**
     * The class name of the google play services utility class.
     */
    private static String GOOGLE_PLAY_SERVICES_UTILITY_CLASS = "com.google.android.gms.common.GooglePlayServicesUtil";
    
    /**
     * Trigger an advertising id fetch (if possible).
     * @param context - the application's context
     * @param callback - the callback that will get the id
     */
    public static void fetchAdvertisingId(Context context, AdvertisingIdCallback callback) {
        AdvertisingIdTask task = new AdvertisingIdTask(context, callback);
        TaskExecutor.execute(task);
    }
    
    /**
     * Validate that the google play services are available (for advertising id retrieval).
     * @param context - the application's context.
     * @return True if the play services are available, false otherwise.
     */
    static boolean isGooglePlayAvailable(Context context) {
        boolean ret = false;
        try {
            if (ReflectionUtils.classExists(ADVERTISING_ID_CLIENT_CLASS)) {
                // Check if google play services exist
                Object connectionResponse = (new ReflectionUtils.MethodInvoker(null, "isGooglePlayServicesAvailable"))
                        .useClass(Class.forName(GOOGLE_PLAY_SERVICES_UTILITY_CLASS))
                        .addParam(Context.class, context)
                        .invoke();
                if (connectionResponse != null) {
                    ret = (((Integer)connectionResponse) == 0);
                }
            }
        } catch (Exception e) {
            NpLog.error("Could not extract the google play services client id with error" + e);
        }
        return ret;
    }
    
    /**
     * Retrieve the advertising id from AdvertisingIdClient.Info object.
     * @param advertisingIdInfo - the advertising id info instance
     * @return The advertising id.
     */
    static String getAdvertisingId(Object advertisingIdInfo) {
        // retrieve the advertising id from the container object
        String advertisingId = null;
        try {
            advertisingId = (String)(new ReflectionUtils.MethodInvoker(advertisingIdInfo, "getId")).invoke();
        } catch (Exception ignore) {
            // do not report that
        }
        
        return advertisingId;
    }
    
    /**
     * Retrieve the advertising is limit ad tracking flag.
     * @param advertisingIdInfo - the advertising id info instance
     * @return The bool value representing tracking state.
     */
    static boolean isLimitAdTrackingEnabled(Object advertisingIdInfo) {
        // retrieve the limit ad tracking flag from the container object
        boolean limitAllTracking = false;
        try {
            Boolean limitAllTrackingResponse = (Boolean)(new ReflectionUtils.MethodInvoker(advertisingIdInfo, "isLimitAdTrackingEnabled")).invoke();
            if (limitAllTrackingResponse != null) {
                limitAllTracking = limitAllTrackingResponse.booleanValue();
            }
        } catch (Exception ignore) {
            // do not report that
        }
        
        return limitAllTracking;
    }
}
