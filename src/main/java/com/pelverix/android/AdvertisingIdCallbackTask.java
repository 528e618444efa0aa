/*
 * Wraps one callback invocation and a fixed advertising id, which may be null, as a Callable so an
 * executor can run it; call always returns null.
 */
package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * Delivers the fetched advertising id (or null) to the callback.
 */
final class AdvertisingIdCallbackTask implements Callable<Object> {
    
    private final AdvertisingIdFetcher.AdvertisingIdCallback callback;
    private final String id;
    
    AdvertisingIdCallbackTask(AdvertisingIdFetcher.AdvertisingIdCallback callback, String id) {
        this.callback = callback;
        this.id = id;
    }
    
    @Override
    public final Object call() {
        callback.onAdvertisingIdFetched(id);
        return null;
    }
}
