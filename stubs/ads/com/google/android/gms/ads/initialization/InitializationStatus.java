// Stand-in for the Google Mobile Ads SDK's initialisation status, handed to the listener.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the SDK's interface declares getAdapterStatusMap.
 */
public interface InitializationStatus {
}
