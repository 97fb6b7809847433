/*
 * Analytics listener; it adds nothing to NAOServiceListener's onError.
 */
package com.telmeno.naosdk.api.external;

public interface NAOAnalyticsListener extends NAOServiceListener {
}
