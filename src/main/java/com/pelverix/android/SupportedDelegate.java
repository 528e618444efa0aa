package com.pelverix.android;

/**
 * Has no methods. It only tags the types a DelegateProvider hands to onDelegateReady.
 */
interface SupportedDelegate {

    // Purely a marker.
}
