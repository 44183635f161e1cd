/*
 * Receives the outcome of KPNSApis.requestInstance: a ready instance, or a failure.
 */
package com.wellevik.lib;

public interface OnKPNSInitializeEventListener {
    void onSuccessInitialize(KPNSApis kpnsApis);
    void onFailInitialize();
}
