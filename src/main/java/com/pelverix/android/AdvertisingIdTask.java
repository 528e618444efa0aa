/*
 * Fetches the advertising id away from the caller's thread and reports it through the callback
 * executor. It first checks that the play services lookup is usable. It then reflectively asks the
 * advertising id client for its info object and reads the limit-ad-tracking flag, and reads the id
 * only when tracking is allowed. Every finished path posts exactly one callback task, carrying
 * either the id or null.
 */
package com.pelverix.android;

import android.content.Context;


import java.util.concurrent.Callable;

final class AdvertisingIdTask implements Callable<Void> {

    private final AdvertisingIdFetcher.AdvertisingIdCallback callback;
    private final Context context;
    
    AdvertisingIdTask(Context applicationContext, AdvertisingIdFetcher.AdvertisingIdCallback callback) {
        this.context = applicationContext;
        this.callback = callback;
    }
    
    private Void fetchIdInBackground() {
        // verify that you can indeed fetch the id
        if (!AdvertisingIdFetcher.isGooglePlayAvailable(context)) {
            // report failure
            AdvertisingIdCallbackTask task = new AdvertisingIdCallbackTask(callback, null);
            TaskExecutor.execute(task, TaskExecutor.callbackExecutor);
        } else {
            String advertisingId = null;
            try {
                try {
                    Object infoResponse = (new ReflectionUtils.MethodInvoker(null, "getAdvertisingIdInfo"))
                            .useClass(Class.forName(AdvertisingIdFetcher.ADVERTISING_ID_CLIENT_CLASS))
                            .addParam(Context.class, context)
                            .invoke();
                    // A null info object or an enabled limit-ad-tracking flag leaves the id null,
                    // so the callback still fires, only without an id.
                    if (infoResponse != null && !AdvertisingIdFetcher.isLimitAdTrackingEnabled(infoResponse)) {
                        advertisingId = AdvertisingIdFetcher.getAdvertisingId(infoResponse);
                    }
                } catch (Exception e) {
                    // Exceptions from the reflective calls are logged and swallowed, so control
                    // falls through to report the null id below.
                    NpLog.error("Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo() with exception: " + e);
                }
            } catch (Throwable e) {
                // report failure
                AdvertisingIdCallbackTask task = new AdvertisingIdCallbackTask(callback, null);
                // Only non-Exception throwables reach here. The null result is posted before
                // rethrowing, so the callback still hears back before the error propagates.
                TaskExecutor.execute(task, TaskExecutor.callbackExecutor);
                throw e;
            }
            
            // report the result
            AdvertisingIdCallbackTask task = new AdvertisingIdCallbackTask(callback, advertisingId);
            TaskExecutor.execute(task, TaskExecutor.callbackExecutor);
        }
        
        return null;
    }

    @Override
    public final Void call() {
        return fetchIdInBackground();
    }

}
