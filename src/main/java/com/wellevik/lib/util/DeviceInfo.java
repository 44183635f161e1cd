package com.wellevik.lib.util;

/**
 * What Utils.getDeviceInfo returns.
 */
public final class DeviceInfo {
}
